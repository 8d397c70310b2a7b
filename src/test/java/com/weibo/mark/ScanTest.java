/*
 * A Robolectric test of the scan flow. The scan button starts CaptureActivity for a result with
 * MainActivity's request code. A QR result fed back to MainActivity makes it start
 * ScanResultActivity. That activity shows the decoded text and finishes when its close button is
 * tapped.
 */
package com.weibo.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.qrcode.CaptureActivity;
import com.sina.weibo.qrcode.DecodeResult;
import com.weibo.e.mark.atmark.R;
import com.weibo.mark.activities.MainActivity;
import com.weibo.mark.activities.ScanResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanTest extends AppTest {

    @Test
    public void theScanButtonOpensTheScannerAndItsResultIsShownUntilClosed() {
        signedInAs("tok-1001");
        MainActivity main = startMain();
        main.findViewById(R.id.btnScan).performClick();
        // The scanner must be started for a result, not with a plain startActivity, so it appears
        // in getNextStartedActivityForResult.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(MainActivity.scanRequestCode, scan.requestCode);

        // Delivers RESULT_OK with a DecodeResult under the result extra, as the scanner would.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("result", new DecodeResult("http://weibo.cn/u/1002", DecodeResult.RESULT_FORMATE_QRCODE)));
        // MainActivity answers the result by starting another activity. That intent is then used
        // below to build ScanResultActivity.
        Intent show = shadowOf(main).getNextStartedActivity();
        ScanResultActivity result = Robolectric.buildActivity(ScanResultActivity.class, show).setup().get();
        assertEquals("http://weibo.cn/u/1002", text(result.getWindow().getDecorView(), R.id.scanResultText));
        result.findViewById(R.id.btnScanResultClose).performClick();
        // The close button finishes the activity instead of navigating elsewhere.
        assertTrue(result.isFinishing());
    }
}
