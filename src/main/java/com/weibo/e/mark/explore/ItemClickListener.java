package com.weibo.e.mark.explore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.weibo.mark.activities.MainActivity;
import com.weibo.mark.activities.WebViewActivity;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.model.ExploreItem;

final class ItemClickListener implements AdapterView.OnItemClickListener {
	final ExploreFragment fragment;

	ItemClickListener(ExploreFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onItemClick(AdapterView adapterview, View view, int position, long id) {
		if (fragment.items != null) {
			ExploreItem item = (ExploreItem)fragment.items.get(position);
			if (item.schema.length() > 0) {
				Uri uri = Uri.parse(item.schema);
				if (uri != null && "atmark".equals(uri.getScheme())) {
					String cmd = uri.getHost();
					if (cmd.equals("hot")) {
						// A throwaway View carrying the button id lets MainActivity.onClick handle
						// the row the same way as a tap on the matching ExploreFragment button.
						View btn = new View(fragment.context);
						btn.setId(R.id.exploreBtnOpenHotList);
						((MainActivity)fragment.getActivity()).onClick(btn);
						SharedPreferences prefs = fragment.context.getSharedPreferences("mark_user_info", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						// Records when the hot list was opened, in milliseconds, under
						// mark_user_info.
						editor.putLong("mark_user_info_last_clicked_time", System.currentTimeMillis());
						editor.apply();
					} else if (cmd.equals("marker")) {
						View btn = new View(fragment.context);
						btn.setId(R.id.exploreBtnOpenMarkerList);
						((MainActivity)fragment.getActivity()).onClick(btn);
					} else if (cmd.equals("web")) {
						String url = uri.getQueryParameter("url");
						Intent intentWeb = new Intent(fragment.context, WebViewActivity.class);
						intentWeb.putExtra("load_url", url);
						fragment.getActivity().startActivity(intentWeb);
					}
				}
			}
		}
	}
}
