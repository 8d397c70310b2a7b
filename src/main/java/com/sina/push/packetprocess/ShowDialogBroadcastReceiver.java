/*
 * Receives a broadcast carrying a PushDataPacket under key.packet and passes it to a
 * DialogRunnable on the shared thread pool, which keeps the work out of onReceive. A missing
 * packet or any exception just ends the call.
 */
package com.sina.push.packetprocess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.push.executor.ThreadPoolManager;
import com.sina.push.response.PushDataPacket;

public class ShowDialogBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			PushDataPacket packet = intent.getParcelableExtra("key.packet");

			if (packet != null) {
				ThreadPoolManager.getInstance().execute(
						new DialogRunnable(this, context, packet));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
