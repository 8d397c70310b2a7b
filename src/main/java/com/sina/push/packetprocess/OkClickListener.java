/*
 * Handler for the single button of a non-type-2 dialog; its empty body leaves a press to
 * AlertDialog's own dismissal.
 */
package com.sina.push.packetprocess;

import android.content.DialogInterface;

final class OkClickListener implements DialogInterface.OnClickListener {
    final DialogProcess dialog;

    OkClickListener(DialogProcess dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
