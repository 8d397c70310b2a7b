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
        this.task.receiver.notification.contentView.setProgressBar(this.task.receiver.getResourceId("update_notification_progressbar", "id"), 100, progress, false);
        this.task.receiver.notification.contentView.setTextViewText(this.task.receiver.getResourceId("update_notification_progresstext", "id"), new StringBuilder(String.valueOf(progress)).append("%").toString());
        this.task.receiver.notificationManager.notify(this.task.receiver.defaultIcon, this.task.receiver.notification);
    }

    @Override
    public final void onComplete(Uri contentUri) {
        Intent intent = new Intent();
        intent.addFlags(268435456);
        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        PendingIntent pendingIntent = PendingIntent.getActivity(this.task.receiver.context, 0, intent, 0);
        ImageDialogBuilder builder = this.task.receiver;
        builder.notification.flags |= 16;
        this.task.receiver.notification.setLatestEventInfo(this.task.receiver.context, this.fileName, "下载成功，请点击安装！", pendingIntent);
        this.task.receiver.notificationManager.notify(this.task.receiver.defaultIcon, this.task.receiver.notification);
    }

    @Override
    public final void setFileName(String fileName) {
        this.fileName = fileName;
        this.task.receiver.notification.contentView.setTextViewText(this.task.receiver.getResourceId("download_name", "id"), fileName);
    }
}
