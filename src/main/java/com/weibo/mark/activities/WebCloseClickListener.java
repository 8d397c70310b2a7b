/*
 * Finishes WebViewActivity when the attached close view is clicked.
 */
package com.weibo.mark.activities;

import android.view.View;

final class WebCloseClickListener implements View.OnClickListener {
	final WebViewActivity activity;
	
	WebCloseClickListener(WebViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View button) {
		this.activity.finish();
	}
}
