/*
 * Stand-in for the devices' answer to the discovery probe, for tests and tries on 127.0.0.1 only:
 * one UDP socket bound to 127.0.0.1:<autodiscovery.port> (default 13580), shared by every running
 * Device (Device.start adds it, stop removes it). Each probe "HUNT_DISCOVERY_REQ" gets one 256-byte
 * reply per running Device, sent back to the probe's source, in the layout of
 * src/main/jni/hunt-autodiscovery: IPv4 127.0.0.1 at 10-13, name (up to 18 bytes) at 32-49, HTTP
 * port digits at 50-54, low byte of the model code (camera 0xAA, DVR 0x01) at 70.
 */
package com.bridanix.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

final class DiscoveryResponder {

    static final String PROBE = "HUNT_DISCOVERY_REQ";

    private static final Set<Device> DEVICES = new CopyOnWriteArraySet<Device>();
    private static DatagramSocket socket;

    private DiscoveryResponder() {
    }

    /** The device answers from now on; the first call binds the socket. */
    static synchronized void add(Device device) throws IOException {
        if (socket == null) {
            final DatagramSocket s = new DatagramSocket(new InetSocketAddress(
                    InetAddress.getByAddress(StandInServer.HOST, new byte[] {127, 0, 0, 1}),
                    Integer.getInteger("autodiscovery.port", 13580)));
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    answerLoop(s);
                }
            }, "standin-discovery");
            t.setDaemon(true);
            t.start();
            socket = s;
        }
        DEVICES.add(device);
    }

    static void remove(Device device) {
        DEVICES.remove(device);
    }

    private static void answerLoop(DatagramSocket s) {
        byte[] probe = new byte[64];
        while (true) {
            DatagramPacket p = new DatagramPacket(probe, probe.length);
            try {
                s.receive(p);
                if (!PROBE.equals(new String(probe, 0, p.getLength(), StandardCharsets.US_ASCII))) continue;
                for (Device d : DEVICES) {
                    byte[] r = reply(d);
                    s.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                e.printStackTrace(); // keep answering
            }
        }
    }

    private static byte[] reply(Device d) {
        byte[] r = new byte[256];
        r[10] = 127;
        r[13] = 1;
        byte[] name = d.name().getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(name, 0, r, 32, Math.min(name.length, 18));
        byte[] port = Integer.toString(d.port()).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(port, 0, r, 50, port.length);
        r[70] = (byte) d.cameraTypeCode();
        return r;
    }
}
