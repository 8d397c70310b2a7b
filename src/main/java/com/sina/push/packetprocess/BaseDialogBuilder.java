/*
 * Base for dialog builders. The constructor derives the shared dialog settings once from the
 * packet's MPS data: button type and label, title, message and icon resource. Subclasses read
 * these protected fields in createDialog.
 */
package com.sina.push.packetprocess;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;

public abstract class BaseDialogBuilder {
    protected Context context;
    protected PushDataPacket packet;
    protected String title = "";
    protected String message = "";
    protected int iconResId = 0;
    protected int type;
    protected String buttonText;

    public BaseDialogBuilder(Context context, PushDataPacket packet) {
        this.context = context;
        this.packet = packet;
        // init runs inside the constructor, so context and packet must be assigned first. Subclass
        // field initializers have not run yet at this point.
        init();
    }

    private void init() {
        MPS mps = packet.mps;
        String positiveButton = mps.actButton;
        // Button choice: a null actButton gives type 2 with the default label, an empty string
        // gives type 1 with OK, and any other text gives type 2 with that text as the label.
        if(positiveButton == null) {
            this.type = 2;
            this.buttonText = "查看";
        } else if(positiveButton.equals("")) {
            this.type = 1;
            this.buttonText = "OK";
        } else {
            this.type = 2;
            this.buttonText = positiveButton;
        }
        int msgType = mps.type;
        // The %1$s format uses only the first element of titles. An empty list throws
        // MissingFormatArgumentException.
        this.title = String.format("%1$s", mps.titles.toArray());
        // Type 0 shows the data text as the message; every other type shows desc.
        if(msgType == 0) {
            this.message = mps.data;
        } else {
            this.message = mps.desc;
        }

        String iconName = mps.icon;
        if(!TextUtils.isEmpty(iconName)) {
            // The extension is cut at the first dot, so banner.png becomes banner and can be
            // looked up as a drawable name.
            if(iconName.contains(".")) {
                iconName = iconName.substring(0, iconName.indexOf("."));
            }

            String packageName = this.context.getPackageName();
            StringBuilder sb = new StringBuilder(String.valueOf(packageName));
            sb.append(":drawable/").append(iconName);
            // With a fully qualified pkg:drawable/name, getIdentifier returns 0 when no such
            // resource exists.
            this.iconResId = this.context.getResources().getIdentifier(sb.toString(), null, null);
        }

        // Falls back to the application icon when no icon was named or the name could not be
        // resolved.
        if(this.iconResId == 0) {
            this.iconResId = this.context.getApplicationInfo().icon;
        }

    }

    public abstract AlertDialog createDialog();
}
