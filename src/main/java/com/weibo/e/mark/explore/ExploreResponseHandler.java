/*
 * Receives the explore API result and updates ExploreFragment's shared items list and which of its
 * views is visible. onSuccess flattens the nested sections array into ExploreItem objects. The
 * error, exception and failure callbacks all show the default area and hide the list.
 */
package com.weibo.e.mark.explore;

import android.view.View;

import com.android.volley.VolleyError;
import com.weibo.e.mark.api.ApiCallback;
import com.weibo.e.mark.model.ExploreItem;

import org.json.JSONArray;
import org.json.JSONObject;

final class ExploreResponseHandler implements ApiCallback {
	final ExploreFragment fragment;

	ExploreResponseHandler(ExploreFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onVolleyError(String requestTag, VolleyError error) {
		// Error paths only swap visibility and leave items as they were.
		fragment.defaultArea.setVisibility(View.VISIBLE);
		fragment.listView.setVisibility(View.GONE);

		return;
	}

	@Override
	public final void onException(String requestTag, Exception e) {
		fragment.defaultArea.setVisibility(View.VISIBLE);
		fragment.listView.setVisibility(View.GONE);

		return;
	}

	@Override
	public final void onSuccess(String requestTag, JSONObject responseJson) {
		try {
			JSONObject jsonData = responseJson.optJSONObject("data");
			// A missing data or sections value returns before clearing, so the previous items stay
			// and the adapter is not notified.
			if (jsonData == null) {
				return;
			}

			JSONArray sections = jsonData.optJSONArray("sections");
			if (sections == null) {
				return;
			}

			// Example: data.sections = [[a, b], [], [c]] yields items a, b, c in that order, and
			// the empty section is skipped.
			fragment.items.clear();
			for (int i = 0; i < sections.length(); ++i) {
				JSONArray section = sections.optJSONArray(i);
				// A non-array entry makes section null, so length() throws, and the catch routes
				// that to onException.
				if (section.length() == 0) {
					continue;
				}

				for (int j = 0; j < section.length(); ++j) {
					JSONObject jsonItem = section.optJSONObject(j);
					if (jsonItem == null) {
						continue;
					}

					JSONObject jsonIcon = jsonItem.optJSONObject("icon");
					ExploreItem item = new ExploreItem();
					// A missing icon gives an empty URL; optString and optInt give an empty string
					// and 0 for absent keys.
					item.iconUrl = (jsonIcon == null) ? "" : jsonIcon.optString("large");
					item.title = jsonItem.optString("title");
					item.schema = jsonItem.optString("schema");
					item.channelId = jsonItem.optInt("channel_id");
					item.channelType = jsonItem.optInt("channel_type");
					item.count = jsonItem.optInt("count");
					fragment.items.add(item);
				}
			}

			// With zero items, visibility is left unchanged.
			if (fragment.items.size() > 0) {
				fragment.defaultArea.setVisibility(View.GONE);
				fragment.listView.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			onException(requestTag, e);
		}
		// Runs after success and after a caught exception, so the adapter sees any items added
		// before a failure.
		fragment.adapter.notifyDataSetChanged();
	}

	@Override
	public final void onFailure(String requestTag, JSONObject errorJson) {
		fragment.defaultArea.setVisibility(View.VISIBLE);
		fragment.listView.setVisibility(View.GONE);

		return;
	}
}
