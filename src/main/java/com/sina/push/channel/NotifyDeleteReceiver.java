/*
 * Handles notification-delete broadcasts for the receiver that MpsChannel.start() registers. When
 * the action matches the app's delete action and the push task is connected, it sends a
 * delete-feedback packet over the channel's socket. It then passes the current elapsed time to the
 * task's updateHeartBeatAlarm. Any exception is caught and printed, so onReceive never throws.
 */
package com.sina.push.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.sina.push.message.DeleteFeedbackMessage;
import com.sina.push.packet.codec.PacketBuilder;
import com.sina.push.packet.codec.SocketManager;
import com.sina.push.task.SocketPushTask;
import com.sina.push.util.Logger;

import java.io.IOException;

final class NotifyDeleteReceiver extends BroadcastReceiver {

	final MpsChannel channel;

	NotifyDeleteReceiver(MpsChannel channel) {
		super();
		this.channel = channel;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Logger.info("NotifyDeleteReceiver onReceive , action: "
							+ intent.getAction());

			String action = intent.getAction();
			String deleteAction = "com.sina.notification.delete.action."
					+ channel.config.getAppId();
			// The action, and below it the message id extra key, both carry the app id as a
			// suffix, so broadcasts for other apps are ignored.
			if (deleteAction.equals(action)) {
				Logger.debug("onReceive deleteAction:" + deleteAction);
				String msgID = intent
						.getStringExtra("key.notification.data.from.sina.mps." + channel.config.getAppId());
				Logger.info("NotifyDeleteReceiver onReceive ,msgID: "
						+ msgID);
				DeleteFeedbackMessage message = new DeleteFeedbackMessage(
						msgID, channel.config.getClientType(), (int) (System
								.currentTimeMillis() / 1000));

				if (channel.taskHolder.task != null) {
					SocketPushTask task = channel.taskHolder.task;
					try {
						// 仅在数据状态下发送删除反馈
						if (task.state.equals(task.connectedState)) {
							Logger.verbose("PushTask.DataState.sendDeleteFeedBack");
							SocketManager socketManager = task.connection;
							// Packet type 29 holds the message id, client type and a 4-byte
							// timestamp in seconds. sequenceNo is shared with MpsChannel's packet
							// builders.
							PacketBuilder builder = new PacketBuilder((byte) SocketManager.encryptFlag,
									(byte) 29, (byte) SocketManager.sequenceNo++);
							builder.writeString(message.messageId).writeString(message.clientType)
									.writeInt(message.timestamp, 4);
							socketManager.sendPacket(builder.build());
							Logger.info("socket->send: " + message);
						}
					} catch (IOException e) {
						task.reporter.logException(e, "sendDeleteFeedBack");
					}
				}

				// Runs whether or not the feedback was sent.
				channel.taskHolder.getTask().updateHeartBeatAlarm(SystemClock.elapsedRealtime());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
