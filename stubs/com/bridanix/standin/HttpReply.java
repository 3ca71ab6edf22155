/*
 * Stand-in for a camera/DVR/NVR device, for tests and tries on 127.0.0.1 only: helpers that write
 * the stand-in's HTTP replies (text, 401 with a Basic challenge, 404, JPEG, and the start of a
 * close-delimited HTTP/1.0 stream). Each helper returns whether the connection may stay open.
 */
package com.bridanix.standin;

import java.io.IOException;
import java.io.OutputStream;

public final class HttpReply {

    private HttpReply() {
    }

    /** A 200 text/plain reply. */
    public static boolean text(HttpRequest r, String body) throws IOException {
        return send(r, 200, "text/plain", body.getBytes(HttpRequest.UTF8));
    }

    public static boolean text(HttpRequest r, int status, String body) throws IOException {
        return send(r, status, "text/plain", body.getBytes(HttpRequest.UTF8));
    }

    /** 401 with {@code WWW-Authenticate: Basic realm="<realm>"}: the app's client retries once with its credentials. */
    public static boolean unauthorized(HttpRequest r, String realm) throws IOException {
        return send(r, 401, "text/plain", "401 Unauthorized".getBytes(HttpRequest.LATIN1),
                "WWW-Authenticate: Basic realm=\"" + realm + "\"");
    }

    public static boolean notFound(HttpRequest r) throws IOException {
        return send(r, 404, "text/plain", "404 Not Found".getBytes(HttpRequest.LATIN1));
    }

    public static boolean jpeg(HttpRequest r, byte[] jpeg) throws IOException {
        return send(r, 200, "image/jpeg", jpeg);
    }

    /**
     * A reply with Content-Length. Keeps the connection when the request asked for it, else says
     * "Connection: close".
     */
    public static boolean send(HttpRequest r, int status, String contentType, byte[] body,
            String... extraHeaders) throws IOException {
        boolean keep = r.wantsKeepAlive();
        String version = "HTTP/1.1".equals(r.version) ? "HTTP/1.1" : "HTTP/1.0";
        StringBuilder h = new StringBuilder();
        h.append(version).append(' ').append(status).append(' ').append(reason(status)).append("\r\n");
        for (String x : extraHeaders) h.append(x).append("\r\n");
        h.append("Content-Type: ").append(contentType).append("\r\n");
        h.append("Content-Length: ").append(body.length).append("\r\n");
        h.append("Cache-Control: no-cache\r\n");
        h.append("Connection: ").append(keep ? "keep-alive" : "close").append("\r\n\r\n");
        OutputStream out = r.out;
        out.write(h.toString().getBytes(HttpRequest.LATIN1));
        if (!"HEAD".equalsIgnoreCase(r.method)) out.write(body);
        out.flush();
        return keep;
    }

    /**
     * Starts a stream: {@code HTTP/1.0 200 OK}, the content type, no Content-Length, no chunking,
     * "Connection: close". The body goes on until the writer stops and the connection is closed.
     * Returns the connection's output; the caller returns false from its handler afterwards.
     */
    public static OutputStream beginStream(HttpRequest r, String contentType) throws IOException {
        String h = "HTTP/1.0 200 OK\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Cache-Control: no-cache\r\n"
                + "Pragma: no-cache\r\n"
                + "Connection: close\r\n\r\n";
        r.out.write(h.getBytes(HttpRequest.LATIN1));
        r.out.flush();
        return r.out;
    }

    static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 500: return "Internal Server Error";
            case 503: return "Service Unavailable";
            default: return "Status";
        }
    }
}
