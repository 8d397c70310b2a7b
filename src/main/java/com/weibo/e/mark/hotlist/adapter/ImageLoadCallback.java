/*
 * Listens for one search result's picture load. If the row still belongs to that url, it fills the
 * row's multiImageView with ImageViewer strips cut from the bitmap, reusing strips already there
 * and adding more as needed.
 */
package com.weibo.e.mark.hotlist.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.weibo.e.mark.atmark.ImageViewer;
import com.weibo.e.mark.atmark.R;

/**
 * Search results' twin of GridImageLoadingListener: puts a loaded picture into its slot, scaled to the
 * slot's width, in strips of at most 4000 px.
 */
final class ImageLoadCallback implements ImageLoadingListener {
	final SearchResultAdapter adapter;
	final LinearLayout layout;

	ImageLoadCallback(SearchResultAdapter adapter, LinearLayout layout) {
		this.adapter = adapter;
		this.layout = layout;
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
		LinearLayout.LayoutParams params = adapter.imageParams.get(imageUri);
		// A container tagged with another url now shows another item (its row was recycled).
		if (params == null || !imageUri.equals(layout.getTag())) {
			return;
		}
		LinearLayout slices = (LinearLayout) layout.findViewById(R.id.multiImageView);
		// Hide every old strip first, so a taller earlier picture leaves none of its extra strips
		// showing.
		for (int i = 0; i < slices.getChildCount(); i++) {
			slices.getChildAt(i).setVisibility(View.GONE);
		}
		float scale = 1.0f * params.width / bitmap.getWidth();
		// Source rows per strip, so a strip is at most 4000 px tall once scaled; the floor of 1
		// keeps the loop moving when scale exceeds 4000. Example: a slot 720 wide and a bitmap
		// 480x3000 give scale 1.5 and 2666 rows, so two strips of 2666 and 334 rows, shown 3999
		// and 501 px tall.
		int sliceHeight = Math.max(1, (int) (4000 / scale));
		int n = 0;
		for (int top = 0; top < bitmap.getHeight(); top += sliceHeight, n++) {
			int h = Math.min(sliceHeight, bitmap.getHeight() - top);
			ImageViewer iv = (ImageViewer) slices.getChildAt(n);
			if (iv == null) {
				iv = new ImageViewer(adapter.getContext());
				slices.addView(iv);
			}
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setSingleImage(true);
			iv.setImageBitmap(Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), h));
			iv.getLayoutParams().width = (int) (bitmap.getWidth() * scale);
			iv.getLayoutParams().height = (int) (h * scale);
			iv.setVisibility(View.VISIBLE);
		}
		layout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}
}
