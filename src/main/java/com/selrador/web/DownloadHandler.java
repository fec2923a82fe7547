/*
 * Hands a WebView download to the system DownloadManager. The file is saved under a guessed name
 * in the public Downloads folder, and a notification is shown while it runs and after it
 * completes. Metered and roaming networks are both allowed.
 */
package com.selrador.web;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

public class DownloadHandler {

    private final Context context;

    public DownloadHandler(Context context) {
        // Keeps the application context, which lives as long as the process, rather than the
        // context that was passed in.
        this.context = context.getApplicationContext();
    }

    public void download(String url, String contentDisposition, String mimeType) {
        DownloadManager.Request request;
        try {
            request = new DownloadManager.Request(Uri.parse(url));
        } catch (IllegalArgumentException e) {
            // DownloadManager takes only http and https; a blob or data link is dropped.
            return;
        }
        request.setMimeType(mimeType);
        request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, contentDisposition, mimeType)
        );
        request.allowScanningByMediaScanner();
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // With no service the download is silently skipped; the caller gets no signal either way.
        if (downloadManager != null) {
            downloadManager.enqueue(request);
        }
    }
}
