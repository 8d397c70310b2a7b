/*
 * Posts a push packet as a legacy Notification using the custom mps_notification layout,
 * optionally over a background image fetched from the packet. prepare must run first: it derives
 * the texts, icon, content intent and action type. It also preloads the required images and throws
 * when one fails to load. show then fills the layout, takes an id from NotificationIdManager and
 * posts the notification with a tap intent that matches the action type.
 */
package com.sina.push.packetprocess;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.sina.push.response.ACTS;
import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.util.LogWriter;
import com.sina.push.util.Logger;
import com.sina.push.util.PushConfig;
import com.sina.push.util.PushUtils;

public final class SimpleNotificationProcess extends NotificationAction {
    private String contentText;
    private Context context3;
    private Intent intent;
    private int iconResId = 0;
    private NotificationManager notificationManager;
    private String title;
    private String type;
    private String backgroundUrl;
    private Bitmap backgroundBitmap;

    public SimpleNotificationProcess(Context context, PushDataPacket packet) {
        super(context, packet);

        this.context3 = context;
        this.notificationManager = (NotificationManager) context3.getSystemService(Context.NOTIFICATION_SERVICE);

    }

    /**
     * Looks resources up by plain name and type in the app package, returning 0 when absent.
     */
    private int getResourceId(String resName, String type) {
        return context3.getResources().getIdentifier(resName, type, context3.getPackageName());
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void prepare() {
        MPS push = packet.mps;
        // Note the split: contentText holds the first title and title holds mps.desc. show puts
        // the first into notification_title, and the second into notification_name and the ticker.
        this.contentText = String.format("%1$s", push.titles.toArray());
        this.title = push.desc;

        String icon = push.icon;
        if (!TextUtils.isEmpty(icon)) {
            if (icon.contains(".")) {
                icon = icon.substring(0, icon.indexOf("."));
            }
            this.iconResId = context3.getResources().getIdentifier(context3.getPackageName() + ":drawable/" + icon, null, null);
        }

        if (this.iconResId == 0) {
            // Falls back to the app icon, so show posts unless that is 0 too.
            this.iconResId = context3.getApplicationInfo().icon;
        }

        this.intent = NotificationAction.createContentIntent(this.packet);
        if (this.packet.acts != null && !this.packet.acts.isEmpty()) {
            this.type = ((ACTS) this.packet.acts.get(0)).funName;
        }

        // Type 6 sends the dialog broadcast on tap and requires the image at mps.data to load.
        if ("6".equals(this.type)) {
            this.intent.setAction("com.sina.showdialog.action." + PushConfig.getInstance(context3).getActionSuffix());
            this.intent.putExtra("key.packet", this.packet);
            String mImageUrl = push.data;

            Logger.verbose("NotificationProcess mImageUrl : " + mImageUrl);
            Bitmap bitmap = PushUtils.loadIcon(mImageUrl);
            LogWriter.getInstance(context3).logUrl(mImageUrl);
            if (bitmap == null) {
                throw new IllegalArgumentException("load bitmap fail");
            }
        }
        backgroundUrl = push.data;
        // Any mps.data beginning with "http" becomes the background image, and a failed load
        // aborts prepare just like the type-6 check.
        if (backgroundUrl != null && backgroundUrl.length() > 0 && backgroundUrl.startsWith("http")) {
            Logger.verbose("NotificationProcess backGround_ImageUrl : " + backgroundUrl);
            backgroundBitmap = PushUtils.loadIcon(backgroundUrl);
            LogWriter.getInstance(context3).logUrl(backgroundUrl);
            if (backgroundBitmap == null) {
                throw new IllegalArgumentException("load backGround bitmap fail");
            }
        }

    }

    /**
     * 显示推送通知
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void show() {
        if (this.iconResId != 0) {
            Notification n = new Notification(this.iconResId, this.title, System.currentTimeMillis());
            if (!TextUtils.isEmpty(packet.mps.sound)) {
                String sound = packet.mps.sound;

                if (sound.contains(".")) {
                    sound = sound.substring(0, sound.indexOf("."));
                }


                int resId = context3.getResources().getIdentifier(context3.getPackageName() + ":raw/" + sound, null, null);
                if (resId == 0) {
                    n.defaults |= Notification.DEFAULT_SOUND;
                } else {
                    n.sound = Uri.parse("android.resource://" + context3.getPackageName() + "/" + resId);
                }

            }
            if (packet.mps.vibrate == 1) {
                n.defaults |= Notification.DEFAULT_VIBRATE;
            }
            // Plain assignment resets the flags to auto-cancel alone before the lights flag is
            // added.
            n.flags = Notification.FLAG_AUTO_CANCEL;
            n.ledARGB = Color.GREEN;
            //绿灯亮2秒灭3秒
            n.ledOffMS = 3000;
            n.ledOnMS = 2000;
            n.flags |= Notification.FLAG_SHOW_LIGHTS;

            int layoutId;
            layoutId = getResourceId("mps_notification", "layout");

            RemoteViews v = new RemoteViews(context3.getPackageName(), layoutId);
            Bitmap scaleBitmap = PushUtils.scaleBitmap(context3, backgroundBitmap);
            // The background view is filled only when scaleBitmap returns a bitmap; otherwise the
            // layout's own content stays.
            if (scaleBitmap != null)
                v.setImageViewBitmap(getResourceId("notification_background", "id"), scaleBitmap);

            v.setImageViewResource(getResourceId("notification_icon", "id"), iconResId);
            v.setTextViewText(getResourceId("notification_title", "id"), contentText);
            v.setTextViewText(getResourceId("notification_name", "id"), title);
            n.contentView = v;
            // A fresh id per notification, also used as the request code, keeps each tap intent
            // separate; at most five ids stay queued before the oldest is cancelled.
            int notifyId = NotificationIdManager.getInstance(context3).nextNotifyId();
            PendingIntent contentP;
            if ("6".equals(this.type)) {
                // One-shot broadcast for type 6, activity launch otherwise.
                contentP = PendingIntent.getBroadcast(context3, notifyId, intent, PendingIntent.FLAG_ONE_SHOT);
            } else {
                contentP = PendingIntent.getActivity(context3, notifyId, intent, 0);
            }
            n.contentIntent = contentP;
            // Unlike NotificationProcess, no exception is caught here, so failures reach the
            // caller.
            notificationManager.notify(notifyId, n);
        }
    }
}
