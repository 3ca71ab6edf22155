/*
 * Stand-in for a camera/DVR/NVR device, for tests and tries on 127.0.0.1 only: the controls the
 * app drives on a device. PTZ moves and presets (SetPTZ.cgi in its camera form Dir=..., video-server
 * form Dir=...&CH=n and DVR form CH=n&CMD=...&POINTER=p), the alarm output (GetGPIO.cgi and
 * SetGPIO.cgi; DVR GetIPCamGPIO.cgi and SetIPCamGPIO.cgi) and live recording (record_to_sd.cgi; DVR
 * SetIPCamRecord.cgi). It keeps each channel's position (pan, tilt and zoom steps), presets, output
 * and record state, which the CGIs read back and the device's pictures show. Answer.FAIL has the
 * device refuse output and record; Answer.UNSUPPORTED answers without the status the app reads.
 */
package com.bridanix.standin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class Controls {

    public enum Answer { OK, FAIL, UNSUPPORTED }

    private final int[][] position = new int[Device.MAX_CHANNELS][3];
    private final Map<String, int[]> presets = new HashMap<String, int[]>();
    private final boolean[] output = new boolean[Device.MAX_CHANNELS];
    private final boolean[] recording = new boolean[Device.MAX_CHANNELS];
    private volatile Answer answer = Answer.OK;

    public Controls setAnswer(Answer answer) {
        this.answer = answer;
        return this;
    }

    /** "pan P tilt T zoom Z" in steps from home (Right, Up and ZoomIn count +1). */
    public synchronized String position(int channel) {
        int[] p = position[channel];
        return "pan " + p[0] + " tilt " + p[1] + " zoom " + p[2];
    }

    public synchronized boolean output(int channel) {
        return output[channel];
    }

    public synchronized boolean recording(int channel) {
        return recording[channel];
    }

    synchronized boolean handle(HttpRequest r) throws IOException {
        int ch = r.intParam("ch", 0); // CH or ch
        if (ch < 0 || ch >= Device.MAX_CHANNELS) return HttpReply.notFound(r);
        boolean dvr = r.path.contains("IPCam"); // GetIPCamGPIO, SetIPCamGPIO, SetIPCamRecord
        if (r.path.equals("/SetPTZ.cgi")) {
            String cmd = r.param("CMD") != null ? r.param("CMD") : r.param("Dir");
            move(ch, cmd == null ? "" : cmd.toUpperCase(), r.param("POINTER"));
            return HttpReply.text(r, "OK");
        }
        if (answer == Answer.UNSUPPORTED) return HttpReply.text(r, "Not supported");
        if (r.path.startsWith("/Get")) {
            return HttpReply.text(r, (dvr ? "Output1=" : "status=") + (output[ch] ? 1 : 0));
        }
        boolean done = answer == Answer.OK;
        if (r.path.contains("GPIO")) {
            if (done) output[ch] = r.intParam("Out1STA", 0) == 1;
            return HttpReply.text(r, (dvr ? "output=" : "status=") + (done ? 1 : 0));
        }
        if (done) recording[ch] = true;
        return HttpReply.text(r, (dvr ? "record_status=" : "status=") + (done ? 1 : 0));
    }

    /** One PTZ command: a step, home, or a preset (DVR GOPRESET/SETPRESET n, camera PointN/PresetN). */
    private void move(int ch, String cmd, String pointer) {
        int[] p = position[ch];
        switch (cmd) {
            case "LEFT": p[0]--; return;
            case "RIGHT": p[0]++; return;
            case "UP": p[1]++; return;
            case "DOWN": p[1]--; return;
            case "ZOOMIN": p[2]++; return;
            case "ZOOMOUT": p[2]--; return;
            case "HOME": position[ch] = new int[3]; return;
            case "GOPRESET": load(ch, pointer); return;
            case "SETPRESET": presets.put(ch + ":" + pointer, p.clone()); return;
            default:
                if (cmd.startsWith("POINT")) load(ch, cmd.substring(5));
                if (cmd.startsWith("PRESET")) presets.put(ch + ":" + cmd.substring(6), p.clone());
        }
    }

    private void load(int ch, String preset) {
        int[] p = presets.get(ch + ":" + preset);
        if (p != null) position[ch] = p.clone();
    }
}
