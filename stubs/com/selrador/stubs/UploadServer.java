/*
 * Stand-in for the site's upload API, which can't be had here; it is not that server. Written from
 * what ApiFileUploader sends: an HTTP server on 127.0.0.1 that takes a multipart/form-data POST,
 * stores the part named "file" under a new id in a folder and answers 200 {"fileId":"<id>"}, or
 * 400 with a message when there is no such part.
 * Start: java stubs/com/selrador/stubs/UploadServer.java PORT [FOLDER]  (PORT 0: any free port)
 */
package com.selrador.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves from the constructor on, on every path under the root context even though url() names
 * /upload, until stop() is called. handle reads the whole body first. For a POST whose
 * Content-Type has a boundary, it passes the body to filePart, which walks the delimiters and
 * returns the first part whose headers carry name="file". Any other request, a GET included, gets
 * the 400 answer.
 */
public final class UploadServer {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FILE_PART = Pattern.compile("(?i)content-disposition:[^\r\n]*[;\\s]name=\"file\"");

    private final HttpServer server;
    private final Path folder;

    public UploadServer(int port, Path folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Path folder = args.length > 1 ? Files.createDirectories(Paths.get(args[1])) : Files.createTempDirectory("uploads");
        UploadServer server = new UploadServer(Integer.parseInt(args[0]), folder);
        System.out.println("Upload server at " + server.url() + ", files in " + folder);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    public Path folder() {
        return folder;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        byte[] file = null;
        try (InputStream body = exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            body.transferTo(bytes);
            if ("POST".equals(exchange.getRequestMethod()) && boundary.find()) {
                file = filePart(bytes.toByteArray(), boundary.group(1));
            }
        }
        if (file == null) {
            respond(exchange, 400, "{\"message\":\"No multipart/form-data part named file\"}");
            return;
        }
        String id = UUID.randomUUID().toString();
        Files.write(folder.resolve(id), file);
        respond(exchange, 200, "{\"fileId\":\"" + id + "\"}");
    }

    /** The content of the part named "file", or null. ISO-8859-1 keeps every byte as one char. */
    private static byte[] filePart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0 && !text.startsWith("--", start + delimiter.length())) {
            int headersStart = start + delimiter.length() + 2;
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            if (headersEnd < next && FILE_PART.matcher(text.substring(headersStart, headersEnd)).find()) {
                return text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            start = next + 2;
        }
        return null;
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
