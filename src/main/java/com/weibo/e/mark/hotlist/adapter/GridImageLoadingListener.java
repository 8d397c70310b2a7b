/*
 * Draws a picture fetched by the shared image loader into one picture slot of a row, replacing the
 * placeholder that getView put there. It draws only if getView stored layout params under the URL
 * and the slot is still tagged with that URL. A short picture becomes one scaled bitmap, while a
 * tall one is split into bands that each crop and scale the source. The other callbacks do
 * nothing.
 */
package com.weibo.e.mark.hotlist.adapter;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.weibo.e.mark.atmark.ImageViewer;
import com.weibo.e.mark.atmark.R;

final class GridImageLoadingListener implements ImageLoadingListener
{
	final HotListMarkAdapter adapter;
	final LinearLayout layout;

	GridImageLoadingListener(HotListMarkAdapter adapter, LinearLayout layout)
	{
		this.adapter = adapter;
		this.layout = layout;
	}

	@Override
	public final void onLoadingCancelled(String arg0, View arg1)
	{
	}

	@Override
	public final void onLoadingComplete(String imageUri, View arg1, Bitmap loadedImage)
	{
		// Only URLs that getView registered in paramsByUrl are drawn, and only into a slot still
		// tagged with that URL (a recycled row's slot may show another item by now).
		if (this.adapter.paramsByUrl.containsKey(imageUri) && imageUri.equals(this.layout.getTag()))
		{
			//找到预处理进去的尺寸，用来初步设置整个外框的尺寸
			int lpw = ((LinearLayout.LayoutParams)this.adapter.paramsByUrl.get(imageUri)).width;
			int lph = ((LinearLayout.LayoutParams)this.adapter.paramsByUrl.get(imageUri)).height;
			
			//按照界面尺寸缩放比例
			DisplayMetrics displayMetrics = this.adapter.getContext().getResources().getDisplayMetrics();
			// These are density-scaled sizes, and the rate and band height below work in these
			// units.
			int ih = loadedImage.getScaledHeight(displayMetrics);
			int iw = loadedImage.getScaledWidth(displayMetrics);
			
			LinearLayout multiImageView = (LinearLayout) layout.findViewById(R.id.multiImageView);
			
			//全部隐藏
			int count3 = multiImageView.getChildCount();
			// Hides all bands left from the slot's previous picture; the branches below show only
			// as many as this picture needs.
			for (int i2 = 0; i2 < count3; i2++)
			{
				View v3 = multiImageView.getChildAt(i2);
				if (v3 != null)
				{
					v3.setVisibility(View.GONE);
				}
			}
			
			//图片的高度
			int curHeight = ih;
			
			//真实的，即最大的宽度
			int maxWidth = lpw;
			
			//图片的宽度
			int right = iw;
			
			//缩放倍数
			float matrixrate = 1.0f * maxWidth / iw;
			
			//点亮的次数
			int temph = 0;
			
			//每段的最大高度
			int matrixheight = (int)(4000 / matrixrate);
			
			// matrixrate fits the picture width to the slot width, and matrixheight is the source
			// height that scales to 4000 px. Example: iw 360 and lpw 1080 give rate 3.0 and bands
			// of 1333, so a 3000 px picture takes three bands of 1333, 1333 and 334.
			if (curHeight < matrixheight)//如果高度小于单段的最大高度
			{
				//获取第一个imagevierw
				ImageViewer iv = (ImageViewer) multiImageView.getChildAt(0);
				if (iv == null)
				{
					iv = new ImageViewer(this.adapter.getContext());
					multiImageView.addView(iv);
				}
				Bitmap b = null;
				//显示普通的图片
				Matrix matrix = new Matrix();
				matrix.postScale(matrixrate, matrixrate);
				try
				{
					// If this runs out of memory, b stays null and the slot shows nothing, since
					// every band was hidden above.
					b = Bitmap.createBitmap(loadedImage, 0, 0, right, curHeight, matrix, true);
				}
				catch (OutOfMemoryError e)
				{
					b = null;
					
					System.gc();
				}
				
				if (b != null)
				{
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					
					iv.setImageBitmap(b);
					iv.getLayoutParams().width = (int)(right * matrixrate);
					iv.getLayoutParams().height = (int)((curHeight) * matrixrate);
					iv.requestLayout();
					iv.setVisibility(View.VISIBLE);
					this.layout.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				// Each pass covers the source rows from i onward; the last band takes only the
				// rows left, so no crop passes curHeight.
				for (int i = 0; i < curHeight;)
				{
					//判断要裁剪的高度
					int temp = 0;
					if (i + matrixheight >= curHeight)//临界点，避免越界
					{
						temp = (curHeight - i);
					}
					else
					{
						temp = matrixheight;
					}
					
					Matrix matrix = new Matrix();
					matrix.postScale(matrixrate, matrixrate);
					ImageViewer iv = (ImageViewer) multiImageView.getChildAt(temph);
					
					if (iv == null)
					{
						iv = new ImageViewer(this.adapter.getContext());
						multiImageView.addView(iv);
					}
					
					iv.setSingleImage(false);
					
					iv.setCropBitmap(loadedImage);
					iv.setCropX(0);
					iv.setCropY(i);
					iv.setCropWidth(right);
					iv.setCropHeight(temp);
					iv.setCropMatrix(matrix);
					
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					iv.setVisibility(View.VISIBLE);
					
					iv.getLayoutParams().width = (int) (right * matrixrate);
					iv.getLayoutParams().height = (int) (temp * matrixrate);
					iv.requestLayout();
					
					// temph counts bands, so band n reuses child n, and a new ImageViewer is added
					// only past the existing children.
					i += matrixheight;
					temph++;
				}
				
				this.layout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public final void onLoadingFailed(String arg0, View arg1, FailReason arg2)
	{
	}

	@Override
	public final void onLoadingStarted(String arg0, View arg1)
	{
	}
}
