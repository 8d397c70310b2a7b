/*
 * Listener for the single button of a non-type-2 image dialog. It does nothing, so the click just
 * dismisses the dialog.
 */
package com.sina.push.packetprocess;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
	final ImageDialogBuilder owner;

	NoOpClickListener(ImageDialogBuilder dialogBuilder) {
		owner = dialogBuilder;
	}

	@Override
	final public void onClick(DialogInterface dialogInterface, int i) {
	}
}
