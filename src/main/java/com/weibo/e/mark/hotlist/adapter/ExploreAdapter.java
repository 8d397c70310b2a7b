/*
 * Binds ExploreItem entries to rows of the explore_item layout, reusing recycled rows and handing
 * each icon to the shared ImageLoader.
 */
package com.weibo.e.mark.hotlist.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.model.ExploreItem;

import java.util.List;

/** The explore sections' entries: icon, title and, when there is one, the entry's count. */
public final class ExploreAdapter extends ArrayAdapter<ExploreItem> {
	/**
	 * Shared loader supplied by the caller; this adapter only asks it to display icons.
	 */
	private final ImageLoader imageLoader;

	public ExploreAdapter(Context context, List<ExploreItem> items, ImageLoader imageLoader) {
		super(context, R.layout.explore_item, items);
		this.imageLoader = imageLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused; every field is set again below, so nothing of its last item
		// remains.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.explore_item, parent, false);
		}
		ExploreItem item = getItem(position);
		((TextView) convertView.findViewById(R.id.exploreItemTitle)).setText(item.title);
		((TextView) convertView.findViewById(R.id.exploreItemCount)).setText(item.count > 0 ? String.valueOf(item.count) : "");
		imageLoader.displayImage(item.iconUrl, (ImageView) convertView.findViewById(R.id.exploreItemIcon));
		return convertView;
	}
}
