/*
 * Opens WebViewActivity on the profile page of the row's uid when a marker row is clicked.
 */
package com.weibo.e.mark.hotlist.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.weibo.mark.activities.WebViewActivity;
import com.weibo.e.mark.atmark.R;

final class MarkerProfileClickListener implements View.OnClickListener {
	final Context context;
	final String uid;
	final MarkerListAdapter adapter;
	
	MarkerProfileClickListener(MarkerListAdapter adapter, Context context, String uid) {
		this.adapter = adapter;
		this.context = context;
		this.uid = uid;
	}
	@Override
	public final void onClick(View v) {
		// Clicks from the toggle or its area are ignored here and left to the mark listeners.
		if (v.getId() != R.id.markerToggleArea && v.getId() != R.id.btnMarkerToggle) {
			Intent intent = new Intent(this.context, WebViewActivity.class);
			// The page address goes to WebViewActivity under the "load_url" extra.
			intent.putExtra("load_url", "http://weibo.cn/u/"
					+ this.uid);
			this.context.startActivity(intent);
		}
	}
	
}
