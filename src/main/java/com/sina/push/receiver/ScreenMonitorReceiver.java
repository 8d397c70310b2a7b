package com.sina.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.push.task.PushServiceStarter;

/**
 * Screen on: checks the push service and its connection again.
 */
public final class ScreenMonitorReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered here is ignored.
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            PushServiceStarter.checkAndStart(context);
        }
    }
}
