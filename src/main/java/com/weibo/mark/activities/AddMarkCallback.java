/*
 * Handles the result of an add-mark request for MainActivity. On success it reloads the index
 * fragment and, if one exists, refills it from the local database. Each failure path (network
 * error, exception or failed response) shows the same add-failure toast.
 */
package com.weibo.mark.activities;

import com.android.volley.VolleyError;
import com.weibo.e.mark.api.ApiCallback;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.atmark.ToastHelper;

import org.json.JSONObject;

final class AddMarkCallback implements ApiCallback {
	final MainActivity activity;

	AddMarkCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onVolleyError(String tag, VolleyError error) {
		ToastHelper.makeText(this.activity.getApplicationContext(), 3, this.activity.getString(R.string.txt_toast_add_mark_failure)).show();
	}

	@Override
	public final void onException(String tag, Exception error) {
		ToastHelper.makeText(this.activity.getApplicationContext(), 3, this.activity.getString(R.string.txt_toast_add_mark_failure)).show();
	}

	@Override
	public final void onSuccess(String tag, JSONObject response) {
		// The null check runs after reloadIndexFragment, so it sees whatever indexFragment that
		// call leaves.
		this.activity.reloadIndexFragment();
		if (this.activity.indexFragment != null) {
			this.activity.indexFragment.loadFromDatabase();
		}
	}
	
	@Override
	public final void onFailure(String tag, JSONObject response) {
		ToastHelper.makeText(this.activity.getApplicationContext(), 3, this.activity.getString(R.string.txt_toast_add_mark_failure)).show();
	}
}
