/*
 * Callbacks for a download: progress, the finished content URI, file name.
 */
package com.sina.push.packetprocess;

import android.net.Uri;

interface DownloadListener {
    void onProgress(int progress);

    void onComplete(Uri contentUri);

    void setFileName(String fileName);
}
