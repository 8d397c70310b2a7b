/*
 * Opens one picture in GifWebViewActivity when its slot is tapped, and passes along the URL the
 * listener was built with under load_url.
 */
package com.weibo.e.mark.hotlist.adapter;

import android.content.Intent;
import android.view.View;

import com.weibo.mark.activities.GifWebViewActivity;

import org.json.JSONObject;

final class GifClickListener implements View.OnClickListener
{
	final HotListMarkAdapter adapter;
	final String url;
	final JSONObject geometry;

	GifClickListener(HotListMarkAdapter adapter, String url, JSONObject geometry)
	{
		this.adapter = adapter;
		this.url = url;
		this.geometry = geometry;
	}

	@Override
	public final void onClick(View arg0)
	{
		Intent it = new Intent(this.adapter.context,
				GifWebViewActivity.class);

		it.putExtra("load_url", this.url);
		//同时把gif的宽高也发过去
		it.putExtra("gif_width", this.geometry.optInt("width"));
		it.putExtra("gif_height", this.geometry.optInt("height"));
		this.adapter.context.startActivity(it);
	}
}
