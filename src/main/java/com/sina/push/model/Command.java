/*
 * Turns the extras of an Intent into public command fields. Building it empty, or from a null
 * intent, leaves the defaults in place. toString prints the channel, the command code, params as
 * JSON, and extra when it is present.
 */
package com.sina.push.model;

import android.content.Intent;
import android.os.Parcelable;

import com.sina.push.util.PushUtils;

public final class Command {

    public Command() {

    }

    public Command(Intent intent) {
        // A null intent leaves every field at its default: both codes stay 0 and all references
        // stay null.
        if (intent != null) {
            channelCode = intent.getIntExtra("key.command.channel", 0);
            // A missing int extra falls back to 0, so a cmdCode of 0 cannot be told apart from an
            // absent one.
            cmdCode = intent.getIntExtra("key.command", 0);
            param = intent.getStringExtra("key.command.param");
            params = intent.getStringArrayExtra("key.command.params");
            extra = intent.getParcelableExtra("key.command.extra");
            byteArray = intent.getByteArrayExtra("key.command.byteArray");
        }
    }

    public int channelCode = 0;

    public int cmdCode = 0;

    public String param = null;

    public String[] params = null;

    public Parcelable extra = null;

    public byte[] byteArray = null;

    @Override
    public final String toString() {
        StringBuffer b = new StringBuffer("Command: [channelCode=");
        // param and byteArray are left out of this string.
        b.append(channelCode).append(", cmdCode=").append(cmdCode)
                .append(", params=").append(PushUtils.arrayToJson(params));
        if (extra != null) {
            b.append(", extra=").append(extra.toString());
        }
        b.append("]");
        return b.toString();
    }

}
