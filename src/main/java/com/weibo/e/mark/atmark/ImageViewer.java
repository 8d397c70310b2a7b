/*
 * An ImageView that, once taken out of single-image mode, draws a rectangular slice of a
 * separately supplied bitmap on top of its normal content. Callers set the source bitmap, the
 * slice rectangle (cropX, cropY, cropWidth, cropHeight) and a matrix through the setters, then
 * call setSingleImage(false). From then on, each onDraw cuts the slice afresh and draws it through
 * the matrix. In single-image mode only the ImageView's own drawing runs.
 */
package com.weibo.e.mark.atmark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewer extends ImageView {
	Bitmap cropBitmap = null;

	/**
	 * Starts true, so nothing extra is drawn until setSingleImage(false) is called.
	 */
	boolean singleImage = true;

	int cropX = 0;
	int cropY = 0;
	int cropWidth = 0;
	int cropHeight = 0;

	Matrix cropMatrix = null;

	Paint paint = null;

	public ImageViewer(Context context) {
		super(context);
		// Clears the will-not-draw flag so the system calls onDraw for this view.
		this.setWillNotDraw(false);
	}

	public ImageViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setWillNotDraw(false);
	}

	public ImageViewer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.setWillNotDraw(false);
	}

	public Bitmap getCropBitmap() {
		return cropBitmap;
	}

	public int getCropHeight() {
		return cropHeight;
	}

	public Matrix getCropMatrix() {
		return cropMatrix;
	}

	public int getCropWidth() {
		return cropWidth;
	}

	public int getCropX() {
		return cropX;
	}

	public int getCropY() {
		return cropY;
	}

	public Paint getPaint() {
		return paint;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final StringBuilder b = new StringBuilder();
		b.append("HIT ON_DRAW AT ");
		b.append(cropY);
		if (!singleImage) {
			if (paint == null) {
				paint = new Paint();
				paint.setAntiAlias(true);
			}
			Bitmap subsetBitmap = null;
			try {
				// Requires a non-null cropBitmap, with cropX + cropWidth within its width and
				// cropY + cropHeight within its height; otherwise createBitmap throws. For
				// example, a 100x400 bitmap with cropY 300 allows a cropHeight of at most 100.
				subsetBitmap = Bitmap.createBitmap(cropBitmap, cropX, cropY, this.cropWidth, this.cropHeight);
			} catch (OutOfMemoryError error) {
				final StringBuilder sb = new StringBuilder();
				sb.append("OOM at onDraw When j = ");
				sb.append(cropX);
				System.gc();
			}
			// After an OutOfMemoryError this frame skips the slice and only requests a collection,
			// so the next draw tries the copy again.
			if (subsetBitmap != null) {
				final StringBuilder drawLog = new StringBuilder();
				drawLog.append("CANVAS DRAW AT ");
				drawLog.append(cropY);
				canvas.drawBitmap(subsetBitmap, cropMatrix, paint);
			}
		}
	}

	public void setCropBitmap(Bitmap cropBitmap) {
		this.cropBitmap = cropBitmap;
	}

	public void setCropHeight(int cropHeight) {
		this.cropHeight = cropHeight;
	}

	public void setCropMatrix(Matrix cropMatrix) {
		this.cropMatrix = cropMatrix;
	}

	public void setCropWidth(int cropWidth) {
		this.cropWidth = cropWidth;
	}

	public void setCropX(int cropX) {
		this.cropX = cropX;
	}

	public void setCropY(int cropY) {
		this.cropY = cropY;
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	public void setSingleImage(boolean singleImage) {
		this.singleImage = singleImage;
	}
}
