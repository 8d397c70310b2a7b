package com.weibo.mark.activities;

import android.view.View;

import com.sina.weibo.sdk.auth.WeiboAuth;

/**
 * The sign-in button asks for a token; WeiboLoginListener stores it.
 */
final class LoginClickListener implements View.OnClickListener {
	final WelcomeActivity activity;
	
	LoginClickListener(WelcomeActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View button) {
		// Each click builds a new WeiboAuth with APP_KEY; the result goes to a WeiboLoginListener
		// holding this activity.
		new WeiboAuth(WelcomeActivity.APP_KEY).authorize(new WeiboLoginListener(this.activity));
	}
}
