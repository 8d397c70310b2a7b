/*
 * Base for the ways a push packet is presented; subclasses supply prepare and show, and static
 * helpers turn a packet into Intents. createContentIntent maps the packet's first act to an
 * Intent: open a component, a market page or a web URL, or a blank Intent. It falls back to the
 * app's launch Intent, then adds the packet's message id. createDeletePendingIntent builds a
 * broadcast carrying data under an action suffixed with the app id. The context is static, so the
 * helpers use whatever context the most recently constructed instance set.
 */
package com.sina.push.packetprocess;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.sina.push.response.ACTS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.util.Logger;
import com.sina.push.util.MetaDataUtils;
import com.sina.push.util.PushConfig;

import java.util.Random;

public abstract class NotificationAction {

    /**
     * Every constructor overwrites this static field, so an instance must exist before the static
     * helpers run; until then it is null.
     */
    protected static Context context = null;
    protected PushDataPacket packet;

    public NotificationAction(Context ctx, PushDataPacket packet) {
        context = ctx;
        this.packet = packet;
    }

    public abstract void prepare();

    public abstract void show();

    public static PendingIntent createDeletePendingIntent(String data) {
        Intent i = new Intent();
        // Both the action and the extra key end with the sinapush_appid meta-data value, so each
        // host app gets its own action and key.
        i.setAction("com.sina.notification.delete.action."
                + MetaDataUtils.getMetaDataInt(context, "sinapush_appid"));

        i.putExtra("key.notification.data.from.sina.mps."
                        + MetaDataUtils.getMetaDataInt(context, "sinapush_appid"),
                data);
        // A random request code in 0 to 9999999 keeps PendingIntents distinct. With a fixed code,
        // FLAG_CANCEL_CURRENT would cancel the delete intent of the previous notification, because
        // the action is the same and extras are ignored when matching.
        int r = new Random().nextInt(10000000);

        return PendingIntent.getBroadcast(context, r, i,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }


    /**
     * A null packet still yields the app launch Intent, just without the two extras keyed by the
     * configured app id.
     */
    public static Intent createContentIntent(PushDataPacket packet) {
        Intent intent = buildIntent(packet);
        if (packet != null) {
            intent.putExtra("key.notification.from.sina.mps."
                    + PushConfig.getInstance(context).getAppId(), true);
            intent.putExtra(
                    "key.notification.data.from.sina.mps."
                            + PushConfig.getInstance(context).getAppId(),
                    packet.msgId);
        }
        return intent;
    }

    /**
     * Returns null only when the launch-intent lookup at the end also yields nothing.
     */
    private static Intent buildIntent(PushDataPacket packet) {
        Intent intent = null;
        try {
            ACTS acts = null;
            // Only the first act is used. An empty list leaves acts null, which leads to the
            // launch Intent.
            if (packet.acts.size() > 0) {
                acts = (ACTS) packet.acts.get(0);
            }

            if (acts != null) {
                String fun = acts.funName;

                // Act 2 treats args[0] as the package and args[1] as the class name, and forwards
                // the packet's extras to that component.
                if ("2".equals(fun)) {
                    String pkg = (String) acts.args.get(0);
                    String cls = (String) acts.args.get(1);
                    intent = new Intent();
                    intent.setClassName(pkg, cls);
                    intent.putExtras(packet.extras);

                    return intent;
                } else if ("3".equals(fun)) {
                    String mktUri = (String) acts.args.get(0);
                    // A null or empty market id falls back to the packet's appId, so the details
                    // page is built from that value.
                    if (mktUri == null || mktUri.length() == 0) {
                        mktUri = String.valueOf(packet.appId);
                    }

                    return new Intent("android.intent.action.VIEW",
                            Uri.parse("market://details?id=" + mktUri));
                } else if ("4".equals(fun)) {
                    // Act 4 views args[0] directly as a URI, with no extra flags or category.
                    String webUri = (String) acts.args.get(0);

                    return new Intent("android.intent.action.VIEW",
                            Uri.parse(webUri));
                } else if ("6".equals(fun)) {
                    // Act 6 returns a bare Intent with no target. ConfirmClickListener handles act
                    // 6 by downloading instead of starting this Intent.
                    return new Intent();
                } else if ("5".equals(fun)) {
                    // Act 5 also views a URL, but unlike act 4 it adds the default category and
                    // NEW_TASK.
                    intent = new Intent("android.intent.action.VIEW");
                    String webUri = (String) acts.args.get(0);
                    Logger.warn("url===" + webUri);
                    intent.setData(Uri.parse(webUri));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    return intent;
                } else {
                    // an act this SDK does not know opens the app, as a packet without acts does
                    intent = null;
                }
            } else {
                intent = null;
            }
        } catch (Exception e) {
            // Missing or wrongly typed args throw here. If the throw comes before intent is
            // assigned, intent stays null and the launch fallback below applies.
            e.printStackTrace();
        }

        if (intent == null) {
            try {
                PackageManager pm = context.getPackageManager();
                PushConfig config = PushConfig.getInstance(context);
                // Fills in the config's package name from the context the first time, then reuses
                // it on later calls.
                if (config.clientInfo.packageName == null) {
                    config.clientInfo.packageName = config.context.getPackageName();
                }
                // getLaunchIntentForPackage returns null for a package without a launcher
                // activity. Errors are swallowed too, so the result can still be null.
                intent = pm.getLaunchIntentForPackage(config.clientInfo.packageName);
            } catch (Exception e) {

            }
        }
        return intent;
    }

}
