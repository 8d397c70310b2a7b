/*
 * Builds the AlertDialog for a push packet from the title, message, button text, type and icon
 * fields inherited from BaseDialogBuilder. Type 2 gives a dialog that can't be cancelled, with one
 * button that opens the packet's content and one that closes it. Any other type gives a single
 * dismiss button. Any failure while building is printed and yields a null dialog, so callers must
 * check the result.
 */
package com.sina.push.packetprocess;

import android.app.AlertDialog;
import android.content.Context;

import com.sina.push.response.PushDataPacket;

public final class DialogProcess extends BaseDialogBuilder {
    protected AlertDialog.Builder dialogBuilder;

    public DialogProcess(Context context, PushDataPacket packet) {
        super(context, packet);

        dialogBuilder = new AlertDialog.Builder(context);
    }


    @Override
    public final AlertDialog createDialog() {

        AlertDialog dialog = null;

        try {

            if (2 == this.type) {
                dialogBuilder.setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(buttonText, new OpenContentClickListener(this))
                        .setNegativeButton("关闭", new CloseClickListener(this));
                if (iconResId != 0) {
                    dialogBuilder.setIcon(context.getResources().getDrawable(iconResId));
                }
            } else {

                dialogBuilder.setTitle(title)
                        .setMessage(message)
                        .setNegativeButton(buttonText, new OkClickListener(this));
                if (iconResId != 0) {
                    dialogBuilder.setIcon(context.getResources().getDrawable(iconResId));
                }
            }
            dialog = dialogBuilder.create();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return dialog;

    }
}
