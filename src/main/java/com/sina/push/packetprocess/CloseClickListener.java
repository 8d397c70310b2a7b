/*
 * Close-button handler for the push dialog; its empty body leaves a press to AlertDialog's own
 * dismissal.
 */
package com.sina.push.packetprocess;

import android.content.DialogInterface;

final class CloseClickListener implements DialogInterface.OnClickListener {
    final DialogProcess dialog;

    CloseClickListener(DialogProcess dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
