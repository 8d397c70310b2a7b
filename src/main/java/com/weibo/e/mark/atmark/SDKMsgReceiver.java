/*
 * A broadcast receiver for push SDK messages that dispatches on the integer "action" extra. For
 * pushed data, it parses the packet's JSON and builds a custom notification from the title,
 * content and mark_id of the "extra" object, then posts it. When a mark_id is present, tapping the
 * notification opens MainActivity and asks it to mark and refresh. The other cases only unpack
 * their extras, and lastLog keeps a text summary of the latest packet or channel result.
 */
package com.weibo.e.mark.atmark;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.sina.push.model.ActionResult;
import com.sina.push.response.PushDataPacket;
import com.sina.push.service.request.DeviceIdRequest;
import com.weibo.mark.activities.MainActivity;

import org.json.JSONObject;

public class SDKMsgReceiver extends BroadcastReceiver {
	private String lastLog = new String();

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing action extra yields -1, which matches no case, so the broadcast is ignored.
		switch (intent.getIntExtra("action", -1)) {
		case 10006: // 收到SAE消息推送
		{
			String msgContent = intent.getStringExtra("KEY_MSG_SAE_DATA");
			break;
		}
		case 10003: // 获取到GDID
		{
			Bundle b = intent.getBundleExtra("KEY_MSG_GDID");
			DeviceIdRequest request = new DeviceIdRequest();
			// The KEY_MSG_GDID bundle must be present, since getBundleExtra returns null for a
			// missing extra.
			request.appId = b.getString("appid");
			request.type = b.getInt("type");
			request.gdid = b.getString("key.gdid");
			final StringBuilder sb = new StringBuilder();
			sb.append("SDKMsgReceiver gdid = ");
			sb.append(request.gdid);
			break;
		}
		case 10001: // 收到MPS推送消息
		{
			PushDataPacket packet = intent.getParcelableExtra("KEY_MSG_MPS_PUSH_DATA");
			lastLog = "received MPS push:[appid=" + packet.appId + ",msgID=" + packet.msgId + ",srcJson="
					+ packet.json + "\n";
			final Context c = context.getApplicationContext();
			NotificationManager notificationManager = (NotificationManager) c
					.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(c);
			RemoteViews mRemoteViews = new RemoteViews(c.getPackageName(),
					R.layout.notification_read_or_close);
			JSONObject mps_push_data;
			try {
				// Malformed JSON throws, and the break leaves the switch without posting anything.
				JSONObject json = new JSONObject(packet.json.toString());
				mps_push_data = json.optJSONObject("extra");
			} catch (Exception e) {
				break;
			}
			String title = "";
			String content = "";
			String mark_id = "";
			if (mps_push_data != null) {
				String notify_title = mps_push_data.optString("title");
				// An empty or missing title falls back to the app name. For example,
				// {"content":"x"} gives the app name as the title and "x" as the content.
				title = notify_title.length() == 0 ? c.getString(R.string.atmark_app_name) : notify_title;
				content = mps_push_data.optString("content");
				mark_id = mps_push_data.optString("mark_id");
			}
			// The fallback is repeated because title stays empty when there is no "extra" object
			// at all.
			mRemoteViews.setTextViewText(R.id.notification_title, title.length() == 0 ? c.getString(R.string.atmark_app_name) : title);
			mRemoteViews.setTextViewText(R.id.notification_content, content);
			mNotifyBuilder.setContent(mRemoteViews);
			mNotifyBuilder.setSmallIcon(R.drawable.ic_launcher).setWhen(
					System.currentTimeMillis());
			if (mark_id.length() > 0) {
				Intent notifyIntent = new Intent(context,
						MainActivity.class);
				notifyIntent.putExtra("mark_id", mark_id);
				notifyIntent
						.putExtra("intent_action", "mark_and_refresh");
				// The request code is the message's own, so each notification keeps its own mark_id.
				PendingIntent contentIntent = PendingIntent.getActivity(context,
						packet.msgId.hashCode(), notifyIntent, PendingIntent.FLAG_ONE_SHOT);
				mNotifyBuilder.setContentIntent(contentIntent);
			}
			Notification notification = mNotifyBuilder.build();
			// Assigning the flags replaces any the builder set, leaving only auto-cancel, so the
			// notification clears when tapped.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// The id comes from the message id, so each push keeps its own notification.
			notificationManager.notify(packet.msgId.hashCode(), notification);
		}
			break;
		case 10008: // 收到频道切换结果
		{
			ActionResult chans = intent
					.getParcelableExtra("KEY_MSG_ACTION_SWITCH_CHANNEL");
			lastLog = chans + "\n";
			int errCode = chans.resultCode;
			break;
		}
		}
	}

}
