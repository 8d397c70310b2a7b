/*
 * Sets a notification's expanded layout by writing its bigContentView field through reflection,
 * and reports whether the assignment took place.
 */
package com.sina.push.util;

import android.app.Notification;
import android.os.Build;
import android.widget.RemoteViews;

import java.lang.reflect.Field;

public class NotificationHelper {
    private static final String TAG = NotificationHelper.class.getSimpleName();

    public static final boolean setBigContentView(Notification notification, RemoteViews bigContentView){
        // Below API 16 (JELLY_BEAN) it returns false without touching the object.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            Logger.error("bigContentView is not allowed to be set in current SDK");
            return false;
        }

        try {
            // getDeclaredField looks only in the runtime class itself, not its superclasses, so an
            // instance of a Notification subclass throws NoSuchFieldException and yields false.
            Field f = notification.getClass().getDeclaredField("bigContentView");
            f.setAccessible(true);

            // The field is written only when its type name ends in RemoteViews; otherwise false
            // comes back and the notification is unchanged.
            if(f.getType().toString().endsWith("RemoteViews")) {
                f.set(notification, bigContentView);
                return true;
            } else {
                return false;
            }

        } catch (NoSuchFieldException e) {
            // Each reflection failure is logged with its stack and ends at the false below.
            Logger.errorWithStack("Catch NoSuchFieldException when setBigContentView", e);
        } catch (IllegalArgumentException e) {
            Logger.errorWithStack("Catch IllegalArgumentException when setBigContentView", e);
        } catch (IllegalAccessException e) {
            Logger.errorWithStack("Catch IllegalAccessException when setBigContentView", e);
        } catch (Exception e) {
            Logger.errorWithStack("Catch Exception when setBigContentView", e);
        }

        return false;
    }
}
