/*
 * Demo screen whose button opens CaptureActivity for a result and then shows the returned format
 * number and decoded text in a TextView.
 */
package com.sina.weibo.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class StartActivity extends Activity {
	/**
	 * Request code 0x124 (292 decimal); onActivityResult acts only when the returned request code
	 * matches it.
	 */
	public static int QRCODE_RES = 0x124;

	private Button start;
	private TextView result;

	private void initView() {
		start = (Button) findViewById(R.id.open_carema);
		result = (TextView) findViewById(R.id.result);
		start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StartActivity.this,
						CaptureActivity.class);
				startActivityForResult(intent, QRCODE_RES);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK && requestCode == QRCODE_RES) {
			// Relies on CaptureActivity putting a DecodeResult under the "result" extra whenever
			// it returns RESULT_OK for this request code.
			DecodeResult decodeResult = (DecodeResult) data
					.getSerializableExtra("result");
			String string = decodeResult.getText();
			int format = decodeResult.getFormat();
			result.setText("扫描结果：类型：" + format + "，内容：" + string);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_activity);
		initView();
	}

}
