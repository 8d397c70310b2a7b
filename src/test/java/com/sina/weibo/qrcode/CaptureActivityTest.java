/*
 * Drives the QR scanner activity under Robolectric with synthetic camera frames. openScanner
 * clicks StartActivity's button and builds a CaptureActivity from the intent that was requested.
 * withSurface sets an activity up and calls surfaceCreated on each registered surface callback.
 * feed draws a zxing bit matrix into a white preview frame, passes it to the preview callback and
 * polls until the activity finishes or registers a new callback. handBack delivers the scanner's
 * result to StartActivity and tears the scanner down. The tests cover closing without a scan, a QR
 * result shown by StartActivity, an empty frame, and a Code 128 barcode.
 */
package com.sina.weibo.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    @Test
    public void startActivityShowsTheScannedCodeAndNothingWhenClosed() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        TextView result = start.findViewById(R.id.result);

        // First round: closing without a scan finishes the scanner and leaves the result text
        // empty.
        ActivityController<CaptureActivity> closed = openScanner(start);
        closed.get().findViewById(R.id.closeTxt).performClick();
        assertTrue(closed.get().isFinishing());
        handBack(start, closed);
        assertEquals("", result.getText().toString());

        // Second round: a QR code holding "mark:42" finishes the scanner, and StartActivity shows
        // it with type 1.
        ActivityController<CaptureActivity> scanned = openScanner(start);
        feed(scanned.get(), new QRCodeWriter().encode("mark:42", BarcodeFormat.QR_CODE, 200, 200));
        assertTrue(scanned.get().isFinishing());
        handBack(start, scanned);
        assertEquals("扫描结果：类型：1，内容：mark:42", result.getText().toString());
    }

    @Test
    public void decodesFramesUntilOneHoldsACodeAndTellsABarcodeFromAQrCode() throws Exception {
        ActivityController<CaptureActivity> controller = withSurface(Robolectric.buildActivity(CaptureActivity.class));
        CaptureActivity capture = controller.get();

        // A frame with no code does not finish the activity; it registers itself again as the
        // preview callback, which is what feed waits for.
        feed(capture, null);
        assertFalse(capture.isFinishing());
        assertSame(capture, ReflectionHelpers.getField(shadowOf(capture.camera), "previewCallback"));

        // A Code 128 barcode comes back as RESULT_OK with the barcode format and the encoded
        // digits as text.
        feed(capture, new Code128Writer().encode("6923450657713", BarcodeFormat.CODE_128, 300, 80));
        ShadowActivity shadow = shadowOf((Activity) capture);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        DecodeResult decoded = (DecodeResult) shadow.getResultIntent().getSerializableExtra("result");
        assertEquals(DecodeResult.RESULT_FORMATE_BARCODE, decoded.getFormat());
        assertEquals("6923450657713", decoded.getText());
        controller.pause().stop().destroy();
    }

    /** Clicks StartActivity's button and starts the scanner it asked for, its preview surface ready. */
    private static ActivityController<CaptureActivity> openScanner(StartActivity start) {
        start.findViewById(R.id.open_carema).performClick();
        // Peeking leaves the request queued; handBack later takes it with getNextStartedActivity.
        Intent intent = shadowOf(start).peekNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
        return withSurface(Robolectric.buildActivity(CaptureActivity.class, intent));
    }

    private static ActivityController<CaptureActivity> withSurface(ActivityController<CaptureActivity> c) {
        c.setup();
        SurfaceView preview = c.get().findViewById(R.id.preview_view);
        SurfaceHolder holder = preview.getHolder();
        // Iterates over a copy so that a callback adding or removing callbacks during
        // surfaceCreated cannot disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return c;
    }

    private static void handBack(StartActivity start, ActivityController<CaptureActivity> capture) {
        ShadowActivity shadow = shadowOf((Activity) capture.get());
        // Hands the scanner's result code and intent to StartActivity's result handling for the
        // request that openScanner recorded.
        shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivity(), shadow.getResultCode(),
                shadow.getResultIntent());
        capture.pause().stop().destroy();
    }

    /**
     * The camera hands the scanner one preview frame (white, with the code's picture in its middle) and
     * the test waits until the scanner either finishes or asks for the next frame.
     */
    private static void feed(CaptureActivity capture, BitMatrix code) throws InterruptedException {
        Camera.Size size = capture.camera.getParameters().getPreviewSize();
        // Sized as a YUV 4:2:0 frame: one luminance byte per pixel plus half as many bytes again.
        // For example, 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 255 makes the luminance plane white; only that plane is drawn into.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; code != null && y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Centres the code and sets each dark module's luminance byte to 0. In a
                    // 640x480 preview, a 200x200 code starts at row 140, column 220. The code must
                    // be no larger than the preview.
                    frame[((size.height - code.getHeight()) / 2 + y) * size.width + (size.width - code.getWidth()) / 2 + x] = 0;
                }
            }
        }
        ShadowCamera camera = shadowOf(capture.camera);
        camera.invokePreviewCallback(frame);
        // Clearing the callback leaves previewCallback null, so the loop below can detect when the
        // activity registers a new one.
        capture.camera.setOneShotPreviewCallback(null); // a one-shot callback serves one frame
        // Allows up to 1000 rounds of 10 ms, about 10 seconds. Sleeping lets any background
        // decoding proceed, and idling runs whatever it posted to the main looper.
        for (int i = 0; i < 1000 && !capture.isFinishing()
                && ReflectionHelpers.getField(camera, "previewCallback") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
