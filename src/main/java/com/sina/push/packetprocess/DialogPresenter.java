/*
 * Shows a push packet as an alert dialog in two steps, both run on the main looper. prepare picks
 * a builder by MPS type and posts the build, then show posts the display. The handler runs posts
 * in order, so calling prepare first means the dialog exists when shown.
 */
package com.sina.push.packetprocess;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

import com.sina.push.response.PushDataPacket;

public final class DialogPresenter extends NotificationAction {

    BaseDialogBuilder builder = null;
    AlertDialog dialog;
    private Handler handler;

    public DialogPresenter(Context context, PushDataPacket packet) {
        super(context, packet);

        handler = new Handler(context.getMainLooper());

    }

    public final void prepare() {
        // Only types 0 and 21 get a builder. Any other type leaves builder null, so nothing is
        // built or shown.
        switch (packet.mps.type) {
            case 0:
                builder = new DialogProcess(context, packet);
                break;

            case 21:
                builder = new ImageDialogBuilder(context, packet);
                break;
        }

        handler.post(new BuildDialogTask(this));

    }

    public final void show() {
        handler.post(new ShowDialogTask(this));
    }


}
