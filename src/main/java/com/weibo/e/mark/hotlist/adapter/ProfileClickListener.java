/*
 * Opens a profile page for the item's original author in WebViewActivity when the avatar is
 * tapped, using the context given at construction.
 */
package com.weibo.e.mark.hotlist.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.weibo.mark.activities.WebViewActivity;

final class ProfileClickListener implements View.OnClickListener
{
	final HotListMarkAdapter adapter;
	final Context context;
	final String uid;

	ProfileClickListener(HotListMarkAdapter adapter, Context context, String uid)
	{
		this.adapter = adapter;
		this.context = context;
		this.uid = uid;
	}

	@Override
	public final void onClick(View v)
	{
		Intent it = new Intent(this.context, WebViewActivity.class);
		it.putExtra("load_url", "http://weibo.cn/u/" + this.uid);
		this.context.startActivity(it);
	}
}
