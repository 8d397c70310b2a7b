/*
 * Builds and launches an SMS compose screen for a push: prepare fills the intent and show starts
 * it, so prepare must run first. The recipient is the first argument of the first act when there
 * is one, and empty otherwise; the body is the push's data for type 0 and its description for any
 * other type.
 */
package com.sina.push.packetprocess;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sina.push.response.ACTS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.util.Logger;

/**
 * Display 3: opens the SMS composer with the push's text, to the number its first act names.
 */
public final class SmsProcess extends NotificationAction {
    private Intent intent;
    private Context context5;

    public SmsProcess(Context context, PushDataPacket packet) {
        super(context, packet);
        this.context5 = context;
    }

    @Override
    public final void prepare() {
        String number = "";
        if (!packet.acts.isEmpty() && !((ACTS) packet.acts.get(0)).args.isEmpty()) {
            number = (String) ((ACTS) packet.acts.get(0)).args.get(0);
        }
        intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intent.putExtra("sms_body", packet.mps.type == 0 ? packet.mps.data : packet.mps.desc);
        // The context need not be an activity, so the start needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    public final void show() {
        Logger.debug("SmsProcess open sms :" + intent.getData());
        context5.startActivity(intent);
    }
}
