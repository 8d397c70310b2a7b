/*
 * Finishes ScanResultActivity when the attached view is clicked.
 */
package com.weibo.mark.activities;

import android.view.View;

final class ScanResultCloseListener implements View.OnClickListener {
	final ScanResultActivity activity;
	
	ScanResultCloseListener(ScanResultActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View button) {
		this.activity.finish();
	}
}
