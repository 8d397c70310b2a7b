/*
 * A main-looper task that shows the presenter's built dialog, if one exists, as a system alert
 * window so it can appear without an Activity.
 */
package com.sina.push.packetprocess;

import android.app.AlertDialog;
import android.view.Window;
import android.view.WindowManager;

import com.sina.push.util.Logger;

final class ShowDialogTask implements Runnable {
	final DialogPresenter owner;

	ShowDialogTask(DialogPresenter dialogPresenter) {
		owner = dialogPresenter;
	}

	@Override
	public final void run() {
		if (owner.dialog != null) {
			Logger.debug("mdialog show");
			AlertDialog alertdialog = owner.dialog;
			Window window = alertdialog.getWindow();
			// A TYPE_SYSTEM_ALERT window needs the system-alert-window permission; without it,
			// show throws.
			window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			alertdialog.show();
			Logger.debug("mdialog show end");
		}
	}
}
