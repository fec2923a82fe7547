/*
 * Sends one content Uri's bytes to an HTTP endpoint as a single-part multipart/form-data POST on a
 * background thread, then reads the stored id from the JSON reply. upload queues work on a
 * single-thread executor, so uploads run one after another. send builds the part header from
 * fileName and the resolver's MIME type, streams the file between boundary lines, and checks the
 * status before reading the body. Success and failure both reach the callback from that thread;
 * after shutdown, upload can no longer queue work.
 */
package com.selrador.upload;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads one picked file at a time on a background thread, as multipart/form-data with one part
 * named UploadConfig.FILE_FIELD_NAME, and reports the server's "fileId" or an error message.
 */
public class ApiFileUploader {

    private final ContentResolver contentResolver;
    private final String uploadUrl;
    /**
     * With one thread, a second upload waits for the first to finish, so callbacks arrive in the
     * order the uploads were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public ApiFileUploader(Context context) {
        this(context, UploadConfig.UPLOAD_URL);
    }

    /**
     * Package-private so tests can point the uploader at a local server instead of
     * UploadConfig.UPLOAD_URL.
     */
    ApiFileUploader(Context context, String uploadUrl) {
        this.contentResolver = context.getContentResolver();
        this.uploadUrl = uploadUrl;
    }

    /**
     * The callback runs on the upload thread. A non-2xx answer gives its HTTP status as the
     * message; any failure before that gives the exception's message.
     */
    public void upload(Uri uri, UploadResultCallback callback) {
        executor.execute(() -> {
            String fileId;
            try {
                // Every exception from send, including a reply that fails JSON parsing, becomes
                // onError; onSuccess sits outside the try, so an exception thrown by the callback
                // is not reported through onError.
                fileId = send(uri);
            } catch (Exception e) {
                // Some exceptions carry a null message; toString then gives at least the class
                // name.
                callback.onError(e.getMessage() != null ? e.getMessage() : e.toString());
                return;
            }
            callback.onSuccess(fileId);
        });
    }

    /**
     * shutdownNow interrupts a running upload and drops queued ones, whose callbacks then never
     * run.
     */
    public void shutdown() {
        executor.shutdownNow();
    }

    private String send(Uri uri) throws Exception {
        // A malformed uploadUrl fails here, before the file is opened; an empty string gives a
        // message starting "no protocol".
        URL url = new URL(uploadUrl);
        String type = contentResolver.getType(uri);
        String boundary = "MPAWVA-" + UUID.randomUUID();
        // Double quotes in the display name become %22 so the filename stays one quoted value, for
        // example a"b.txt is sent as a%22b.txt.
        String head = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + UploadConfig.FILE_FIELD_NAME
                + "\"; filename=\"" + fileName(uri).replace("\"", "%22") + "\"\r\n"
                + "Content-Type: " + (type != null ? type : "application/octet-stream") + "\r\n\r\n";

        // The file is opened before the connection, so an unreadable Uri is reported without any
        // network request.
        try (InputStream input = contentResolver.openInputStream(uri)) {
            if (input == null) {
                throw new FileNotFoundException("Cannot read " + uri);
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Chunk length 0 picks the default chunk size, so the body streams without a known
                // length and without buffering the whole file.
                connection.setChunkedStreamingMode(0);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(head.getBytes(StandardCharsets.UTF_8));
                    copy(input, output);
                    // The CRLF before the closing delimiter belongs to the delimiter, so the
                    // server's part holds exactly the file's bytes.
                    output.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // For example, a 400 reply gives "Upload failed: HTTP 400" and the body is never
                // read.
                if (status < 200 || status > 299) {
                    throw new IOException("Upload failed: HTTP " + status);
                }
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                try (InputStream body = connection.getInputStream()) {
                    copy(body, response);
                }
                return new JSONObject(response.toString("UTF-8")).getString("fileId");
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * OpenableColumns.DISPLAY_NAME where the provider has it, else the Uri's last segment.
     */
    private String fileName(Uri uri) {
        try (Cursor cursor = contentResolver.query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        String lastSegment = uri.getLastPathSegment();
        return lastSegment != null ? lastSegment : "file";
    }

    /**
     * Copies until end of stream in 8192-byte steps; the caller owns and closes both streams.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }
}
