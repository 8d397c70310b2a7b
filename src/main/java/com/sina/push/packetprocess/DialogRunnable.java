package com.sina.push.packetprocess;

import android.content.Context;
import android.os.Looper;

import com.sina.push.response.PushDataPacket;

final class DialogRunnable implements Runnable {
    final ShowDialogBroadcastReceiver receiver;
    private final Context context;
    private final PushDataPacket packet;

    DialogRunnable(ShowDialogBroadcastReceiver receiver, Context ctx, PushDataPacket packet) {
        this.receiver = receiver;
        this.context = ctx;
        this.packet = packet;
    }

    @Override
    public final void run() {
        try {
            Looper.prepare();
            DialogPresenter dialogPresenter = new DialogPresenter(this.context, this.packet);
            dialogPresenter.prepare();
            dialogPresenter.show();
            // the presenter works on the main looper: let loop() return and free the pool thread
            Looper.myLooper().quitSafely();
            Looper.loop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
