package com.weibo.mark.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.weibo.e.mark.atmark.R;

/**
 * The launcher. With a stored access token it goes straight to the main screen; without one (first start,
 * or after logout: intent_action=quit_account) it shows the sign-in, and the main screen once a token is
 * stored.
 */
public class WelcomeActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * LoginClickListener uses this key for every sign-in request.
	 */
	static final String APP_KEY = "atmark";

	Oauth2AccessToken accessTokenInfo;
	private SharedPreferences login;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		login = getSharedPreferences("weibo_sso_login", Context.MODE_PRIVATE);
		// login is set before this early return because onDestroy unregisters through it on both
		// paths.
		if (login.getString("access_token", "").length() > 0) {
			openMain();
			return;
		}
		setContentView(R.layout.activity_welcome);
		// Registered only when the sign-in is shown: a token saved by WeiboLoginListener then
		// opens the main screen.
		login.registerOnSharedPreferenceChangeListener(this);
		findViewById(R.id.btnLogin).setOnClickListener(new LoginClickListener(this));
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Clearing the token (empty value) does not open the main screen.
		if ("access_token".equals(key) && prefs.getString(key, "").length() > 0) {
			openMain();
		}
	}

	private void openMain() {
		startActivity(new Intent(this, MainActivity.class));
		// finish() keeps back from returning to the welcome screen.
		finish();
	}

	@Override
	protected void onDestroy() {
		login.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
}
