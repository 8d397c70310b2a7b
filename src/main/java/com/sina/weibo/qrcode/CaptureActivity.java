/*
 * Holds the camera while the scanner is in front: the camera opens once the activity is resumed
 * and its preview surface exists, and it is released on pause. Frames travel one at a time: a
 * one-shot preview callback posts a frame to the decode thread, which answers through the
 * activity's handler, and only a failure re-arms the callback. Frames are therefore decoded one
 * after another and never queued.
 */
package com.sina.weibo.qrcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;

/**
 * The scanner: shows the camera preview, hands its frames to DecodeThread one at a time until one holds
 * a code, then returns it under "result" as a DecodeResult (RESULT_OK). The close text ends it without
 * a result.
 */
public class CaptureActivity extends Activity
    implements SurfaceHolder.Callback, Camera.PreviewCallback, Handler.Callback {

  /**
   * Result codes that handleMessage acts on from the decode thread.
   */
  static final int DECODE_SUCCEEDED = 3;
  static final int DECODE_FAILED = 4;

  Camera camera;
  private Camera.Size previewSize;
  private DecodeThread decodeThread;
  private Handler handler;
  private boolean hasSurface;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.qrcode_capture_activity);
    handler = new Handler(this);
    findViewById(R.id.closeTxt).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
    // If the surface survived the pause, scanning starts now; otherwise it waits for
    // surfaceCreated, since the preview needs a surface.
    if (hasSurface) {
      startScan(holder);
    } else {
      holder.addCallback(this);
    }
  }

  @Override
  protected void onPause() {
    stopScan();
    // The callback is removed only when no surface has arrived, so a surface created while paused
    // cannot start the camera.
    if (!hasSurface) {
      ((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
    }
    super.onPause();
  }

  Handler getHandler() {
    return handler;
  }

  private void startScan(SurfaceHolder holder) {
    try {
      // Camera.open throws RuntimeException when the camera is busy or missing, so both exception
      // kinds are caught.
      camera = Camera.open();
      camera.setPreviewDisplay(holder);
    } catch (IOException | RuntimeException e) {
      // no camera to be had: say so and leave through FinishListener
      new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage("无法打开相机")
          .setPositiveButton(android.R.string.ok, new FinishListener(this))
          .setOnCancelListener(new FinishListener(this)).show();
      return;
    }
    // The size is read once here and sent with every frame.
    previewSize = camera.getParameters().getPreviewSize();
    camera.startPreview();
    decodeThread = new DecodeThread(this);
    decodeThread.start();
    // A one-shot callback delivers a single frame and must then be set again.
    camera.setOneShotPreviewCallback(this);
  }

  private void stopScan() {
    if (camera != null) {
      // The callback is cleared first, so no late frame reaches a decode thread that is shutting
      // down.
      camera.setOneShotPreviewCallback(null);
      camera.stopPreview();
      camera.release();
      camera = null;
    }
    if (decodeThread != null) {
      Message.obtain(decodeThread.getHandler(), DecodeHandler.QUIT).sendToTarget();
      try {
        // Waits at most half a second for the thread to end.
        decodeThread.join(500L);
      } catch (InterruptedException e) {
        // leave it to end on its own
      }
      decodeThread = null;
    }
    // Drops failures still queued from this scan, so they cannot re-arm the camera of a later one.
    handler.removeMessages(DECODE_FAILED);
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    // arg1 and arg2 carry the width and height; obj carries the raw frame bytes.
    decodeThread.getHandler()
        .obtainMessage(DecodeHandler.DECODE, previewSize.width, previewSize.height, data)
        .sendToTarget();
  }

  @Override
  public boolean handleMessage(Message message) {
    if (message.what == DECODE_SUCCEEDED) {
      Result rawResult = (Result) message.obj;
      Intent intent = new Intent();
      // QR codes are marked as QR, and every other format counts as a barcode.
      intent.putExtra("result", new DecodeResult(rawResult.getText(),
          rawResult.getBarcodeFormat() == BarcodeFormat.QR_CODE
              ? DecodeResult.RESULT_FORMATE_QRCODE : DecodeResult.RESULT_FORMATE_BARCODE));
      setResult(RESULT_OK, intent);
      finish();
    } else if (message.what == DECODE_FAILED && camera != null) {
      // no code in that frame: ask for the next one
      camera.setOneShotPreviewCallback(this);
    }
    return true;
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // This guard keeps a repeated create from opening the camera twice.
    if (!hasSurface) {
      hasSurface = true;
      startScan(holder);
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // Only the flag is reset here; onPause releases the camera.
    hasSurface = false;
  }

}
