/*
 * Opens WebViewActivity on the profile page of a search result's author when the face image is
 * clicked. The author id comes from SearchResultItem.oriUid in SearchResultAdapter.getView.
 */
package com.weibo.e.mark.hotlist.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.weibo.mark.activities.WebViewActivity;

final class SearchUserClickListener implements View.OnClickListener {
	final Context context;
	final String authorId;
	final SearchResultAdapter adapter;
	
	SearchUserClickListener (SearchResultAdapter adapter, Context context, String authorId) {
		this.adapter = adapter;
		this.context = context;
		this.authorId = authorId;
	}
	@Override
	public final void onClick(View v) {
		// Unlike MarkerProfileClickListener, this listener does no view-id check, since it is set
		// only on the face image.
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("load_url", "http://weibo.cn/u/"
				+ authorId);
		context.startActivity(intent);
	}
	
}
