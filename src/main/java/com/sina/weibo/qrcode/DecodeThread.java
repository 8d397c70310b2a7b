/*
 * Runs a dedicated looper thread that hosts a DecodeHandler bound to the capture activity, so
 * decode messages are handled off the caller's thread. The latch makes getHandler wait until run
 * has built the handler, so the thread must be started before getHandler is called, or the caller
 * waits indefinitely.
 */
package com.sina.weibo.qrcode;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

final class DecodeThread extends Thread {

  public static final String BARCODE_BITMAP = "barcode_bitmap";

  private final CaptureActivity activity;
  private Handler handler;
  private final CountDownLatch handlerInitLatch;

  DecodeThread(CaptureActivity activity) {
    this.activity = activity;
    handlerInitLatch = new CountDownLatch(1);
  }

  final Handler getHandler() {
    // Blocks until run() has created the handler on this thread's looper
    try {
      handlerInitLatch.await();
    } catch (InterruptedException ie) {
    }
    return handler;
  }

  @Override
  public final void run() {
    Looper.prepare();
    handler = new DecodeHandler(activity);
    handlerInitLatch.countDown();
    Looper.loop();
  }

}
