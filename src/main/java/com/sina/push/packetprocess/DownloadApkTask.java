/*
 * Downloads a file named by a push action into the Download folder of external storage and reports
 * progress through the notification of the owning ImageDialogBuilder. The run shows the download
 * notification first. It then streams the body in 1024-byte chunks while a
 * DownloadProgressListener updates that notification, and on completion turns it into a
 * tap-to-install entry. The action's first argument is the URL and its second the file name. Every
 * failure, including a non-200 response, ends in a toast and the notification being cancelled.
 */
package com.sina.push.packetprocess;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.sina.push.packet.state.HttpUtil;
import com.sina.push.response.ACTS;
import com.sina.push.util.LogWriter;
import com.sina.push.util.Logger;
import com.sina.push.util.PushUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

final class DownloadApkTask implements Runnable {
    private final ACTS act;
    final ImageDialogBuilder dialogBuilder;

    DownloadApkTask(ImageDialogBuilder dialogBuilder, ACTS act) {
        this.dialogBuilder = dialogBuilder;
        this.act = act;
    }

    @Override
    public final void run() {
        DownloadProgressListener listener=null;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        HttpURLConnection conn = null;
        try {
            if (PushUtils.isExternalStorageMounted()) {
                ImageDialogBuilder.showDownloadNotification(this.dialogBuilder);
                //把文件保存到SD卡中的Download文件夹
                listener = new DownloadProgressListener(this);
                try {
                    // Both arguments are cast to String; a short or wrongly typed argument list
                    // throws and lands in the outer catch.
                    String url = (String) this.act.args.get(0);
                    String fileName = (String) this.act.args.get(1);
                    listener.setFileName(fileName);
                    conn = HttpUtil.openConnection(url, false, null, 10000, 180000);
                    if (conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
                        String length = conn.getHeaderField("Content-Length");
                        // A missing Content-Length gives size 0, which keeps every percentage at 0
                        // and so leaves progress unreported until completion.
                        long fileSize = length != null ? Long.parseLong(length) : 0;//文件总长度, 0 when not sent
                        Logger.debug("download filesize:" + fileSize);
                        File downloadFile = null;
                        File fileDir = new File(Environment.getExternalStorageDirectory().toString()+ "/Download");
                        //判断下载文件夹存不存在，不存在就新建一个
                        if (!fileDir.exists()){
                            fileDir.mkdirs();
                        }
                        downloadFile = new File(fileDir, fileName);
                        // The canonical-path prefix test rejects names that resolve outside the
                        // folder, such as "../x.apk", before any file is opened.
                        String dirPath = fileDir.getCanonicalPath() + File.separator;
                        if (!downloadFile.getCanonicalPath().startsWith(dirPath)) {
                            throw new IllegalArgumentException("invalid file name: " + fileName);
                        }
                        inputStream = conn.getInputStream();
                        fileOutputStream = new FileOutputStream(downloadFile);
                        byte[] buffer= new byte[1024];
                        int offset = 0;
                        int writePercent = 0;
                        int downloaded = 0;
                        while ( (offset=inputStream.read(buffer, 0, 1024))!=-1 ) {
                            fileOutputStream.write(buffer, 0, offset);
                            fileOutputStream.flush();
                            // The percentage below multiplies as long (100L), so byte counts past
                            // about 21 MB can't overflow int before the division.
                            downloaded += offset;
                            //这里是刷新percent
                            int per = fileSize > 0 ? (int) (downloaded*100L/fileSize) : 0;
                            //计算当下载的比例大于之前的比例5%时才更新进度条
                            if((per-writePercent)>5||(per>95)) {
                                // Updates fire only on a jump of more than 5 points or above 95.
                                // With a 102400-byte file each 1024-byte chunk adds 1 point, so
                                // reports come at 6, 12, 18 … 90, then on every chunk from 96 to
                                // 100.
                                writePercent=per;
                                listener.onProgress(per);
                            }
                        }
                        // Reached only after the stream ends, so the install entry points at a
                        // complete file.
                        listener.onComplete(Uri.fromFile(downloadFile));
                    } else {
                        // a refused download fails as any other: message, progress notification cancelled
                        throw new IOException("download refused: " + conn.getResponseCode());
                    }
                } finally {
                    // Streams and connection are released on success and failure alike, before the
                    // outer catch reports an error.
                    if (inputStream != null) inputStream.close();
                    if (fileOutputStream != null)
                        fileOutputStream.close();
                    if (conn != null) conn.disconnect();
                }
                // The URL is logged only after a download that threw nothing.
                LogWriter.getInstance(this.dialogBuilder.context).logUrl((String)act.args.get(0));
            } else {
                Logger.verbose("isSDCardExist false");
                // Without external storage nothing is downloaded and the progress notification is
                // never shown.
                toast("SD卡不存在，无法下载");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.verbose("download apk  fail");
            toast("下载失败");
            // Clears the progress notification shown at the start so no stuck bar remains.
            this.dialogBuilder.notificationManager.cancel(this.dialogBuilder.notificationId);
        }
    }

    // Toasts go to the main looper: a looper of this pool thread's own would hold it for good.
    private void toast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(dialogBuilder.context, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
