/*
 * Stand-in for a camera/DVR/NVR device, for tests and tries on 127.0.0.1 only: draws the JPEG
 * pictures the stand-in serves (javax.imageio / java.awt, headless) and writes the MJPEG stream.
 * A picture is a solid background colour chosen by the channel, a bar that moves with the frame
 * count, and the text "<name>", "CH <n>", "#<frame>". Each JPEG is padded with a JPEG comment
 * segment to at least minBytes, because the app's MotionJpegVideoPlayer drops frames of 10000
 * bytes or fewer.
 */
package com.bridanix.standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public final class Frames {

    /** The multipart boundary of the MJPEG streams. */
    public static final String BOUNDARY = "standinframe";

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private static final Color[] PALETTE = {
        new Color(0x1f, 0x4e, 0x9c), // blue
        new Color(0xb0, 0x2a, 0x2a), // red
        new Color(0x2a, 0x8a, 0x3a), // green
        new Color(0x8a, 0x5a, 0x10), // brown
        new Color(0x6a, 0x2a, 0x8a), // purple
        new Color(0x10, 0x7a, 0x7a), // teal
        new Color(0x9a, 0x3a, 0x6a), // plum
        new Color(0x4a, 0x4a, 0x4a), // grey
        new Color(0x20, 0x30, 0x70),
        new Color(0x70, 0x20, 0x30),
        new Color(0x30, 0x60, 0x20),
        new Color(0x60, 0x50, 0x20),
        new Color(0x40, 0x20, 0x60),
        new Color(0x20, 0x60, 0x60),
        new Color(0x60, 0x20, 0x50),
        new Color(0x30, 0x30, 0x30),
    };

    private Frames() {
    }

    /** The background colour of a channel (0-based), as RGB. */
    public static int channelColor(int channel) {
        return PALETTE[Math.abs(channel) % PALETTE.length].getRGB() & 0xFFFFFF;
    }

    /** Width and height for a Size value: qcif, cif, qvga, vga, d1, or WxH; else the default. */
    public static int[] size(String sizeParam, int defaultWidth, int defaultHeight) {
        if (sizeParam != null) {
            String s = sizeParam.trim().toLowerCase();
            if (s.equals("qcif")) return new int[] {176, 144};
            if (s.equals("cif")) return new int[] {352, 288};
            if (s.equals("qvga")) return new int[] {320, 240};
            if (s.equals("vga")) return new int[] {640, 480};
            if (s.equals("d1")) return new int[] {704, 480};
            int x = s.indexOf('x');
            if (x > 0) {
                try {
                    int w = Integer.parseInt(s.substring(0, x));
                    int h = Integer.parseInt(s.substring(x + 1));
                    if (w >= 16 && h >= 16 && w <= 1920 && h <= 1088) return new int[] {w, h};
                } catch (NumberFormatException ignored) {
                    // default below
                }
            }
        }
        return new int[] {defaultWidth, defaultHeight};
    }

    /** Draws one picture and encodes it as a JPEG of at least {@code minBytes} bytes. */
    public static byte[] jpeg(String name, int channel, long frame, int width, int height,
            int minBytes) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            Color bg = PALETTE[Math.abs(channel) % PALETTE.length];
            g.setColor(bg);
            g.fillRect(0, 0, width, height);
            int barW = Math.max(4, width / 10);
            int barH = Math.max(4, height / 10);
            int x = (int) ((frame * Math.max(1, width / 25)) % Math.max(1, width - barW));
            g.setColor(bg.brighter().brighter());
            g.fillRect(x, height - barH - 2, barW, barH);
            try {
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                int fs = Math.max(9, height / 9);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, fs));
                g.setColor(Color.WHITE);
                int y = fs + 4;
                g.drawString(name == null ? "" : name, 6, y);
                g.drawString("CH " + (channel + 1), 6, y + fs + 4);
                g.drawString("#" + frame, 6, y + 2 * (fs + 4));
            } catch (Throwable noFonts) {
                // a JVM without fonts still gets the coloured picture
            }
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(img, "jpg", bytes)) throw new IllegalStateException("no JPEG writer");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return pad(bytes.toByteArray(), minBytes);
    }

    /**
     * Grows a JPEG to at least minBytes with COM (0xFFFE) segments placed after the JFIF APP0
     * segment (or right after SOI). Their text holds no CR, LF or "--".
     */
    static byte[] pad(byte[] jpeg, int minBytes) {
        if (jpeg.length >= minBytes || jpeg.length < 4) return jpeg;
        int at = 2;
        if ((jpeg[2] & 0xFF) == 0xFF && (jpeg[3] & 0xFF) == 0xE0 && jpeg.length > 6) {
            at = 4 + (((jpeg[4] & 0xFF) << 8) | (jpeg[5] & 0xFF));
            if (at > jpeg.length) at = 2;
        }
        byte[] text = "standin padding ".getBytes(HttpRequest.LATIN1);
        ByteArrayOutputStream o = new ByteArrayOutputStream(minBytes + 8);
        o.write(jpeg, 0, at);
        int need = minBytes - jpeg.length;
        while (need > 0) {
            int payload = Math.max(1, Math.min(65533, need - 4));
            int len = payload + 2;
            o.write(0xFF);
            o.write(0xFE);
            o.write((len >> 8) & 0xFF);
            o.write(len & 0xFF);
            for (int i = 0; i < payload; i++) o.write(text[i % text.length]);
            need -= payload + 4;
        }
        o.write(jpeg, at, jpeg.length - at);
        return o.toByteArray();
    }

    /** Makes the next picture of a stream. */
    public interface Source {
        byte[] next();
    }

    /**
     * Writes an MJPEG stream the way the app's MJStreamController/StreamSplit read it:
     * HTTP/1.0 200, no Content-Length, and a body that starts with the header block
     * {@code Content-Type: multipart/x-mixed-replace;boundary=B} + blank line (the app takes its
     * boundary from there), then parts {@code --B CRLF Content-Type: image/jpeg CRLF
     * Content-Length: n CRLF CRLF <jpeg> CRLF}, one every intervalMillis, until the client or
     * stop() closes the connection. Always returns false (the connection ends).
     */
    public static boolean mjpeg(HttpRequest r, Source source, int intervalMillis) throws IOException {
        String type = "multipart/x-mixed-replace;boundary=" + BOUNDARY;
        OutputStream out = HttpReply.beginStream(r, type);
        out.write(("Content-Type: " + type + "\r\n\r\n").getBytes(HttpRequest.LATIN1));
        out.flush();
        while (!r.socket.isClosed()) {
            byte[] jpeg = source.next();
            out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: "
                    + jpeg.length + "\r\n\r\n").getBytes(HttpRequest.LATIN1));
            out.write(jpeg);
            out.write("\r\n".getBytes(HttpRequest.LATIN1));
            out.flush();
            try {
                Thread.sleep(Math.max(1, intervalMillis));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return false;
    }
}
