package com.sina.weibo.qrcode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Runs on DecodeThread: decodes each preview frame it is handed and tells CaptureActivity whether the
 * frame held a code.
 */
final class DecodeHandler extends Handler {

  static final int DECODE = 1;
  static final int QUIT = 2;

  private final CaptureActivity activity;
  private final MultiFormatReader multiFormatReader = new MultiFormatReader();

  DecodeHandler(CaptureActivity activity) {
    this.activity = activity;
  }

  @Override
  public void handleMessage(Message message) {
    if (message.what == DECODE) {
      decode((byte[]) message.obj, message.arg1, message.arg2);
    } else if (message.what == QUIT) {
      // Ends the looper so DecodeThread can finish and stopScan's join returns.
      Looper.myLooper().quit();
    }
  }

  /** data is a camera preview frame (YUV, luminance first) of width x height. */
  private void decode(byte[] data, int width, int height) {
    Result rawResult = null;
    // Uses the whole frame with no crop; false means the image is not mirrored.
    PlanarYUVLuminanceSource source =
        new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    try {
      rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
    } catch (ReaderException re) {
      // no code in this frame
    } finally {
      // Reset after every frame, found or not, so no state carries into the next.
      multiFormatReader.reset();
    }
    // A null result is still sent, as DECODE_FAILED, so the activity asks for another frame.
    Message.obtain(activity.getHandler(),
        rawResult != null ? CaptureActivity.DECODE_SUCCEEDED : CaptureActivity.DECODE_FAILED,
        rawResult).sendToTarget();
  }

}
