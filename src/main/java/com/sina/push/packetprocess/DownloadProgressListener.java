/*
 * Relays download progress into the notification owned by the task's ImageDialogBuilder,
 * re-posting it under the same id so each update replaces the last. setFileName is called first to
 * label the layout, and onProgress moves the bar. onComplete turns the entry into a tap-to-install
 * notification for the saved APK.
 */
package com.sina.push.packetprocess;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

final class DownloadProgressListener implements DownloadListener {
    String fileName;
    final DownloadApkTask task;

    DownloadProgressListener(DownloadApkTask task) {
        this.task = task;
        this.fileName = "";
    }

    @Override
    public final void onProgress(int progress) {
        // Bar max is 100, so progress is read as a percentage: 42 fills 42 of 100 and shows the
        // text "42%".
        this.task.dialogBuilder.notification.contentView.setProgressBar(this.task.dialogBuilder.getResourceId("update_notification_progressbar", "id"), 100, progress, false);
        this.task.dialogBuilder.notification.contentView.setTextViewText(this.task.dialogBuilder.getResourceId("update_notification_progresstext", "id"), progress + "%");
        this.task.dialogBuilder.notificationManager.notify(this.task.dialogBuilder.notificationId, this.task.dialogBuilder.notification);
    }

    @Override
    public final void onComplete(Uri contentUri) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        PendingIntent pendingIntent = PendingIntent.getActivity(this.task.dialogBuilder.context, 0, intent, 0);
        // Auto-cancel removes the entry once the install intent is tapped.
        this.task.dialogBuilder.notification.flags |= Notification.FLAG_AUTO_CANCEL;
        this.task.dialogBuilder.notification.setLatestEventInfo(this.task.dialogBuilder.context, this.fileName, "下载成功，请点击安装！", pendingIntent);
        this.task.dialogBuilder.notificationManager.notify(this.task.dialogBuilder.notificationId, this.task.dialogBuilder.notification);
    }

    @Override
    public final void setFileName(String fileName) {
        this.fileName = fileName;
        // Changes only the layout; the name appears with the next notify.
        this.task.dialogBuilder.notification.contentView.setTextViewText(this.task.dialogBuilder.getResourceId("download_name", "id"), fileName);
    }
}
