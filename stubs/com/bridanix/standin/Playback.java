/*
 * Stand-in for a DVR/NVR, part of the device stand-in (tests and tries on 127.0.0.1 only): its event
 * log and the playback of its recordings in a GetStream.cgi session, as the app's DvrController,
 * NodeConnection and HuntStreamManager use them.
 * - GetMobileEvent_N1.cgi / GetMobileEvent.cgi: a 28-byte header, then one little-endian record per
 *   event, ascending by time: time (int32, the DVR's wall clock counted as UTC), for _N1 the length
 *   in seconds (int32), type (uint8: 0 motion, 3 alarm, 6 video loss, 9 power on, 16 power off,
 *   17/18 record start/stop, 19 digital input) and channel (uint8, 1-based, 0 = none).
 * - SetTimePlay.cgi?session=&EVENT=yyMMddHHmmss (the month counted from 0, the DVR's clock): the
 *   session's records then carry the recording's time from EVENT on, 200 ms a picture.
 *   SetPlayCmd.cgi PLAYSTATE=PAUSE stops the records, PLAYBACK resumes them.
 */
package com.bridanix.standin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

final class Playback {

    /** {time, length, type, channel} per event, ascending by time. */
    private final List<int[]> events = new ArrayList<int[]>();
    private volatile boolean n1 = true;

    synchronized void add(int time, int length, int type, int channel) {
        int i = events.size();
        while (i > 0 && events.get(i - 1)[0] > time) i--;
        events.add(i, new int[] {time, length, type, channel});
    }

    void setN1(boolean n1) {
        this.n1 = n1;
    }

    synchronized boolean events(HttpRequest r) throws IOException {
        boolean withLength = r.path.endsWith("_N1.cgi");
        if (withLength && !n1) return HttpReply.notFound(r);
        ByteBuffer b = ByteBuffer.allocate(28 + events.size() * (withLength ? 10 : 6)).order(ByteOrder.LITTLE_ENDIAN);
        b.position(28);
        for (int[] e : events) {
            b.putInt(e[0]);
            if (withLength) b.putInt(e[1]);
            b.put((byte) e[2]).put((byte) e[3]);
        }
        return HttpReply.send(r, 200, "application/octet-stream", b.array());
    }

    /** SetTimePlay.cgi and SetPlayCmd.cgi for an open stream session. */
    static boolean command(HttpRequest r) throws IOException {
        Streams.Session s = Streams.session(String.valueOf(r.param("session")));
        if (s == null) return HttpReply.notFound(r);
        String event = r.param("EVENT");
        String state = String.valueOf(r.param("PLAYSTATE"));
        if (event != null) {
            if (!event.matches("\\d{12}")) return HttpReply.notFound(r);
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.clear();
            c.set(2000 + num(event, 0), num(event, 2), num(event, 4), num(event, 6), num(event, 8), num(event, 10));
            s.playMillis.set(c.getTimeInMillis());
            s.paused = false;
        } else if (state.equals("PAUSE") || state.equals("PLAYBACK")) {
            s.paused = state.equals("PAUSE");
        } else {
            return HttpReply.notFound(r);
        }
        return HttpReply.text(r, "OK");
    }

    private static int num(String s, int at) {
        return Integer.parseInt(s.substring(at, at + 2));
    }
}
