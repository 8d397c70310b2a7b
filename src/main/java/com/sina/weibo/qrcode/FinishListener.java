/*
 * Routes a dialog button click, a dialog cancel or a direct run call to one action, finishing the
 * given activity, so one instance can serve any of those three callbacks.
 */
package com.sina.weibo.qrcode;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Simple listener used to exit the app in a few cases.
 */
public final class FinishListener
    implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, Runnable {

  private final Activity activityToFinish;

  public FinishListener(Activity activityToFinish) {
    this.activityToFinish = activityToFinish;
  }

  @Override
  public final void onCancel(DialogInterface dialogInterface) {
    run();
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int i) {
    run();
  }

  @Override
  public final void run() {
    activityToFinish.finish();
  }

}
