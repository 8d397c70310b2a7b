/*
 * Receives the result of login authorization for WelcomeActivity. On completion it parses the
 * token from the returned bundle into the activity. A valid session's token is saved under
 * access_token in the private weibo_sso_login preferences, the same place ListActivity's logout
 * clears. Cancelling shows a toast and finishes the activity, while an invalid session or an
 * exception only shows a toast.
 */
package com.weibo.mark.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

final class WeiboLoginListener implements WeiboAuthListener {
	final WelcomeActivity activity;
	
	WeiboLoginListener(WelcomeActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel() {
		Toast.makeText(this.activity, "授权取消", Toast.LENGTH_LONG).show();
		this.activity.finish();
	}

	@Override
	public final void onComplete(Bundle bundle) {
		this.activity.accessTokenInfo = Oauth2AccessToken.parseAccessToken(bundle);
		// When the session is not valid, any authorization code in the bundle is added to the
		// failure message on a new line.
		if (this.activity.accessTokenInfo.isSessionValid()) {
			SharedPreferences.Editor editor = this.activity.getSharedPreferences("weibo_sso_login", Context.MODE_PRIVATE).edit();
			final StringBuilder b = new StringBuilder();
			b.append("ACCESS_TOKEN=");
			b.append(this.activity.accessTokenInfo.getToken());
			editor.putString("access_token", this.activity.accessTokenInfo.getToken());
			editor.commit();
			Toast.makeText(this.activity, "授权成功", Toast.LENGTH_SHORT).show();
		} else {
			String code = bundle.getString("code");
			String message = "授权失败";
			if (!TextUtils.isEmpty(code)) {
				message = message + "\nObtained the code: " + code;
			}
			Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void onWeiboException(WeiboException error) {
		Toast.makeText(this.activity, "Auth exception : " + error.getMessage(), Toast.LENGTH_LONG).show();
	}
}
