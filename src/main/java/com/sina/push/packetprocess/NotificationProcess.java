/*
 * Turns a push packet into a system notification. prepare must run before show: it derives the
 * title, body text, icon resource, content intent and action type from the packet. For action type
 * "6" it redirects the intent to a dialog broadcast and fails unless the packet's image loads.
 * show then posts either a custom big-view notification (GINGERBREAD and later) or a standard
 * big-text one. Each is posted under a fresh id from NotificationIdManager with matching content
 * and delete intents.
 */
package com.sina.push.packetprocess;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.sina.push.response.ACTS;
import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.util.LogWriter;
import com.sina.push.util.Logger;
import com.sina.push.util.NotificationHelper;
import com.sina.push.util.PushConfig;
import com.sina.push.util.PushUtils;

public class NotificationProcess extends NotificationAction {
    private static String TAG = NotificationProcess.class.getName();
    private String contentText;
    private Context context2;
    private Intent intent;
    private int iconResId = 0;
    private NotificationManager notificationManager;
    private String title;
    /**
     * funName of the packet's first action, or null when it has none; "6" selects the broadcast
     * path.
     */
    private String type;

    public NotificationProcess(Context context, PushDataPacket packet) {
        super(context, packet);

        this.context2 = context;
        this.notificationManager = (NotificationManager) context2.getSystemService(Context.NOTIFICATION_SERVICE);//获取系统的通知管理器

    }

    /**
     * Collects default flags and applies sound, lights and ticker to the builder; its ticker of
     * title, space and body replaces any ticker set before it is called.
     */
    private void applyNotificationDefaults(NotificationCompat.Builder builder) {
        int defaults = Notification.DEFAULT_LIGHTS;
        if (!TextUtils.isEmpty(packet.mps.sound)) {
            String sound = packet.mps.sound;

            // The extension is cut so a name like "ding.mp3" is looked up as raw resource "ding".
            if (sound.contains(".")) {
                sound = sound.substring(0, sound.indexOf("."));
            }


            int resId = context2.getResources().getIdentifier(context2.getPackageName() + ":raw/" + sound, null, null);
            // A sound name with no matching raw resource falls back to the system default sound
            // rather than silence.
            if (resId == 0) {
                defaults |= Notification.DEFAULT_SOUND;
            } else {
                Uri music = Uri.parse("android.resource://" + context2.getPackageName() + "/" + resId);

                builder.setSound(music);
            }
        }

        if (packet.mps.vibrate == 1) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        builder.getNotification();
        // Green light, on for 2000 ms and off for 3000 ms.
        builder.setLights(Color.GREEN, 2000, 3000);
        builder.setTicker(title + " " + contentText);

        builder.setDefaults(defaults);
    }

    /**
     * @param builder
     * @return int 通知id
     * @description 设置intent，包括deleteIntent
     */
    private int bindPendingIntents(NotificationCompat.Builder builder) {
        PendingIntent contentP = null;
        // Each notification gets a new id. Using it as the request code keeps this PendingIntent
        // distinct from earlier ones that would otherwise match and be reused.
        int notifyId = NotificationIdManager.getInstance(this.context2).nextNotifyId();
        //判断action为6，采用广播接收返回的intent
        try {

            if ("6".equals(type)) {
                // Type 6 sends the broadcast that shows the dialog, and only once.
                contentP = PendingIntent.getBroadcast(context2, notifyId, intent, PendingIntent.FLAG_ONE_SHOT);
            } else {
                contentP = PendingIntent.getActivity(context2, notifyId, intent, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If creation threw, contentP stays null and tapping the notification opens nothing.
        builder.setContentIntent(contentP);
        // The delete intent, built from the packet's msgId, fires when the user dismisses the
        // notification.
        PendingIntent delP = createDeletePendingIntent(packet.msgId);
        builder.setDeleteIntent(delP);
        return notifyId;
    }

    /**
     * @param name view的id name属性
     * @return int view-id资源id
     * @description 获取View的资源ID
     */
    private int getViewId(String name) {
        // Returns 0 when the app has no id resource of that name.
        return context2.getResources().getIdentifier(context2.getPackageName() + ":id/" + name, null, null);
    }

    /**
     * @return android.graphics.Bitmap
     * @description 载入默认图片
     */
    private Bitmap loadDefaultBitmap() {
        Bitmap defaultIcon = null;
        try {
            // Any failure, including a missing drawable, leaves the result null.
            defaultIcon = BitmapFactory.decodeResource(context2.getResources(), context2.getResources().getIdentifier(context2.getPackageName() + ":drawable/widgets_image_default", null, null));
        } catch (Exception e) {
        }
        return defaultIcon;
    }

    @Override
    public final void prepare() {
        MPS push = this.packet.mps;
        int type = push.type;
        // The titles array becomes the format arguments, so only the first element is used: ["A",
        // "B"] gives "A". An empty list throws MissingFormatArgumentException out of prepare.
        this.title = String.format("%1$s", push.titles.toArray());
        // Type 0 shows mps.data as body text; every other type shows mps.desc.
        if (type == 0) {
            this.contentText = push.data;
        } else {
            this.contentText = push.desc;
        }

        String icon = push.icon;
        if (!TextUtils.isEmpty(icon)) {
            // "logo.png" is trimmed to "logo" before the drawable lookup, since resource names
            // carry no extension.
            if (icon.contains(".")) {
                icon = icon.substring(0, icon.indexOf("."));
            }
            this.iconResId = context2.getResources().getIdentifier(context2.getPackageName() + ":drawable/" + icon, null, null);
        }

        // Fallback order when the named icon is absent: widgets_image_default on KITKAT and later,
        // then queue_icon_weibo, then the app's own icon.
        if (this.iconResId == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                this.iconResId = this.context2.getResources().getIdentifier(this.context2.getPackageName() + ":drawable/widgets_image_default", null, null);
            }
            if (this.iconResId == 0) {
                this.iconResId = context2.getResources().getIdentifier(context2.getPackageName() + ":drawable/queue_icon_weibo", null, null);
                if (iconResId == 0) {
                    iconResId = context2.getApplicationInfo().icon;
                }
            }
        }

        this.intent = NotificationAction.createContentIntent(this.packet);
        if (this.packet.acts != null && !this.packet.acts.isEmpty()) {
            this.type = ((ACTS) this.packet.acts.get(0)).funName;

        }

        if ("6".equals(this.type)) {
            // The action carries PushConfig's suffix, and the whole packet travels as the
            // "key.packet" extra for the receiver.
            this.intent.setAction("com.sina.showdialog.action." + PushConfig.getInstance(this.context2).getActionSuffix());
            this.intent.putExtra("key.packet", this.packet);
            String mImageUrl = push.data;
            Logger.verbose("NotificationProcess mImageUrl" + mImageUrl);
            Bitmap bitmap = PushUtils.loadIcon(mImageUrl);
            LogWriter.getInstance(this.context2).logUrl(mImageUrl);
            // The image is only checked here. Throwing stops the caller before show, so no
            // notification appears without it.
            if (bitmap == null) {
                throw new IllegalArgumentException("load bitmap fail");
            }
        }
    }

    /**
     * @return void
     * @description 显示推送通知消息
     */
    @Override
    public final void show() {
        // Without a resolvable icon nothing is posted, since a notification needs a small icon.
        if (this.iconResId != 0) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    /**** 创建大视图start ****/
                    int bigLayoutId = context2.getResources().getIdentifier(context2.getPackageName() + ":layout/push_notification_big_view", null, null);
                    // The big view's layout, thumbnail, title, body and placeholder icon are all
                    // looked up by name in the app package.
                    RemoteViews bigView = new RemoteViews(context2.getPackageName(), bigLayoutId);
                    bigView.setImageViewBitmap(getViewId("thumbnail_view"), loadDefaultBitmap());
                    bigView.setTextViewText(getViewId("notification_title"), title);
                    bigView.setTextViewText(getViewId("notification_content"), contentText);
                    bigView.setImageViewResource(getViewId("place_holder"), iconResId);
                    /**** 创建大视图end ****/
                    /** 创建通知消息start ***/
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context2);
                    builder.setSmallIcon(this.iconResId);
                    builder.setWhen(System.currentTimeMillis());

                    Notification build = builder.build();
                    build.icon = iconResId;
                    // High priority is set before the final build so it reaches the posted
                    // notification.
                    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    /** 创建通知消息end ***/

                    int notifyId = bindPendingIntents(builder);
                    applyNotificationDefaults(builder);

                    Notification notification = builder.build();
                    // The custom view replaces both the collapsed content and, through
                    // NotificationHelper, the expanded one.
                    notification.contentView = bigView;
                    NotificationHelper.setBigContentView(notification, bigView);

                    notificationManager.notify(notifyId, notification);
                } else {
                    /** 创建通知消息start ***/
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context2)
                            .setSmallIcon(this.iconResId)
                            .setContentTitle(this.title)
                            .setContentText(this.contentText)
                            .setTicker(this.contentText);
                    applyNotificationDefaults(builder);
                    Bitmap defaultIcon = loadDefaultBitmap();
                    if (defaultIcon != null) builder.setLargeIcon(defaultIcon);
                    try {
                        // Style setup is guarded separately so a failure here still leaves a plain
                        // notification to post.
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        bigTextStyle.bigText(contentText);
                        builder.setStyle(bigTextStyle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int notifyId = bindPendingIntents(builder);
                    notificationManager.notify(notifyId, builder.build());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
