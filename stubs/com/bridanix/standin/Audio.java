/*
 * Stand-in for a camera/DVR/NVR device, for tests and tries on 127.0.0.1 only: the device's audio.
 * - Listen: G.711 mu-law (8 kHz mono) of a 500 Hz tone it computes, encoded by the JDK's codec, for
 *   the IP camera's GetStream.cgi?Audio=0 frames and the DVR's audio records (Streams).
 * - Talk: Chatting.cgi?Chatting=1 (IP camera) and SendChatting.cgi (DVR) are answered with the
 *   "HTTP/1.0 200 Ok" the app's HuntChatSocket waits for; every byte the app sends after it on that
 *   socket is kept (Device.talkReceived()) until the app closes it.
 */
package com.bridanix.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class Audio {

    /** The tone repeats every 16 samples (500 Hz at 8000 samples a second). */
    public static final int TONE_PERIOD = 16;
    private static final int TONE_AMPLITUDE = 12000;

    private Audio() {
    }

    /** Sample i of the tone, 16-bit PCM. */
    public static short tone(long i) {
        return (short) Math.round(TONE_AMPLITUDE * Math.sin(2 * Math.PI * (i % TONE_PERIOD) / TONE_PERIOD));
    }

    /** n mu-law bytes of the tone from its sample 0 (n a multiple of the period keeps frames in phase). */
    static byte[] mulawTone(int n) throws IOException {
        byte[] pcm = new byte[2 * n];
        for (int i = 0; i < n; i++) {
            short s = tone(i);
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm),
                new AudioFormat(8000f, 16, 1, true, false), n);
        byte[] mulaw = new byte[n];
        new DataInputStream(AudioSystem.getAudioInputStream(AudioFormat.Encoding.ULAW, in)).readFully(mulaw);
        return mulaw;
    }

    /**
     * Answers a talk request and keeps what follows until the app closes the socket. The reply
     * waits a moment, as a network's round trip would: the app sets its listener for the reply
     * only after it has sent the request.
     */
    static boolean talk(HttpRequest r, ByteArrayOutputStream kept) throws IOException {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        r.out.write("HTTP/1.0 200 Ok\r\n\r\n".getBytes(HttpRequest.LATIN1));
        r.out.flush();
        byte[] buf = new byte[4096];
        for (int n; (n = r.in.read(buf)) > 0; ) {
            synchronized (kept) {
                kept.write(buf, 0, n);
            }
        }
        return false;
    }
}
