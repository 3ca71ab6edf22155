/*
 * Stand-in for a camera/DVR/NVR device, for tests and tries on 127.0.0.1 only: the live streams of
 * GetStream.cgi and the DVR's SetCHEnable.cgi, as the app's HuntStreamManager/HuntStreamParser
 * read them. Streams are HTTP/1.0 without Content-Length and end when the client or stop() closes
 * the connection. The H.264 is encoded by jcodec's H264Encoder (baseline, I and P frames, SPS and
 * PPS before each IDR, 4-byte start codes) from the pictures Frames draws.
 * - IP camera, GetStream.cgi?Video=n: per picture a 20-byte header ("3297", type 1 I or 2 P,
 *   length at bytes 12-15 as (len << 1) | 1) and the picture's NALs. Stream n is drawn as channel
 *   n: stream 0 at 640x480, stream 1 at 320x240 (GetMultimedia's CH=0 and CH=1).
 * - IP camera, GetStream.cgi?Audio=0: type 5 frames of 800 mu-law bytes of Audio's tone every 100 ms.
 * - DVR, GetStream.cgi?Video=ch: a 10-byte session id, then per picture of each enabled channel a
 *   record: 20-byte header (03 02 09 07, type 0x13), 15-byte sub-header V2, 28-byte image header
 *   V1 (time, length, channel, H.264 and key flag), the NALs. Channel ch is enabled first; then
 *   SetCHEnable.cgi?session=&CH_ENABLE= decides, and its nDISP picks 704x480 (0) or 352x240 (1).
 *   The image header's time is now, or the recording's time once Playback plays the session.
 *   After AUDIO_ENABLE=1 each enabled channel also gets a record of 1600 mu-law bytes (frame type 2)
 *   of the tone per picture. SendChatting.cgi?session= of an open stream is the DVR's talk socket.
 */
package com.bridanix.standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

final class Streams {

    private static final byte[] IPCAM_MAGIC = {'3', '2', '9', '7'};
    private static final byte[] DVR_MAGIC = {3, 2, 9, 7};
    private static final int VIDEO_INTERVAL_MILLIS = 200;
    private static final int AUDIO_INTERVAL_MILLIS = 100;

    private static final AtomicInteger SESSIONS = new AtomicInteger();
    private static final Map<String, Session> OPEN = new ConcurrentHashMap<String, Session>();

    /** What SetCHEnable.cgi (and Playback) set for one DVR stream. */
    static final class Session {
        volatile boolean[] enabled;
        volatile boolean high = true;
        /** The recording's time in ms, -1 for live; paused sends no records. */
        final AtomicLong playMillis = new AtomicLong(-1);
        volatile boolean paused;
        volatile boolean audio;
    }

    private Streams() {
    }

    static Session session(String id) {
        return OPEN.get(id);
    }

    /** Answers GetStream.cgi and SetCHEnable.cgi for an IP camera or a DVR. */
    static boolean handle(Device d, HttpRequest r) throws IOException {
        boolean dvr = d.kind() == Device.Kind.DVR;
        if ("/SetCHEnable.cgi".equals(r.path)) return dvr ? enable(d, r) : HttpReply.notFound(r);
        if ("/SendChatting.cgi".equals(r.path)) {
            return dvr && OPEN.containsKey(String.valueOf(r.param("session"))) ? Audio.talk(r, d.talk) : HttpReply.notFound(r);
        }
        int video = r.intParam("Video", -1);
        if (dvr) return video >= 0 && video < d.channels() ? dvrVideo(d, r, video) : HttpReply.notFound(r);
        if (video == 0 || video == 1) return ipCamVideo(d, r, video);
        return "0".equals(r.param("Audio")) ? ipCamAudio(r) : HttpReply.notFound(r);
    }

    private static boolean ipCamVideo(Device d, HttpRequest r, int stream) throws IOException {
        Encoder e = stream == 0 ? new Encoder(640, 480) : new Encoder(320, 240);
        OutputStream out = HttpReply.beginStream(r, "application/octet-stream");
        for (long frame = 1; !r.socket.isClosed(); frame++) {
            byte[] nals = e.encode(d.title(0), stream, frame);
            out.write(header(IPCAM_MAGIC, e.key ? 1 : 2, nals.length));
            out.write(nals);
            out.flush();
            if (!pause(VIDEO_INTERVAL_MILLIS)) break;
        }
        return false;
    }

    private static boolean ipCamAudio(HttpRequest r) throws IOException {
        byte[] samples = Audio.mulawTone(800);
        OutputStream out = HttpReply.beginStream(r, "application/octet-stream");
        while (!r.socket.isClosed()) {
            out.write(header(IPCAM_MAGIC, 5, samples.length));
            out.write(samples);
            out.flush();
            if (!pause(AUDIO_INTERVAL_MILLIS)) break;
        }
        return false;
    }

    private static boolean dvrVideo(Device d, HttpRequest r, int channel) throws IOException {
        String id = String.format("%010d", SESSIONS.incrementAndGet());
        Session s = new Session();
        boolean[] first = new boolean[d.channels()];
        first[channel] = true;
        s.enabled = first;
        OPEN.put(id, s);
        try {
            Encoder[] encoders = new Encoder[first.length];
            byte[] tone = Audio.mulawTone(1600);
            OutputStream out = HttpReply.beginStream(r, "application/octet-stream");
            out.write(id.getBytes(HttpRequest.LATIN1));
            for (long frame = 1; !r.socket.isClosed(); frame++) {
                if (s.paused) {
                    if (!pause(VIDEO_INTERVAL_MILLIS)) break;
                    continue;
                }
                long play = s.playMillis.get();
                int time = (int) ((play < 0 ? System.currentTimeMillis() : play) / 1000L);
                boolean[] on = s.enabled;
                boolean high = s.high;
                for (int ch = 0; ch < encoders.length; ch++) {
                    if (!on[ch]) {
                        encoders[ch] = null; // a channel enabled again starts with an IDR
                        continue;
                    }
                    if (encoders[ch] == null || encoders[ch].width != (high ? 704 : 352)) {
                        encoders[ch] = high ? new Encoder(704, 480) : new Encoder(352, 240);
                    }
                    byte[] nals = encoders[ch].encode(d.title(ch), ch, frame);
                    out.write(record(ch, encoders[ch], nals, time));
                    if (s.audio) {
                        byte[] audio = record(ch, encoders[ch], tone, time);
                        audio[60] = 2; // frame type 2: audio
                        out.write(audio);
                    }
                }
                if (play >= 0) s.playMillis.compareAndSet(play, play + VIDEO_INTERVAL_MILLIS);
                out.flush();
                if (!pause(VIDEO_INTERVAL_MILLIS)) break;
            }
        } finally {
            OPEN.remove(id);
        }
        return false;
    }

    private static boolean enable(Device d, HttpRequest r) throws IOException {
        Session s = OPEN.get(String.valueOf(r.param("session")));
        String table = r.param("CH_ENABLE");
        if (s == null || table == null) return HttpReply.notFound(r);
        boolean[] on = new boolean[d.channels()];
        for (int i = 0; i < on.length && i < table.length(); i++) on[i] = table.charAt(i) == '1';
        s.high = !"1".equals(r.param("nDISP"));
        s.audio = "1".equals(r.param("AUDIO_ENABLE"));
        s.enabled = on;
        return HttpReply.text(r, "OK");
    }

    /** The 20-byte Hunt header: magic, header length, type, and (len << 1) | 1 at bytes 12-15. */
    static byte[] header(byte[] magic, int type, int len) {
        byte[] h = new byte[20];
        System.arraycopy(magic, 0, h, 0, 4);
        h[4] = 20;
        h[5] = (byte) type;
        ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN).putInt(12, (len << 1) | 1);
        return h;
    }

    private static byte[] record(int channel, Encoder e, byte[] nals, int time) {
        ByteBuffer b = ByteBuffer.allocate(20 + 15 + 28 + nals.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(header(DVR_MAGIC, 0x13, 15 + 28 + nals.length));
        // sub-header V2 at 20: height, width, length
        b.putShort(21, (short) e.height).putShort(23, (short) e.width).putInt(28, nals.length);
        // image header V1 at 35: time, length, channel, frame type 1 (H.264) with the key bit 2
        b.putInt(39, time).putInt(47, nals.length);
        b.put(59, (byte) channel).put(60, (byte) (e.key ? 5 : 1));
        b.position(63);
        b.put(nals);
        return b.array();
    }

    private static boolean pause(int millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** One H.264 stream: draws a picture, converts it to YUV 4:2:0 and encodes it. */
    private static final class Encoder {
        final int width;
        final int height;
        final H264Encoder h264 = H264Encoder.createH264Encoder();
        final Picture yuv;
        boolean key;

        Encoder(int width, int height) {
            this.width = width;
            this.height = height;
            yuv = Picture.create(width, height, ColorSpace.YUV420J);
        }

        byte[] encode(String title, int channel, long frame) throws IOException {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(
                    Frames.jpeg(title, channel, frame, width, height, 0)));
            int[] rgb = img.getRGB(0, 0, width, height, null, 0, width);
            byte[] y = yuv.getPlaneData(0);
            byte[] u = yuv.getPlaneData(1);
            byte[] v = yuv.getPlaneData(2);
            // BT.601 limited range (a stream without colour information is read so), stored as
            // jcodec's signed samples (value - 128); chroma from the top-left pixel of each 2x2.
            for (int i = 0; i < rgb.length; i++) {
                int r = (rgb[i] >> 16) & 255, g = (rgb[i] >> 8) & 255, b = rgb[i] & 255;
                y[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16 - 128);
                int row = i / width, col = i % width;
                if ((row & 1) == 0 && (col & 1) == 0) {
                    int c = (row / 2) * (width / 2) + col / 2;
                    u[c] = (byte) ((-38 * r - 74 * g + 112 * b + 128) >> 8);
                    v[c] = (byte) ((112 * r - 94 * g - 18 * b + 128) >> 8);
                }
            }
            VideoEncoder.EncodedFrame f = h264.encodeFrame(yuv, ByteBuffer.allocate(h264.estimateBufferSize(yuv)));
            key = f.isKeyFrame();
            ByteBuffer data = f.getData();
            byte[] nals = new byte[data.remaining()];
            data.get(nals);
            return nals;
        }
    }
}
