package com.sina.push.packetprocess;

import android.content.Context;

import com.sina.push.response.PushDataPacket;

/**
 * Builds and shows one packet's dialog on a pool thread. Exceptions are printed and not rethrown,
 * so one bad packet leaves the thread running.
 */
final class DialogRunnable implements Runnable {
    final ShowDialogBroadcastReceiver receiver;
    private final Context context;
    private final PushDataPacket packet;

    DialogRunnable(ShowDialogBroadcastReceiver receiver, Context ctx, PushDataPacket packet) {
        this.receiver = receiver;
        this.context = ctx;
        this.packet = packet;
    }

    // The presenter works on the main looper: this pool thread needs no looper of its own (one
    // left looping would hold the thread for good).
    @Override
    public final void run() {
        try {
            DialogPresenter dialogPresenter = new DialogPresenter(this.context, this.packet);
            dialogPresenter.prepare();
            dialogPresenter.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
