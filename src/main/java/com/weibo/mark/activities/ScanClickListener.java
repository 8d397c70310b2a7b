/*
 * Starts the QR capture activity for a result with MainActivity.scanRequestCode, the same request
 * CaptureClickListener makes, so both entry points return to MainActivity in the same way.
 */
package com.weibo.mark.activities;

import android.content.Intent;
import android.view.View;

import com.sina.weibo.qrcode.CaptureActivity;

final class ScanClickListener implements View.OnClickListener {
	final MainActivity activity;

	ScanClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View button) {
		Intent cameraIntent = new Intent(this.activity, CaptureActivity.class);
		this.activity.startActivityForResult(cameraIntent,
				MainActivity.scanRequestCode);
	}
}
