/*
 * Inflates the layout, wires a close listener and two WebView clients that each receive this
 * activity, then loads the URL taken from the load_url extra.
 */
package com.weibo.mark.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.weibo.e.mark.atmark.R;

/** Shows the page at load_url, with its title in the top bar and a close button. */
public class WebViewActivity extends Activity {
	WebView webView;
	TextView tabIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		tabIndicator = (TextView) findViewById(R.id.tabIndicator);
		findViewById(R.id.btnWebClose).setOnClickListener(new WebCloseClickListener(this));
		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebUrlViewClient(this));
		webView.setWebChromeClient(new WebTitleChromeClient(this));
		// Loading comes last so both clients are already attached when the first page events
		// arrive.
		webView.loadUrl(getIntent().getStringExtra("load_url"));
	}
}
