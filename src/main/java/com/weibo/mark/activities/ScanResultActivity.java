package com.weibo.mark.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.weibo.e.mark.atmark.R;

/** Shows the text a scan read (extra result), with a close button. */
public class ScanResultActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, which would otherwise find
		// nothing.
		setContentView(R.layout.activity_scan_result);
		((TextView) findViewById(R.id.scanResultText)).setText(getIntent().getStringExtra("result"));
		findViewById(R.id.btnScanResultClose).setOnClickListener(new ScanResultCloseListener(this));
	}
}
