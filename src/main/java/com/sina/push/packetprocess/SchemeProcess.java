/*
 * Handles a push by launching its content intent at once instead of posting a notification;
 * prepare builds the intent and show starts it.
 */
package com.sina.push.packetprocess;

import android.content.Context;
import android.content.Intent;

import com.sina.push.response.PushDataPacket;
import com.sina.push.util.Logger;

public final class SchemeProcess extends NotificationAction {
    private Intent intent;
    private Context context4;

    public SchemeProcess(Context context, PushDataPacket packet) {
        super(context, packet);

        this.context4 = context;
        Logger.debug("SchemeProcess init");

    }

    @Override
    public final void prepare() {
        this.intent = NotificationAction.createContentIntent(this.packet);
    }

    @Override
    public final void show() {
        // A null intent from createContentIntent means nothing is launched.
        if (this.intent != null) {
            Logger.debug("SchemeProcess open Scheme :" + this.intent.getAction());
            this.context4.startActivity(this.intent);
        }
    }
}
