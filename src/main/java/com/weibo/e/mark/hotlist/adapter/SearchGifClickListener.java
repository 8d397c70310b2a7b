/*
 * Opens GifWebViewActivity on click, passing the bound URL plus the width and height from the JSON
 * object; optInt gives 0 for a missing or non-numeric key. The adapter's context builds and starts
 * the Intent.
 */
package com.weibo.e.mark.hotlist.adapter;

import android.content.Intent;
import android.view.View;

import com.weibo.mark.activities.GifWebViewActivity;

import org.json.JSONObject;

final class SearchGifClickListener implements View.OnClickListener {

  final SearchResultAdapter holder;
  final String url;
  final JSONObject gifInfo;

  SearchGifClickListener(SearchResultAdapter holder, String url, JSONObject info) {
    this.holder = holder;
    this.url = url;
    this.gifInfo = info;
  }

  @Override public final void onClick(View v) {

    Intent intent = new Intent(holder.context, GifWebViewActivity.class);
    intent.putExtra("load_url", url);
    intent.putExtra("gif_width", gifInfo.optInt("width"));
    intent.putExtra("gif_height", gifInfo.optInt("height"));
    holder.context.startActivity(intent);
  }
}
