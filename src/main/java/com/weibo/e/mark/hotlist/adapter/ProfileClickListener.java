package com.weibo.e.mark.hotlist.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.weibo.mark.activities.WebViewActivity;

/**
 * Opens the user's mobile profile page in the in-app web view. The value passed as username is the
 * item's uid.
 */
final class ProfileClickListener implements View.OnClickListener
{
	final HotListMarkAdapter adapter;
	final Context context;
	final String username;

	ProfileClickListener(HotListMarkAdapter adapter, Context context, String username)
	{
		this.adapter = adapter;
		this.context = context;
		this.username = username;
	}

	@Override
	public final void onClick(View v)
	{
		Intent it = new Intent(this.context, WebViewActivity.class);
		it.putExtra("load_url", "http://weibo.cn/u/" + this.username);
		this.context.startActivity(it);
	}
}
