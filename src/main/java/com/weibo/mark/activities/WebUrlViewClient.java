/*
 * Loads each requested link in the same web view; returning true tells WebView the URL was
 * handled, so no other app is opened.
 */
package com.weibo.mark.activities;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class WebUrlViewClient extends WebViewClient {
	final WebViewActivity activity;
	
	WebUrlViewClient(WebViewActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
