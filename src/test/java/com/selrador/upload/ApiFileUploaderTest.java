/*
 * Runs ApiFileUploader against local HTTP servers and checks what its callback reports. upload
 * wraps one call in a CompletableFuture, waits up to ten seconds for it, then shuts the uploader
 * down whether or not it answered. The tests compare the reported string with what the server
 * stored or refused.
 */
package com.selrador.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import com.selrador.stubs.UploadServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ApiFileUploaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** "ok:<fileId>" or "error:<message>", as the uploader reported it. */
    private String upload(String url, File file) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A new uploader for each call, pointed at the test server through the package-private
        // constructor.
        ApiFileUploader uploader = new ApiFileUploader(context, url);
        CompletableFuture<String> result = new CompletableFuture<>();
        uploader.upload(Uri.fromFile(file), new UploadResultCallback() {
            @Override
            public void onSuccess(String fileId) {
                result.complete("ok:" + fileId);
            }

            @Override
            public void onError(String message) {
                result.complete("error:" + message);
            }
        });
        try {
            // The callback runs on the uploader's thread; the future hands the result to the test
            // thread, and if the callback never runs, the call fails with a timeout after ten
            // seconds.
            return result.get(10, TimeUnit.SECONDS);
        } finally {
            uploader.shutdown();
        }
    }

    @Test
    public void sendsTheFileAsFieldFileAndReportsTheStoredId() throws Exception {
        // The content holds CRLF, a line starting with "--" and a non-ASCII character, so any
        // change to the multipart body shows up in the byte comparison.
        byte[] bytes = "line one\r\n--not a boundary\r\n\u00ff".getBytes("UTF-8");
        File file = folder.newFile("notes.txt");
        Files.write(file.toPath(), bytes);
        // Port 0 lets the system pick a free port.
        UploadServer server = new UploadServer(0, folder.newFolder("stored").toPath());
        try {
            String result = upload(server.url(), file);
            assertEquals("ok:", result.substring(0, 3));
            // The returned id names the stored file in the server's folder, and its bytes must
            // match the original exactly.
            assertArrayEquals(bytes, Files.readAllBytes(server.folder().resolve(result.substring(3))));
        } finally {
            server.stop();
        }
    }

    @Test
    public void failuresReachOnError() throws Exception {
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            // Every request gets status 400, and -1 sends no response body.
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        });
        refusing.start();
        String url = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/upload";
        try {
            assertEquals("error:Upload failed: HTTP 400", upload(url, folder.newFile("a.txt")));
            // A file that can't be read is reported before anything is sent.
            File missing = new File(folder.getRoot(), "missing.txt");
            // The expected text is the message of the JVM's FileNotFoundException, so the wording
            // depends on the platform.
            assertEquals("error:" + missing.getPath() + " (No such file or directory)", upload(url, missing));
        } finally {
            refusing.stop(0);
        }
    }
}
