package com.sina.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.push.util.PushConfig;

/**
 * Configuration change: drops the cached language so the next register sends the new one.
 */
public final class LangChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the in-memory copy is cleared; nothing is written to preferences here.
        PushConfig.getInstance(context).settings.language = null;
    }
}
