/*
 * Opens WebViewActivity on the mobile profile page of one user, whose uid is appended to the url
 * as given.
 */
package com.weibo.e.mark.hotlist.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.weibo.mark.activities.WebViewActivity;

final class UserProfileClickListener implements View.OnClickListener {

	final Context context;
	final String uid;
	final MarkListAdapter adapter;

	UserProfileClickListener(MarkListAdapter adapter, Context _context, String uid) {
		this.adapter = adapter;
		this.context = _context;
		this.uid = uid;
    }

    @Override
    public void onClick(View v) {
		Intent intent = new Intent(context, WebViewActivity.class);
		// The uid is appended without encoding, e.g. "123" gives a url ending in /u/123.
		String url = "http://weibo.cn/u/" + uid;
		intent.putExtra("load_url", url);
		context.startActivity(intent);
	}
}
