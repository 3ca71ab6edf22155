/*
 * Stand-in for a camera/DVR/NVR device, for tests and tries on 127.0.0.1 only (it never binds
 * another address). It plays an IP camera, a DVR/NVR with N channels, or an "OnQ" camera, and
 * answers the CGI requests of the viewer app the way the app's NodeController, IPCamController,
 * DvrController and NodeConnection parse them. Tests set switches (kind, name, MAC, account,
 * PTZ, "GetCameraType 404", "register 404", stop/start) and read back what it received.
 * While running it also answers the discovery probe (DiscoveryResponder).
 *
 * Later work adds handlers in handleHunt()/handleOnQ() (GetStream.cgi, audio, talk socket,
 * SD-card files, event logs). PTZ, alarm output and live record: Controls.
 */
package com.bridanix.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class Device implements StandInServer.Handler, AutoCloseable {

    public enum Kind {
        /** A Hunt IP camera: CameraType low byte 0xAA (170). */
        IPCAM,
        /** A Hunt DVR/NVR with 1..16 channels: CameraType low byte 0x01, channel nibble, VideoNum. */
        DVR,
        /** An OnQ camera: 404 on the Hunt CGIs, 200 on /goform/systeminfo. */
        ONQ
    }

    /** How register_device.cgi / deregister_device.cgi answer. */
    public enum Register {
        /** 200 {"registered":true}; the device id is remembered (deregister forgets it). */
        OK,
        /** 404 on both: "old firmware" (the app's PushNull, push state NOT_SET). */
        NOT_FOUND,
        /** 200 {"registered":false,"message":"device full"} for an id not yet registered. */
        DEVICE_FULL
    }

    public static final int MAX_CHANNELS = 16;
    public static final int IPCAM_MODEL = 0xAA;
    public static final int DVR_MODEL = 0x01;

    private static final AtomicInteger SERIAL = new AtomicInteger();

    private final StandInServer server = new StandInServer(this);

    private volatile Kind kind;
    private volatile int channels;
    private volatile String name;
    private volatile String mac;
    private volatile String user = "admin";
    private volatile String password = "admin";
    private volatile boolean authRequired = true;
    private volatile boolean ptz = false;
    private volatile boolean twoWay = false;
    private volatile Boolean audio = null; // null = by kind (IP camera yes, DVR no)
    private volatile boolean cameraTypeNotFound = false;
    private volatile Register register = Register.OK;
    private volatile String videoMode = "h264";
    private volatile Integer modelCode = null;
    private volatile boolean sendVideoNum = true;
    private final SdCard sdCard = new SdCard();
    private final Controls controls = new Controls();
    private final Playback playback = new Playback();
    private volatile String pushVideo = null;
    private volatile int frameIntervalMillis = 200;
    private volatile int minJpegBytes = 12000;
    private volatile int colour = 0;
    private final String[] channelNames = new String[MAX_CHANNELS];
    private final Set<String> authFreePaths =
            new CopyOnWriteArraySet<String>(Collections.singleton("/GetCameraType.cgi"));

    private final List<String> requestLines = new ArrayList<String>();
    private final Set<String> registered = new LinkedHashSet<String>();
    private final AtomicLong frames = new AtomicLong();
    final ByteArrayOutputStream talk = new ByteArrayOutputStream();

    /** An IP camera or OnQ camera (1 channel), or a 4-channel DVR. */
    public Device(Kind kind) {
        this(kind, kind == Kind.DVR ? 4 : 1);
    }

    public Device(Kind kind, int channels) {
        int n = SERIAL.incrementAndGet();
        setKind(kind, channels);
        this.name = (kind == Kind.DVR ? "DVR " : kind == Kind.ONQ ? "OnQ " : "IPCam ") + n;
        this.mac = String.format("02:00:00:00:%02X:%02X", (n >> 8) & 0xFF, n & 0xFF);
    }

    public static Device ipCam(String name) {
        return new Device(Kind.IPCAM).setName(name);
    }

    public static Device dvr(String name, int channels) {
        return new Device(Kind.DVR, channels).setName(name);
    }

    public static Device onQ(String name) {
        return new Device(Kind.ONQ).setName(name);
    }

    // ------------------------------------------------------------------ lifecycle

    /** Starts listening on 127.0.0.1: a free port the first time, the same port after stop(). */
    public int start() throws IOException {
        return start(server.port());
    }

    /** Starts listening on 127.0.0.1:port (0 = a free port) and answering the discovery probe. */
    public int start(int port) throws IOException {
        int p = server.start(port);
        DiscoveryResponder.add(this);
        return p;
    }

    /** Closes the listening socket and all connections: the device is offline (connection refused). */
    public void stop() {
        DiscoveryResponder.remove(this);
        server.stop();
    }

    @Override
    public void close() {
        stop();
    }

    public boolean isRunning() {
        return server.isRunning();
    }

    public int port() {
        return server.port();
    }

    public String host() {
        return StandInServer.HOST;
    }

    // ------------------------------------------------------------------ switches

    /** Changes the kind (IPCAM and ONQ have 1 channel; DVR 1..16). */
    public synchronized Device setKind(Kind kind, int channels) {
        if (kind == null) throw new IllegalArgumentException("kind");
        if (channels < 1 || channels > MAX_CHANNELS) {
            throw new IllegalArgumentException("channels must be 1.." + MAX_CHANNELS);
        }
        this.kind = kind;
        this.channels = kind == Kind.DVR ? channels : 1;
        return this;
    }

    public Device setName(String name) {
        this.name = name;
        return this;
    }

    public Device setMac(String mac) {
        this.mac = mac;
        return this;
    }

    /** The account the device accepts (HTTP Basic). null counts as "". */
    public Device setCredentials(String user, String password) {
        this.user = user == null ? "" : user;
        this.password = password == null ? "" : password;
        return this;
    }

    /** IP camera: PTZModel=1/0. DVR: PTZ_Enable=1/0 on every channel. Default false. */
    public Device setPtz(boolean ptz) {
        this.ptz = ptz;
        return this;
    }

    /** IP camera Chatting.cgi?Chatting=0: "OK" / "No support audio"; DVR 2Way=1/0. Default false. */
    public Device setTwoWay(boolean twoWay) {
        this.twoWay = twoWay;
        return this;
    }

    /** AudioNum=1/0 in GetCameraType. Default: 1 for an IP camera, 0 for a DVR. */
    public Device setAudio(boolean audio) {
        this.audio = audio;
        return this;
    }

    /** true: GetCameraType.cgi answers 404 (the app leaves the node LOADING). */
    public Device setCameraTypeNotFound(boolean notFound) {
        this.cameraTypeNotFound = notFound;
        return this;
    }

    public Device setRegister(Register register) {
        this.register = register;
        return this;
    }

    /** Shorthand: true = Register.NOT_FOUND ("old firmware"), false = Register.OK. */
    public Device setRegisterNotFound(boolean notFound) {
        return setRegister(notFound ? Register.NOT_FOUND : Register.OK);
    }

    /** Overrides the CameraType code (decimal in the reply); null = derived from the kind. */
    public Device setModelCode(Integer code) {
        this.modelCode = code;
        return this;
    }

    /** What get_push.cgi gives instead of the clip's path: NONE, search fail, Invalid video, time out. */
    public Device setPushVideo(String failure) {
        this.pushVideo = failure;
        return this;
    }

    /** Puts entries ("143005a.jpg", "143210n.avi", "14oclock") on the SD card under a yyyyMMdd date. */
    public Device addSdCardEntries(String date, String... names) {
        sdCard.add(date, names);
        return this;
    }

    /** Adds a DVR event (Playback): time in the DVR's clock counted as UTC, length in s, type code, 1-based channel. */
    public Device addEvent(int time, int length, int type, int channel) {
        playback.add(time, length, type, channel);
        return this;
    }

    /** false: GetMobileEvent_N1.cgi answers 404, so the app asks GetMobileEvent.cgi. Default true. */
    public Device setEventN1(boolean n1) {
        playback.setN1(n1);
        return this;
    }

    /** Snapshots and MJPEG are drawn in the colour of channel (channel + colour); default 0. */
    public Device setColour(int colour) {
        this.colour = colour;
        return this;
    }

    // ------------------------------------------------------------------ getters / readers

    public Kind kind() {
        return kind;
    }

    public int channels() {
        return channels;
    }

    public String name() {
        return name;
    }

    public String mac() {
        return mac;
    }

    public String user() {
        return user;
    }

    public String password() {
        return password;
    }

    public String channelName(int channel) {
        synchronized (channelNames) {
            String n = channelNames[channel];
            return n != null ? n : "Camera " + (channel + 1);
        }
    }

    /** The CameraType code sent for the current kind and channel count. */
    public int cameraTypeCode() {
        Integer override = modelCode;
        if (override != null) return override;
        if (kind == Kind.DVR) return (channelNibble(channels) << 16) | DVR_MODEL;
        return IPCAM_MODEL;
    }

    /** Every request line received, in order (also those answered 401 or 404). A copy. */
    public List<String> requestLines() {
        synchronized (requestLines) {
            return new ArrayList<String>(requestLines);
        }
    }

    /** How many request lines received contain {@code text} (e.g. "/GetMAC.cgi"). */
    public int countRequests(String text) {
        int n = 0;
        for (String line : requestLines()) {
            if (line.contains(text)) n++;
        }
        return n;
    }

    /** Waits until a request line containing {@code text} has been received; false on timeout. */
    public boolean awaitRequest(String text, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (requestLines) {
            while (true) {
                for (String line : requestLines) {
                    if (line.contains(text)) return true;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                requestLines.wait(left);
            }
        }
    }

    /** The device ids registered through register_device.cgi and not deregistered, in order. */
    public List<String> registeredDevices() {
        synchronized (registered) {
            return new ArrayList<String>(registered);
        }
    }

    /** PTZ position and presets, alarm output and record state; how the device answers them. */
    public Controls controls() {
        return controls;
    }

    /** The bytes received on talk sockets (Audio) after the device's reply, in order. */
    public byte[] talkReceived() {
        synchronized (talk) {
            return talk.toByteArray();
        }
    }

    // ------------------------------------------------------------------ dispatch

    @Override
    public boolean handle(HttpRequest r) throws IOException {
        synchronized (requestLines) {
            requestLines.add(r.requestLine);
            requestLines.notifyAll();
        }
        if (authRequired && !authFreePaths.contains(r.path) && !authorized(r)) {
            return HttpReply.unauthorized(r, realm());
        }
        return kind == Kind.ONQ ? handleOnQ(r) : handleHunt(r);
    }

    private boolean handleHunt(HttpRequest r) throws IOException {
        boolean dvr = kind == Kind.DVR;
        switch (r.path) {
            case "/GetCameraType.cgi":
                return cameraType(r);
            case "/GetMultimedia.cgi":
                return multimedia(r);
            case "/GetMAC.cgi":
                // IP camera: text read by the key LMAC_address; DVR: JSON read by the key "mac".
                return HttpReply.text(r, dvr ? "{\"mac\":\"" + mac + "\"}" : "LMAC_address=" + mac);
            case "/GetName.cgi":
                return names(r);
            case "/GetPTZ.cgi":
                if (dvr) return HttpReply.text(r, "PTZ_Enable=" + (ptz ? 1 : 0));
                return HttpReply.text(r, "PTZModel=" + (ptz ? 1 : 0));
            case "/GetIPCamSupport.cgi":
                if (!dvr) return HttpReply.notFound(r);
                return HttpReply.text(r, "2Way=" + (twoWay ? 1 : 0));
            case "/Chatting.cgi":
                if (!dvr && "1".equals(r.param("Chatting"))) return Audio.talk(r, talk);
                if (dvr || !"0".equals(r.param("Chatting"))) return HttpReply.notFound(r);
                return HttpReply.text(r, twoWay ? "OK" : "No support audio");
            case "/GetPlayBack.cgi":
                return sdCard.playBack(r, name);
            case "/GetRecordTime.cgi":
                if (!dvr) return HttpReply.notFound(r);
                long end = System.currentTimeMillis() / 1000L;
                return HttpReply.text(r, "record_start=" + (end - 30L * 86400L)
                        + "<br>record_end=" + end + "<br>record_hdd=1");
            case "/register_device.cgi":
                return registerDevice(r, true);
            case "/deregister_device.cgi":
                return registerDevice(r, false);
            case "/GetImage.cgi": {
                // IP camera: always its one picture. DVR: CH is the 0-based channel (the app's
                // getSnapshotApi(ch) sends Size=cif?CH=<ch>, read here as Size=cif, CH=<ch>).
                int ch = dvr ? r.intParam("CH", 0) : 0;
                if (ch < 0 || ch >= channels) return HttpReply.notFound(r);
                int[] wh = Frames.size(r.param("Size"), 352, 288);
                return HttpReply.jpeg(r, picture(ch, wh));
            }
            case "/GetJPG.cgi": {
                // DVR per-channel snapshot; CH is 1-based.
                if (!dvr) return HttpReply.notFound(r);
                int ch = r.intParam("CH", 1) - 1;
                if (ch < 0 || ch >= channels) return HttpReply.notFound(r);
                int[] wh = Frames.size(r.param("Size"), 352, 288);
                return HttpReply.jpeg(r, picture(ch, wh));
            }
            case "/GetData.cgi": {
                // MJPEG; DVR: CH is 1-based.
                String codec = r.param("Codec");
                if (codec != null && !codec.equalsIgnoreCase("jpeg")) return HttpReply.notFound(r);
                final int ch = dvr ? r.intParam("CH", 1) - 1 : 0;
                if (ch < 0 || ch >= channels) return HttpReply.notFound(r);
                return mjpeg(r, ch, Frames.size(r.param("Size"), 352, 288));
            }
            case "/GetStream.cgi":
            case "/SetCHEnable.cgi":
            case "/SendChatting.cgi":
                return Streams.handle(this, r);
            case "/SetPTZ.cgi":
            case "/GetGPIO.cgi":
            case "/SetGPIO.cgi":
            case "/GetIPCamGPIO.cgi":
            case "/SetIPCamGPIO.cgi":
            case "/record_to_sd.cgi":
            case "/SetIPCamRecord.cgi":
                return controls.handle(r);
            case "/GetMobileEvent_N1.cgi":
            case "/GetMobileEvent.cgi":
                return dvr ? playback.events(r) : HttpReply.notFound(r);
            case "/SetTimePlay.cgi":
            case "/SetPlayCmd.cgi":
                return dvr ? Playback.command(r) : HttpReply.notFound(r);
            case "/goform/systeminfo":
                return HttpReply.notFound(r); // a Hunt device is not an OnQ one
            case "/get_push.cgi":
                // the clip of a push, in the device's <key>:<value> form, or the failure word set
                return HttpReply.text(r, "{<video>:<" + (pushVideo != null ? pushVideo
                        : "/push/" + r.param("push") + (r.param("ch") != null ? "_" + r.param("ch") : "") + ".avi") + ">}");
            default:
                if (r.path.startsWith("/push/") && r.path.endsWith(".avi"))
                    return HttpReply.send(r, 200, "video/avi", SdCard.avi(name + " " + r.path, 176, 144));
                if (r.path.matches("^/+sd/.*")) return sdCard.file(r, name);
                return HttpReply.notFound(r);
        }
    }

    private boolean handleOnQ(HttpRequest r) throws IOException {
        switch (r.path) {
            case "/goform/systeminfo":
                // The app only needs a 200 here (NodeController.OnQ_Connect ignores the table).
                return HttpReply.text(r, "name=" + name + "<br>mac=" + mac);
            case "/snapshot/view0.jpg":
                return HttpReply.jpeg(r, picture(0, new int[] {640, 480}));
            case "/goform/stream":
                return mjpeg(r, 0, new int[] {640, 480});
            default:
                return HttpReply.notFound(r); // GetCameraType.cgi and the other Hunt CGIs
        }
    }

    // ------------------------------------------------------------------ handlers

    private boolean cameraType(HttpRequest r) throws IOException {
        if (cameraTypeNotFound) return HttpReply.notFound(r);
        boolean hasAudio = audio != null ? audio : kind == Kind.IPCAM;
        StringBuilder b = new StringBuilder("CameraType=").append(cameraTypeCode());
        if (sendVideoNum) b.append("<br>VideoNum=").append(channels);
        b.append("<br>AudioNum=").append(hasAudio ? 1 : 0);
        return HttpReply.text(r, b.toString());
    }

    private boolean multimedia(HttpRequest r) throws IOException {
        String resolution;
        if (kind == Kind.DVR) {
            resolution = "704x480";
        } else {
            // stream 0 is the larger one: the app compares the widths of CH=0 and CH=1
            resolution = "1".equals(r.param("CH")) ? "320x240" : "640x480";
        }
        return HttpReply.text(r, "Mode=" + videoMode + "<br>Resolution=" + resolution);
    }

    private boolean names(HttpRequest r) throws IOException {
        StringBuilder b = new StringBuilder("Name=").append(name);
        if (kind == Kind.DVR) {
            for (int i = 0; i < channels; i++) {
                b.append("<br>CH").append(i + 1).append('=').append(channelName(i));
            }
        }
        return HttpReply.text(r, b.toString());
    }

    private boolean registerDevice(HttpRequest r, boolean add) throws IOException {
        Register mode = register;
        if (mode == Register.NOT_FOUND) return HttpReply.notFound(r);
        String id = r.param("device");
        synchronized (registered) {
            if (!add) {
                if (id != null) registered.remove(id);
                return HttpReply.text(r, "{\"registered\":false,\"message\":\"deregistered\"}");
            }
            if (id == null || id.isEmpty()) {
                return HttpReply.text(r, "{\"registered\":false,\"message\":\"no device\"}");
            }
            if (mode == Register.DEVICE_FULL && !registered.contains(id)) {
                return HttpReply.text(r, "{\"registered\":false,\"message\":\"device full\"}");
            }
            registered.add(id);
        }
        return HttpReply.text(r, "{\"registered\":true}");
    }

    private boolean mjpeg(HttpRequest r, final int channel, final int[] wh) throws IOException {
        return Frames.mjpeg(r, new Frames.Source() {
            @Override
            public byte[] next() {
                return picture(channel, wh);
            }
        }, frameIntervalMillis);
    }

    // ------------------------------------------------------------------ helpers

    private byte[] picture(int channel, int[] wh) {
        return Frames.jpeg(title(channel), channel + colour, frames.incrementAndGet(), wh[0], wh[1], minJpegBytes);
    }

    /** The text a channel's pictures show: the name (DVR: and the channel's) and the PTZ position. */
    String title(int channel) {
        return (kind == Kind.DVR ? name + " " + channelName(channel) : name) + " " + controls.position(channel);
    }

    private String realm() {
        return kind == Kind.DVR ? "DVR" : kind == Kind.ONQ ? "OnQ" : "IPCam";
    }

    private boolean authorized(HttpRequest r) {
        String h = r.header("authorization");
        if (h == null) return false;
        h = h.trim();
        if (h.length() < 6 || !h.regionMatches(true, 0, "Basic", 0, 5)) return false;
        byte[] decoded;
        try {
            decoded = Base64.getDecoder().decode(h.substring(5).trim());
        } catch (IllegalArgumentException e) {
            return false;
        }
        String expected = user + ":" + password;
        return expected.equals(new String(decoded, HttpRequest.UTF8))
                || expected.equals(new String(decoded, HttpRequest.LATIN1));
    }

    /** The model code's channel nibble (bits 16..19) as the app decodes it; 0 if it has none. */
    static int channelNibble(int channels) {
        switch (channels) {
            case 2: return 1;
            case 4: return 2;
            case 8: return 3;
            case 16: return 4;
            case 9: return 5;
            default: return 0; // 1 channel, or a count only VideoNum can carry
        }
    }
}
