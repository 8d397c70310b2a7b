/*
 * Opens the QR scanner activity for a result, using MainActivity.scanRequestCode so the returned
 * result carries that code back to MainActivity.
 */
package com.weibo.mark.activities;

import android.content.Intent;
import android.view.View;

import com.sina.weibo.qrcode.CaptureActivity;

final class CaptureClickListener implements View.OnClickListener {
	final MainActivity activity;
	
	CaptureClickListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View arg0) {
		final Intent cameraIntent = new Intent(this.activity, CaptureActivity.class);
		activity.startActivityForResult(cameraIntent, MainActivity.scanRequestCode);
	}
}
