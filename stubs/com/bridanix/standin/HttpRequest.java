/*
 * Stand-in for a camera/DVR/NVR device, for tests and tries on 127.0.0.1 only: one HTTP request
 * as the stand-in server reads it from a connection (request line, path, query map, headers).
 * It keeps the connection's socket and streams, so a handler can answer with a stream that ends
 * by closing, or take the socket over (a later talk socket reads raw bytes after the request).
 */
package com.bridanix.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HttpRequest {

    static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    static final Charset UTF8 = Charset.forName("UTF-8");

    private static final int MAX_LINE = 16 * 1024;
    private static final int MAX_BODY = 1024 * 1024;

    /** The request line as received, e.g. {@code GET /GetMAC.cgi HTTP/1.1}. */
    public final String requestLine;
    public final String method;
    /** The request target as sent, e.g. {@code /GetImage.cgi?Size=cif}. */
    public final String target;
    /** The path part of the target, e.g. {@code /GetImage.cgi}. */
    public final String path;
    /** The raw query (text after the first '?'), "" when there is none. */
    public final String query;
    /** {@code HTTP/1.1}, {@code HTTP/1.0}; "" when the request line had none. */
    public final String version;
    /**
     * Query parameters in order, %XX-decoded. Pairs are split on '&' and also on a further '?',
     * so the app's {@code GetImage.cgi?Size=cif?CH=2} gives Size=cif and CH=2. A repeated name
     * keeps its first value; a name without '=' maps to "".
     */
    public final Map<String, String> params;
    /** Header fields, names lower-cased, values trimmed; a repeated name keeps the last value. */
    public final Map<String, String> headers;
    /** The body when Content-Length announced one of at most 1 MiB, else an empty array. */
    public final byte[] body;

    public final Socket socket;
    /** The connection's input, positioned after this request (and its body). */
    public final InputStream in;
    /** The connection's output (buffered: flush after writing). */
    public final OutputStream out;

    private HttpRequest(String requestLine, String method, String target, String path,
            String query, String version, Map<String, String> params,
            Map<String, String> headers, byte[] body, Socket socket, InputStream in,
            OutputStream out) {
        this.requestLine = requestLine;
        this.method = method;
        this.target = target;
        this.path = path;
        this.query = query;
        this.version = version;
        this.params = Collections.unmodifiableMap(params);
        this.headers = Collections.unmodifiableMap(headers);
        this.body = body;
        this.socket = socket;
        this.in = in;
        this.out = out;
    }

    /** The parameter's value: the exact name first, then any name equal ignoring case; else null. */
    public String param(String name) {
        String v = params.get(name);
        if (v != null) return v;
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return null;
    }

    /** The parameter as an int, or {@code dflt} when it is absent or not a decimal number. */
    public int intParam(String name, int dflt) {
        String v = param(name);
        if (v == null) return dflt;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public String header(String name) {
        return headers.get(name.toLowerCase());
    }

    /** HTTP/1.1 keeps the connection unless "Connection: close"; HTTP/1.0 only on "keep-alive". */
    public boolean wantsKeepAlive() {
        String c = header("connection");
        if ("HTTP/1.1".equals(version)) return c == null || !c.equalsIgnoreCase("close");
        return c != null && c.equalsIgnoreCase("keep-alive");
    }

    @Override
    public String toString() {
        return requestLine;
    }

    /**
     * Reads one request from the connection. Returns null when the peer closed before a request
     * line (blank lines before it are skipped).
     */
    static HttpRequest read(Socket socket, InputStream in, OutputStream out) throws IOException {
        String line;
        do {
            line = readLine(in);
            if (line == null) return null;
        } while (line.isEmpty());

        Map<String, String> headers = new LinkedHashMap<String, String>();
        while (true) {
            String h = readLine(in);
            if (h == null || h.isEmpty()) break;
            int colon = h.indexOf(':');
            if (colon <= 0) continue;
            headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
        }

        String[] parts = line.trim().split(" +");
        String method = parts[0];
        String target = parts.length > 1 ? parts[1] : "/";
        String version = parts.length > 2 ? parts[2] : "";

        // An absolute target (http://host:port/path) is reduced to its path and query.
        String t = target;
        int scheme = t.indexOf("://");
        if (scheme > 0 && scheme < t.indexOf('/') + 1) {
            int slash = t.indexOf('/', scheme + 3);
            t = slash < 0 ? "/" : t.substring(slash);
        }
        int q = t.indexOf('?');
        String path = q < 0 ? t : t.substring(0, q);
        String query = q < 0 ? "" : t.substring(q + 1);

        byte[] body = new byte[0];
        String cl = headers.get("content-length");
        if (cl != null) {
            try {
                int n = Integer.parseInt(cl.trim());
                if (n > 0 && n <= MAX_BODY) body = readFully(in, n);
            } catch (NumberFormatException ignored) {
                // no body read
            }
        }
        return new HttpRequest(line, method, target, decode(path), query, version,
                parseQuery(query), headers, body, socket, in, out);
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("[&?]")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!map.containsKey(k)) map.put(k, v);
        }
        return map;
    }

    /** Decodes %XX sequences (UTF-8); anything malformed is kept as it is. '+' is kept. */
    static String decode(String s) {
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()
                    && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                bytes.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(UTF8);
                bytes.write(b, 0, b.length);
            }
        }
        return new String(bytes.toByteArray(), UTF8);
    }

    private static int hex(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    /** One line up to LF, without the CR/LF; null at end of stream before any byte. */
    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        boolean any = false;
        while ((b = in.read()) != -1) {
            any = true;
            if (b == '\n') break;
            sb.append((char) b);
            if (sb.length() > MAX_LINE) throw new IOException("request line too long");
        }
        if (!any) return null;
        int n = sb.length();
        if (n > 0 && sb.charAt(n - 1) == '\r') sb.setLength(n - 1);
        return sb.toString();
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(buf, off, n - off);
            if (r < 0) throw new IOException("body cut short");
            off += r;
        }
        return buf;
    }
}
