/*
 * Opens the system file chooser for two kinds of caller, a WebView file input and a native upload,
 * using one request code for both. Only one request is pending at a time: starting either kind
 * first answers any waiting WebView callback with null. The owning activity must pass the result
 * for that request code to onActivityResult, which delivers the choice to the callback that is set
 * and then clears both.
 */
package com.selrador.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

public class FilePicker {

    public interface UploadFileCallback {
        void onFileSelected(Uri uri);
    }

    private final Activity activity;
    private final int requestCode;

    private ValueCallback<Uri[]> webViewCallback;
    private UploadFileCallback uploadCallback;

    public FilePicker(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public boolean pickFileForWebView(
            ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams) {
        clearCallbacks();
        webViewCallback = filePathCallback;

        try {
            activity.startActivityForResult(fileChooserParams.createIntent(), requestCode);
            return true;
        } catch (Exception e) {
            // Launch failed, for example because no app handles the intent; the WebView callback
            // just stored is answered with null and cleared.
            clearCallbacks();
            return false;
        }
    }

    public void pickFileForUpload(UploadFileCallback callback) {
        clearCallbacks();
        uploadCallback = callback;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activity.startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int resultCode, Intent data) {
        Uri[] selectedFiles = null;
        if (resultCode == Activity.RESULT_OK) {
            selectedFiles = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        }

        Uri selectedFile = selectedFiles == null || selectedFiles.length == 0
                ? null
                : selectedFiles[0];

        // The WebView gets every chosen URI, or null on cancel. The upload callback gets only the
        // first URI and is not called at all when nothing was chosen.
        if (webViewCallback != null) {
            webViewCallback.onReceiveValue(selectedFiles);
        } else if (uploadCallback != null && selectedFile != null) {
            uploadCallback.onFileSelected(selectedFile);
        }

        webViewCallback = null;
        uploadCallback = null;
    }

    private void clearCallbacks() {
        if (webViewCallback != null) {
            webViewCallback.onReceiveValue(null);
        }
        webViewCallback = null;
        uploadCallback = null;
    }
}
