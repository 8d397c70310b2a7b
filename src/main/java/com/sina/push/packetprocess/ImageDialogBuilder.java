/*
 * Builds an alert dialog that shows an image loaded from the packet's data URL, with buttons
 * chosen from the base type. It also provides a helper that posts an ongoing download-progress
 * notification built from the app's own layout resources. createDialog loads the bitmap, scales it
 * to fit a box sized relative to the screen, and sets it as the dialog view. Any failure returns
 * null.
 */
package com.sina.push.packetprocess;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.sina.push.response.PushDataPacket;
import com.sina.push.util.Logger;
import com.sina.push.util.LogWriter;
import com.sina.push.util.PushUtils;

public final class ImageDialogBuilder extends BaseDialogBuilder {

    private String imageUrl;
    private ImageView imageView;
    private Bitmap image;
    protected AlertDialog.Builder builder;
    Notification notification;
    NotificationManager notificationManager;

    public ImageDialogBuilder(Context context, PushDataPacket packet) {
        super(context, packet);
        builder = new AlertDialog.Builder(context);
        imageUrl = packet.mps.data;
        Logger.verbose("ImageDialogBuilder mImageUrl" + imageUrl);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The notification id is a platform drawable constant, so each notify call with it replaces
     * the same notification.
     */
    int notificationId = android.R.drawable.ic_menu_camera;

    /**
     * Looks up a resource by name and type in the app's own package; returns 0 when none is found.
     */
    final int getResourceId(String name, String defType) {
        return context.getResources()
                .getIdentifier(name, defType,
                        context.getPackageName());
    }

    // Shows an ongoing download progress notification built from the app's layout resources.
    static void showDownloadNotification(ImageDialogBuilder dialogBuilder) {
        int layoutId = dialogBuilder.getResourceId("app_download_notification", "layout");
        // Without the layout no notification can be built, so the call fails with
        // IllegalArgumentException instead of posting.
        if (layoutId == 0) {
            throw new IllegalArgumentException("no res id");
        }
        dialogBuilder.notification = new Notification();
        dialogBuilder.notification.icon = android.R.drawable.stat_sys_download;
        // The content intent wraps an empty Intent, so tapping the notification starts nothing
        // specific.
        dialogBuilder.notification.contentIntent = PendingIntent.getActivity(dialogBuilder.context, 0, new Intent(), 0);
        dialogBuilder.notification.tickerText = "正在下载";
        // The ongoing and no-clear flags keep the notification from being swiped away or cleared
        // while it is shown.
        dialogBuilder.notification.flags |= Notification.FLAG_ONGOING_EVENT;
        dialogBuilder.notification.flags |= Notification.FLAG_NO_CLEAR;
        RemoteViews views = new RemoteViews(dialogBuilder.context.getPackageName(), layoutId);
        views.setImageViewResource(dialogBuilder.getResourceId("download_icon", "id"),
                android.R.drawable.stat_sys_download);
        views.setProgressBar(dialogBuilder.getResourceId("update_notification_progressbar", "id"), 100, 0, false);
        views.setTextViewText(dialogBuilder.getResourceId("update_notification_progresstext", "id"), "0%");
        dialogBuilder.notification.contentView = views;
        dialogBuilder.notificationManager.notify(dialogBuilder.notificationId, dialogBuilder.notification);
    }

    /**
     * BuildDialogTask calls this on the main looper. It returns null when the image cannot be
     * loaded, when the scaled bitmap is null, or when any exception is caught.
     */
    public final AlertDialog createDialog() {
        AlertDialog dialog = null;
        try {
            // A null bitmap from loadIcon ends the build with no dialog, and the URL is then not
            // logged.
            image = PushUtils.loadIcon(imageUrl);
            if (image == null) {
                return null;
            }
            LogWriter.getInstance(context).logUrl(imageUrl);

            // 如果有确定才有取消按钮
            if (2 == type) {

                // Type 2 gets a positive button that runs the packet's action plus a close button,
                // and setCancelable(false) forces the user to pick a button. Otherwise there is a
                // single button that does nothing beyond dismissing the dialog.
                builder.setTitle(title).setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(buttonText, new ConfirmClickListener(this))
                        .setNegativeButton("关闭", new CancelClickListener(this));

            } else {
                builder.setTitle(title).setMessage(message)
                        .setNegativeButton(buttonText, new NoOpClickListener(this));
            }

            // After init, iconResId is 0 only if the app icon itself is 0.
            if (iconResId != 0)
                builder.setIcon(iconResId);


            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            Bitmap bm = image;
            int bmWidth = bm.getWidth();
            int bmHeight = bm.getHeight();

            // 根据分辨率等比例调整图片
            double heightRatio = 350 * (context.getResources().getDisplayMetrics().heightPixels / 800.0) / bmHeight;
            // Each ratio says how far the image may grow to fit a 350-pixel box scaled from an
            // 800x480 reference screen. On a 1600x960 screen, a 1000x500 image gives heightRatio
            // 700/500 = 1.4 and widthRatio 700/1000 = 0.7.
            double widthRatio = 350 * (context.getResources().getDisplayMetrics().widthPixels / 480.0) / bmWidth;

            float ratio;
            // The image is never enlarged. If both ratios are at least 1, the scale stays 1;
            // otherwise the smaller ratio below 1 wins. In the example the ratio is 0.7, so the
            // bitmap becomes 700x350.
            if (heightRatio >= 1 && widthRatio >= 1) {
                ratio = 1;
            } else if (heightRatio >= 1 && widthRatio < 1) {
                ratio = (float) widthRatio;
            } else if (heightRatio < 1 && widthRatio >= 1) {
                ratio = (float) heightRatio;
            } else if (heightRatio < 1 && widthRatio < 1) {
                ratio = heightRatio > widthRatio ? (float) widthRatio : (float) heightRatio;
            } else {
                // This branch is reached only when a ratio is NaN. A zero scale then makes
                // createBitmap throw, and the catch turns that into a null dialog.
                ratio = 0;
            }

            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio);

            // Passing the full width and height keeps the whole image, and filtering smooths the
            // downscale.
            bm = Bitmap.createBitmap(bm, 0, 0, bmWidth, bmHeight, matrix, true);
            Logger.verbose("bmWidth bmHeight ratio heightRatio widthRatio :" + bmWidth + " "
                    + bmHeight + " " + ratio + " " + heightRatio + " " + widthRatio + "   " + bm);
            if (bm == null) {
                return null;
            }

            imageView.setImageBitmap(bm);
            // setView places the scaled image in the dialog body, under the title and message.
            builder.setView(imageView);

            dialog = builder.create();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dialog;
    }

}
