/*
 * Handles the positive button of the image dialog using the packet's first ACTS entry. A function
 * named 6 starts a DownloadApkTask on the shared thread pool. Any other function launches the
 * packet's content intent as a new task.
 */
package com.sina.push.packetprocess;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import com.sina.push.executor.ThreadPoolManager;
import com.sina.push.response.ACTS;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
	final ImageDialogBuilder owner;

	ConfirmClickListener(ImageDialogBuilder dialogBuilder) {
		owner = dialogBuilder;
	}

	final public void onClick(DialogInterface dialoginterface, int i) {
		try {
			// An empty acts list throws here; the catch below handles it, so the click then does
			// nothing.
			ACTS acts = (ACTS) owner.packet.acts.get(0);
			if ("6".equals(acts.funName)) {
				ThreadPoolManager.getInstance().execute(
						new DownloadApkTask(owner, acts));
			} else {
				Intent intent = NotificationAction.createContentIntent(owner.packet);
				// NEW_TASK lets the start work from a context that is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				owner.context.startActivity(intent);
			}
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
