package com.weibo.mark.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.weibo.e.mark.atmark.R;

/** Plays the GIF at load_url (gif_width x gif_height) in a web view, fitted to the screen's width. */
public class GifWebViewActivity extends Activity {
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gif_web_view);
		String url = getIntent().getStringExtra("load_url");
		int width = getIntent().getIntExtra("gif_width", 0);
		int height = getIntent().getIntExtra("gif_height", 0);
		webView = (WebView) findViewById(R.id.gifWebView);
		// The page has no margin and the image's width:100% fits the GIF to the view; the size
		// extras only fill data attributes and default to 0 when missing.
		webView.loadDataWithBaseURL(null, "<html><body style=\"margin:0\"><img src=\"" + url
				+ "\" style=\"width:100%\" data-width=\"" + width + "\" data-height=\"" + height
				+ "\"/></body></html>", "text/html", "UTF-8", null);
	}
}
