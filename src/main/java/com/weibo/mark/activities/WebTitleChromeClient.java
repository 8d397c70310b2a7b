/*
 * Copies the page title into WebViewActivity's tabIndicator whenever the web view reports one,
 * reading it from the activity's webView rather than from the title argument.
 */
package com.weibo.mark.activities;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class WebTitleChromeClient extends WebChromeClient {
	final WebViewActivity activity;
	
	WebTitleChromeClient(WebViewActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
		this.activity.tabIndicator.setText(this.activity.webView.getTitle());
	}
}
