package com.sina.push.packetprocess;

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
        this.task.dialogBuilder.notification.contentView.setProgressBar(this.task.dialogBuilder.getResourceId("update_notification_progressbar", "id"), 100, progress, false);
        this.task.dialogBuilder.notification.contentView.setTextViewText(this.task.dialogBuilder.getResourceId("update_notification_progresstext", "id"), new StringBuilder(String.valueOf(progress)).append("%").toString());
        this.task.dialogBuilder.notificationManager.notify(this.task.dialogBuilder.notificationId, this.task.dialogBuilder.notification);
    }

    @Override
    public final void onComplete(Uri contentUri) {
        Intent intent = new Intent();
        intent.addFlags(268435456);
        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        PendingIntent pendingIntent = PendingIntent.getActivity(this.task.dialogBuilder.context, 0, intent, 0);
        ImageDialogBuilder builder = this.task.dialogBuilder;
        builder.notification.flags |= 16;
        this.task.dialogBuilder.notification.setLatestEventInfo(this.task.dialogBuilder.context, this.fileName, "下载成功，请点击安装！", pendingIntent);
        this.task.dialogBuilder.notificationManager.notify(this.task.dialogBuilder.notificationId, this.task.dialogBuilder.notification);
    }

    @Override
    public final void setFileName(String fileName) {
        this.fileName = fileName;
        this.task.dialogBuilder.notification.contentView.setTextViewText(this.task.dialogBuilder.getResourceId("download_name", "id"), fileName);
    }
}
