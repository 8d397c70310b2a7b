/*
 * Handles the negative button of the image dialog. It does nothing, so the click only dismisses
 * the dialog.
 */
package com.sina.push.packetprocess;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
	final ImageDialogBuilder owner;

	CancelClickListener(ImageDialogBuilder dialogBuilder) {
		owner = dialogBuilder;
	}

	final public void onClick(DialogInterface dialogInterface, int i) {
	}
}
