/*
 * Stand-in for an IP camera's SD card, part of the device stand-in (tests and tries on 127.0.0.1
 * only). It answers GetPlayBack.cgi (dates, a date's entries, the pictures of an hourly set) and
 * serves the entries: JPEGs it draws and short MJPEG-in-AVI clips it builds from such JPEGs.
 */
package com.bridanix.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class SdCard {
    static final int CLIP_FRAMES = 10;
    static final int CLIP_FPS = 5;
    static final int SET_PICTURES = 3;

    /** yyyyMMdd -> last path segments ("143005a.jpg", "143210n.avi", "14oclock"), ascending. */
    private final Map<String, List<String>> entries = new TreeMap<String, List<String>>();

    synchronized void add(String date, String... names) {
        List<String> list = entries.get(date);
        if (list == null) entries.put(date, list = new ArrayList<String>());
        for (String n : names) list.add(n);
    }

    synchronized boolean playBack(HttpRequest r, String deviceName) throws IOException {
        if ("Date".equals(r.param("Show"))) {
            if (entries.isEmpty()) return HttpReply.text(r, "no sd card");
            return HttpReply.text(r, join(new ArrayList<String>(entries.keySet()), ""));
        }
        String date = r.param("Time");
        if (date != null && entries.containsKey(date))
            return HttpReply.text(r, join(entries.get(date), "sd/" + date + "/"));
        String set = r.param("List"); // yyyyMMdd_HHoclock
        if (set != null && set.length() > 9 && entries.containsKey(set.substring(0, 8))
                && entries.get(set.substring(0, 8)).contains(set.substring(9))) {
            List<String> pictures = new ArrayList<String>();
            for (int i = 0; i < SET_PICTURES; i++) pictures.add(set.substring(9, 11) + "0" + i + "00c.jpg");
            return HttpReply.text(r, join(pictures, "sd/" + set.substring(0, 8) + "/" + set.substring(9) + "/"));
        }
        return HttpReply.text(r, "Format Error,Ex:List=20071212_221012m<br>");
    }

    /** GET of an entry: /sd/... (or //sd/...). */
    boolean file(HttpRequest r, String deviceName) throws IOException {
        String path = r.path.replaceFirst("^/+", "");
        String title = deviceName + " " + path.substring(path.lastIndexOf('/') + 1);
        if (path.endsWith(".jpg")) return HttpReply.jpeg(r, Frames.jpeg(title, 0, 0, 352, 288, 0));
        if (path.endsWith(".avi")) return HttpReply.send(r, 200, "video/avi", avi(title, 176, 144));
        return HttpReply.notFound(r);
    }

    private static String join(List<String> list, String prefix) {
        StringBuilder b = new StringBuilder();
        for (String s : list) b.append(b.length() > 0 ? "<br>" : "").append(prefix).append(s);
        return b.toString();
    }

    /** An AVI of CLIP_FRAMES MJPEG frames at CLIP_FPS frames a second. */
    static byte[] avi(String title, int w, int h) {
        List<byte[]> frames = new ArrayList<byte[]>();
        for (int i = 0; i < CLIP_FRAMES; i++) frames.add(Frames.jpeg(title, i, i, w, h, 0));
        Le movi = new Le().fourcc("movi"), idx = new Le();
        for (byte[] f : frames) {
            idx.fourcc("00dc").i32(0x10).i32(movi.size()).i32(f.length);
            movi.fourcc("00dc").i32(f.length).bytes(f);
            if (f.length % 2 == 1) movi.bytes(new byte[1]);
        }
        Le avih = new Le().i32(1000000 / CLIP_FPS).i32(0).i32(0).i32(0x10).i32(CLIP_FRAMES).i32(0).i32(1)
                .i32(0).i32(w).i32(h).i32(0).i32(0).i32(0).i32(0);
        Le strh = new Le().fourcc("vids").fourcc("MJPG").i32(0).i32(0).i32(0).i32(1).i32(CLIP_FPS).i32(0)
                .i32(CLIP_FRAMES).i32(0).i32(-1).i32(0).i32(0).i32(w | (h << 16));
        Le strf = new Le().i32(40).i32(w).i32(h).i32(1 | (24 << 16)).fourcc("MJPG").i32(w * h * 3)
                .i32(0).i32(0).i32(0).i32(0);
        Le strl = new Le().fourcc("strl").chunk("strh", strh).chunk("strf", strf);
        Le hdrl = new Le().fourcc("hdrl").chunk("avih", avih).chunk("LIST", strl);
        Le avi = new Le().fourcc("AVI ").chunk("LIST", hdrl).chunk("LIST", movi).chunk("idx1", idx);
        return new Le().chunk("RIFF", avi).out.toByteArray();
    }

    /** Little-endian RIFF writer. */
    private static final class Le {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        int size() {
            return out.size();
        }

        Le i32(int v) {
            for (int i = 0; i < 4; i++) out.write(v >>> (8 * i));
            return this;
        }

        Le fourcc(String s) {
            return bytes(s.getBytes(HttpRequest.LATIN1));
        }

        Le bytes(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        Le chunk(String id, Le body) {
            return fourcc(id).i32(body.size()).bytes(body.out.toByteArray());
        }
    }
}
