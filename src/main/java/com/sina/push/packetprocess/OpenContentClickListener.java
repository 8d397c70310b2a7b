/*
 * Opens the push packet's content activity when the dialog's positive button is pressed.
 */
package com.sina.push.packetprocess;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import com.sina.push.util.Logger;

final class OpenContentClickListener implements DialogInterface.OnClickListener {
    final DialogProcess dialog;

    OpenContentClickListener(DialogProcess dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        Intent action = NotificationAction.createContentIntent(this.dialog.packet);
        if (action != null) {
            try {
                // The new-task flag is needed because the stored context need not be an Activity;
                // a missing target activity is only logged.
                action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.dialog.context.startActivity(action);
            } catch (ActivityNotFoundException ex) {
                Logger.error(ex.getMessage());
            }
        }

    }
}
