/*
 * Draws one downloaded picture into a list row's picture slot once the image loader finishes. It
 * takes the slot width that MarkListAdapter stored in layoutParamsCache during getView and
 * compares the slot's tag with the url before touching any view. A picture whose scaled height
 * stays under the limit becomes one scaled bitmap copy. A taller picture is cut into vertical
 * bands, each shown by an ImageViewer that crops the shared source bitmap and applies a scale
 * matrix. Only onLoadingComplete does work; the other three callbacks leave the slot as getView
 * set it.
 */
package com.weibo.e.mark.hotlist.adapter;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.weibo.e.mark.atmark.ImageViewer;
import com.weibo.e.mark.atmark.R;

final class CropImageLoadingListener implements ImageLoadingListener {

		/**
		 * The single_image_viewer slot that getView tagged with this load's url; its
		 * multiImageView child holds the band views.
		 */
		final LinearLayout container;
		/**
		 * Supplies the shared layoutParamsCache and the Context used for display metrics and new
		 * views.
		 */
		final MarkListAdapter adapter;

		CropImageLoadingListener(MarkListAdapter adapter, LinearLayout container) {
			this.adapter = adapter;
			this.container = container;
		}

		/**
		 * Nothing is done, so the slot keeps the grey placeholder getView drew.
		 */
		@Override
		public void onLoadingCancelled(String imageUri, View view) {

		}

		@Override
		public void onLoadingComplete(String imageUri, View view, final Bitmap bitmap) {
			// Only urls whose layout was recorded in getView are handled, and other bitmaps are
			// ignored. Because the cache is keyed by url, repeated urls share one size. A container
			// tagged with another url now shows another item (its row was recycled).
			if(adapter.layoutParamsCache.containsKey(imageUri) && imageUri.equals(container.getTag())){

				//拿到预设宽度
				int viewWidth = ((LinearLayout.LayoutParams)adapter.layoutParamsCache.get(imageUri)).width;
				// Read but not used below; only the cached width drives the scale.
				int viewHeight = ((LinearLayout.LayoutParams)adapter.layoutParamsCache.get(imageUri)).height;

				// Scaled to the display density, so these sizes are the ones the scale and crop
				// rectangles below are measured in.
				int bitmapHeight = bitmap.getScaledHeight(adapter.getContext().getResources().getDisplayMetrics());
				int bitmapWidth = bitmap.getScaledWidth(adapter.getContext().getResources().getDisplayMetrics());

				// Band views are reused across loads, so children left by an earlier, taller
				// picture may still be attached.
				LinearLayout multiImageViewer = (LinearLayout) container.findViewById(R.id.multiImageView);


				//先把当前存有的隐藏掉
				int childCount = multiImageViewer.getChildCount();
				// Hiding every child first means only the bands this picture needs become visible
				// again; leftover bands from a previous picture stay GONE.
				for(int l = 0; l < childCount; l++){
					View childView = multiImageViewer.getChildAt(l);
					if(childView != null){
						childView.setVisibility(View.GONE);
					}
				}

				// Maps the bitmap width onto the slot width, e.g. a 1060 px slot and a 530 px
				// bitmap give 2.0.
				float scale = 1.0f * viewWidth / bitmapWidth;

				// Source height of one band, e.g. 4000 / 2.0 = 2000 px; a smaller scale gives
				// taller bands.
				int screenHeight = (int) (4000 / scale);

				//缩放后高度不超过4000像素时用单个视图显示，否则分段裁剪
				if(bitmapHeight < screenHeight){
					new StringBuilder("COUNT = ").append(multiImageViewer.getChildCount());
					// The first child serves as the single view; it is created only when the
					// container has no children yet.
					ImageViewer singleImageView = (ImageViewer) multiImageViewer.getChildAt(0);
					if(singleImageView == null){
						singleImageView = new ImageViewer(adapter.getContext());
						multiImageViewer.addView(singleImageView);
					}
					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);
					Bitmap scaledBitmap = null;
					try {
						// Makes a scaled copy of the whole bitmap, filtered, so the view draws it
						// at slot width without further scaling.
						scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
					} catch (OutOfMemoryError e) {
						// On out-of-memory no view is changed, so the placeholder from getView
						// stays visible.
						scaledBitmap = null;
						System.gc();
					}
					if(scaledBitmap != null){
						singleImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						singleImageView.setSingleImage(true);
						singleImageView.setImageBitmap(scaledBitmap);
						singleImageView.setVisibility(View.VISIBLE);
						container.setVisibility(View.VISIBLE);
					}
				}else{
					//裁减
					int cnt = 0;
					// With bands of 2000 px and a 4500 px bitmap, steps are 0, 2000 and 4000,
					// giving three bands of 2000, 2000 and 500 px.
					for(int step = 0; step < bitmapHeight; step += screenHeight){
						int tmpViewHeight = screenHeight;

						// The last band is cut to what remains; >= also covers a height that
						// divides evenly, e.g. step 2000 + 2000 = 4000 gives exactly 2000.
						if((step + tmpViewHeight) >= bitmapHeight){
							tmpViewHeight = bitmapHeight - step;
						}



						Matrix matrix = new Matrix();
						matrix.postScale(scale, scale);
						// cnt is the band index; bands beyond the existing children are added in
						// order, so index and child position match.
						ImageViewer singleImageView = (ImageViewer) multiImageViewer.getChildAt(cnt);
						new StringBuilder("COUNT = ").append(multiImageViewer.getChildCount());
						if(singleImageView == null){
							singleImageView = new ImageViewer(adapter.getContext());
							multiImageViewer.addView(singleImageView);
						}
						singleImageView.setSingleImage(false);
						// Every band gets the same source bitmap and differs only in crop Y and
						// height; no per-band copy is made.
						singleImageView.setCropBitmap(bitmap);
						singleImageView.setCropX(0);
						singleImageView.setCropY(step);
						singleImageView.setCropWidth(bitmapWidth);
						singleImageView.setCropHeight(tmpViewHeight);
						singleImageView.setCropMatrix(matrix);
						singleImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						singleImageView.setVisibility(View.VISIBLE);

						int[] location = new int[2];
						singleImageView.getLocationOnScreen(location);
						new StringBuilder("Screen pos  of ").append(cnt).append(" is ").append(location[0]).append(",").append(location[1]);
						singleImageView.getLocationInWindow(location);
						new StringBuilder("Window pos  of ").append(cnt).append(" is ").append(location[0]).append(",").append(location[1]);
						new StringBuilder("Top pos  of ").append(cnt).append(" is ").append(singleImageView.getTop());
						new StringBuilder("Left pos  of ").append(cnt).append(" is ").append(singleImageView.getLeft());
						new StringBuilder("iv ").append(singleImageView).append(" has bitmap ").append(bitmap);
						cnt++;
					}
					// Shown after all bands are set, even if the bitmap height is zero and no band
					// was made.
					container.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {

		}

	}
