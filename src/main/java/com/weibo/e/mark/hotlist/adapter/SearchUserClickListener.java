package com.weibo.e.mark.hotlist.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.weibo.mark.activities.WebViewActivity;

/**
 * Opens an author's profile when the avatar is tapped.
 */
final class SearchUserClickListener implements View.OnClickListener {
	final Context context;
	final String screenName;
	final SearchResultAdapter adapter;
	
	SearchUserClickListener (SearchResultAdapter adapter, Context context, String authorId) {
		this.adapter = adapter;
		this.context = context;
		// The field named screenName actually holds the author id passed in. The URL therefore
		// targets /u/<authorId>.
		this.screenName = authorId;
	}
	@Override
	public final void onClick(View v) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("load_url", "http://weibo.cn/u/"
				+ screenName);
		context.startActivity(intent);
	}
	
}
