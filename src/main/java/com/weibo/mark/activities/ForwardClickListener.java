/*
 * Forwards a click to MainActivity's skipButton, running whatever click handler that button has.
 */
package com.weibo.mark.activities;

import android.view.View;

final class ForwardClickListener implements View.OnClickListener {
	final MainActivity activity;
	
	ForwardClickListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View button) {
		this.activity.skipButton.performClick();
	}
}
