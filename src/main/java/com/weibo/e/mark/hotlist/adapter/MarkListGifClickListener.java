/*
 * Opens GifWebViewActivity for a gif picture, passing the gif url and the width and height from
 * the picture's geometry as extras.
 */
package com.weibo.e.mark.hotlist.adapter;

import android.content.Intent;
import android.view.View;

import com.weibo.mark.activities.GifWebViewActivity;

import org.json.JSONObject;

final class MarkListGifClickListener implements View.OnClickListener {

	final String gifUrl;
	final MarkListAdapter adapter;
	final JSONObject picInfo;

	MarkListGifClickListener(MarkListAdapter adapter, String _gifUrl, JSONObject _picInfo) {
		this.adapter = adapter;
		this.gifUrl = _gifUrl;
		this.picInfo = _picInfo;
	}

	@Override
	public void onClick(View v) {
		// Started from the adapter's context, which is the one given to its constructor.
		Intent gifIntent = new Intent(adapter.context, GifWebViewActivity.class);
		gifIntent.putExtra("load_url", gifUrl);
		// optInt yields 0 when the geometry lacks a field.
		gifIntent.putExtra("gif_width", picInfo.optInt("width"));
		gifIntent.putExtra("gif_height", picInfo.optInt("height"));
		adapter.context.startActivity(gifIntent);
	}
}
