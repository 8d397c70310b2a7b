/*
 * An action-bar activity showing the activity_list layout, with a logout handler that clears the
 * stored access token and then finishes in both the logged-in and logged-out cases. Its API
 * callback methods react only to the "default" tag, reading the data or error fields of the JSON
 * response.
 */
package com.weibo.e.mark.atmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.RequestQueue;
import com.weibo.e.mark.api.ApiCallback;

import org.json.JSONObject;

public class ListActivity extends ActionBarActivity implements ApiCallback {
	private RequestQueue requestQueue = null;

	@Override
	public final void onVolleyError(String tag, VolleyError error) {}

	@Override
	public final void onException(String tag, Exception error) {
		StringBuilder b = new StringBuilder();
		b.append("EXCEPTION is ");
		b.append(error.getMessage());
	}

	@Override
	public final void onSuccess(String tag, JSONObject response) {
		// tag must be non-null, or equals throws; any tag other than "default" is ignored.
		if (tag.equals("default")) {
			try {
				// optJSONObject returns null when "data" is missing or is not an object, so the
				// null check covers both cases.
				JSONObject data = response.optJSONObject("data");
				if (data != null) {
					data.toString();
				}
			} catch (Exception e) {
				StringBuilder sb = new StringBuilder();
				sb.append("EXCEPTION ");
				sb.append(e.getMessage());
			}
		}
	}

	@Override
	public final void onFailure(String tag, JSONObject response) {
		if (tag.equals("default")) {
			try {
				// optInt and optString return 0 and an empty string for absent keys instead of
				// throwing.
				response.optInt("error_code");
				response.optString("error");
			} catch (Exception e) {
				StringBuilder sb = new StringBuilder();
				sb.append("EXCEPTION ");
				sb.append(e.getMessage());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_list, menu);
		return true;
	}

	/**
	 * The token is kept in the private weibo_sso_login preferences, and an empty string counts as
	 * logged out, so logging out writes "" rather than removing the key.
	 */
	public void onLogoutClicked(View view) {
		SharedPreferences preferences = this
				.getSharedPreferences("weibo_sso_login",
						Context.MODE_PRIVATE);
		String token = preferences.getString("access_token", "");
		if (token.length() > 0) {
			SharedPreferences.Editor editor = this.getSharedPreferences(
					"weibo_sso_login", Context.MODE_PRIVATE)
					.edit();
			editor.putString("access_token", "");
			// commit writes synchronously, so the cleared token is stored before finish() closes
			// the screen.
			editor.commit();
			Button but = (Button) findViewById(R.id.logout);
			but.setVisibility(View.INVISIBLE);
			Toast.makeText(this, "退出账号成功", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			Toast.makeText(this, "账号已退出成功或尚未登录", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}
}
