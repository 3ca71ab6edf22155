/*
 * Feeds hand-built byte streams to HuntStreamParser and H264VideoStreamPlayer and checks what
 * reaches their outputs. The parser writes video and audio payloads into two Sinks and passes
 * decoded pictures to a callback; the player passes each decoded H.264 picture to its callback.
 * Parser tests wait until both Sinks report close, which marks the end of the parser's work, then
 * compare the Sinks' bytes as strings; payloads are short ASCII, so which frames passed, and in
 * what order, reads directly. frame and record build the two header layouts byte by byte.
 */
package com.bridanix.Bridanix_Camera_Viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obnonor.hunt.streaming.HuntStreamHeader;
import com.obnonor.hunt.streaming.HuntStreamParser;
import com.obnonor.lib.utils.StreamUtil;
import com.obnonor.sixffmpeg.H264VideoStreamPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Hunt stream parser's frame and record rules, and the H.264 player's NAL splitting. */
@RunWith(RobolectricTestRunner.class)
public class StreamParsingTest {

    /** What the parser writes to one pipe; closed when its worker ends. */
    private static final class Sink extends ByteArrayOutputStream {
        /**
         * Volatile because the parser's threads set it while the test thread polls it.
         */
        volatile boolean closed;

        @Override
        public void close() {
            // Records the close instead of ending anything, so await can tell when the writer has
            // finished.
            closed = true;
        }
    }

    private final Sink video = new Sink();
    private final Sink audio = new Sink();
    /**
     * Synchronized because the callbacks run on the parser's or player's threads.
     */
    private final List<Bitmap> pictures = Collections.synchronizedList(new ArrayList<Bitmap>());

    /** Runs the parser (audio on, channel 1) over the bytes until they end. */
    private void parse(boolean ipcam, byte[]... parts) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (byte[] p : parts) stream.write(p);
        HuntStreamParser parser = new HuntStreamParser(new ByteArrayInputStream(stream.toByteArray()), video, audio, ipcam);
        parser.setChannel(1);
        parser.setAudioOn(true);
        parser.setCallback((ch, time, bitmap) -> pictures.add(bitmap));
        parser.start();
        // Both Sinks must close, so the test waits for every worker to finish; await fails after 5
        // s.
        await(() -> video.closed && audio.closed);
    }

    private static void await(java.util.function.BooleanSupplier done) throws Exception {
        // Polls every 10 ms and fails the test once 5 s have passed.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    /** An IP camera frame: "3297", type, length as (len << 1) | 1 with byte 15's upper bits set. */
    private static byte[] frame(int type, byte[] payload) {
        // Tag in bytes 0-3, 20 in byte 4, the type in byte 5, the little-endian length word in
        // bytes 12-15 and the payload from byte 20. For a 2-byte payload the word is (2 << 1) | 1
        // = 5 ORed with 0xFE000000, so the parser must mask off the upper bits of byte 15 to read
        // length 2.
        ByteBuffer b = ByteBuffer.allocate(20 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] {'3', '2', '9', '7', 20, (byte) type});
        b.putInt(12, (payload.length << 1) | 1 | 0xFE000000);
        b.position(20);
        return b.put(payload).array();
    }

    /** A DVR record: header, sub-header (V1 for 0x0e), image header (V2 for 0x15), payload. */
    private static byte[] record(int type, int channel, int frameType, boolean key, String payload) {
        // The sub-header starts at 20 and is 9 bytes for type 0x0e, else 15, so the image header
        // starts at 29 or 35; it is 24 bytes for 0x15, else 28.
        int at = type == 0x0e ? 20 + 9 : 20 + 15;
        int image = type == 0x15 ? 24 : 28;
        ByteBuffer b = ByteBuffer.allocate(at + image + payload.length()).order(ByteOrder.LITTLE_ENDIAN);
        // Numeric bytes 3, 2, 9, 7, unlike frame's ASCII digits, so an IP camera parse does not
        // match this header.
        b.put(new byte[] {3, 2, 9, 7, 20, (byte) type});
        b.putInt(at + 12, payload.length());
        if (image == 28) {
            // 28-byte layout: byte 24 holds 0x30 ORed with the channel, byte 25 the frame type
            // with bit 2 as the key flag; channel 1, type 1, key gives 0x31 and 0x05.
            b.put(at + 24, (byte) (0x30 | channel)).put(at + 25, (byte) (frameType | (key ? 4 : 0)));
        } else {
            // 24-byte layout: the channel is a short at 20, and byte 22 holds the frame type in
            // its upper nibble with 0x40 as the key flag; type 1, not key gives 0x10.
            b.putShort(at + 20, (short) channel).put(at + 22, (byte) (frameType << 4 | (key ? 0x40 : 0)));
        }
        b.position(at + image);
        return b.put(payload.getBytes()).array();
    }

    @Test
    public void ipCamFramesGoToTheirPipesFromTheFirstKeyFrame() throws Exception {
        Bitmap drawn = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        drawn.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        drawn.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        parse(true, "junk".getBytes(),
                frame(2, "p0".getBytes()), // P before any I: skipped
                record(0x13, 1, 1, true, "dvr"), // the DVR magic is not an IP camera's
                frame(1, "i1".getBytes()),
                frame(5, "a1".getBytes()),
                frame(4, jpeg.toByteArray()),
                frame(0x0b, "chat".getBytes()),
                frame(2, "p1".getBytes()));
        assertEquals("i1p1", video.toString());
        assertEquals("a1", audio.toString());
        assertEquals(1, pictures.size());

        try { // a stream that ends inside a header gives no header
            // The tag and then only four bytes, too few for a header, so the constructor throws
            // IOException.
            new HuntStreamHeader(new ByteArrayInputStream("3297junk".getBytes()), "3297".getBytes());
            fail("a header from a stream that ended");
        } catch (IOException expected) {
        }
    }

    @Test
    public void aCamerasAudioStreamEndingLeavesItsVideoPlaying() throws Exception {
        PipedInputStream stream = new PipedInputStream(1 << 16);
        PipedOutputStream camera = new PipedOutputStream(stream);
        // This constructor takes a separate audio stream, which ends after one frame; that must
        // close only the audio Sink while video keeps reading the pipe.
        HuntStreamParser parser = new HuntStreamParser(stream, new ByteArrayInputStream(frame(5, "a1".getBytes())), video, audio, true);
        parser.setAudioOn(true);
        parser.start();
        camera.write(frame(1, "i1".getBytes()));
        // A video size of 2 means i1 has been written.
        await(() -> audio.closed && video.size() == 2);
        assertFalse(video.closed);
        camera.write(frame(2, "p1".getBytes()));
        // Closing the pipe ends the video stream, which closes the video Sink.
        camera.close();
        await(() -> video.closed);
        assertEquals("i1p1", video.toString());
        assertEquals("a1", audio.toString());
    }

    /** The H.264 stream controllers' tag search: a byte that breaks a partial match may start the tag. */
    @Test
    public void tagSearchRestartsOnTheByteThatBrokeAPartialMatch() {
        ByteArrayInputStream in = new ByteArrayInputStream("x33297rest".getBytes());
        // In "x33297rest" the first 3 starts a match and the second breaks it, so it must start
        // the tag itself, found at bytes 2-5; 6 counts the bytes consumed through the tag's end,
        // which leaves 'r' next.
        assertEquals(6, StreamUtil.skipUntilTag(in, "3297".getBytes()));
        assertEquals('r', in.read());
    }

    @Test
    public void dvrRecordsOfTheChannelGoToTheirPipesFromTheFirstKeyFrame() throws Exception {
        parse(false, "junk".getBytes(),
                record(0x0e, 1, 1, false, "n"), // before a key frame: skipped
                record(0x0e, 1, 1, true, "k"),
                record(0x13, 1, 2, false, "a"),
                record(0x13, 0, 1, true, "o"), // another channel
                record(0x13, 1, 3, true, "j"), // JPEG: skipped
                record(0x15, 1, 1, false, "v"),
                record(0x0e, 1, 1, true, "d"), // a V1 sub-header after a V2 one: skipped
                record(0x13, 1, 1, false, "e"));
        // Video gets the key record k, the V2 record v and e; a (frame type 2) goes to audio; the
        // channel-0 record, the type-3 record and the late V1 record are dropped.
        assertEquals("kve", video.toString());
        assertEquals("a", audio.toString());
    }

    @Test
    public void playerDecodesEachNalOnceTheNextStartCodeArrives() throws Exception {
        H264Encoder encoder = H264Encoder.createH264Encoder();
        Picture grey = Picture.create(64, 48, ColorSpace.YUV420J);
        PipedInputStream pipe = new PipedInputStream(1 << 16);
        PipedOutputStream feed = new PipedOutputStream(pipe);
        // Caps each read at 5 bytes.
        InputStream fewBytes = new FilterInputStream(pipe) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 5)); // start codes straddle the reads
            }
        };
        H264VideoStreamPlayer player = new H264VideoStreamPlayer(fewBytes, (p, id, bitmap) -> pictures.add(bitmap));
        player.start();
        feed.write("junk".getBytes());
        // One encoder encodes all three frames, so only the first carries parameter sets and an
        // IDR slice.
        for (int i = 0; i < 3; i++) { // SPS PPS IDR, P, P
            ByteBuffer nals = encoder.encodeFrame(grey, ByteBuffer.allocate(encoder.estimateBufferSize(grey))).getData();
            feed.write(nals.array(), nals.position(), nals.remaining());
        }
        feed.flush();
        await(() -> pictures.size() == 2);
        // Leaves the player time to decode a third picture too early before the count is checked
        // again.
        Thread.sleep(300);
        assertEquals(2, pictures.size()); // the last P slice waits for the next start code
        // A 4-byte start code followed by an H.264 access unit delimiter (type 9) ends the last P
        // slice, so it decodes; the delimiter itself stays pending.
        feed.write(new byte[] {0, 0, 0, 1, 9, (byte) 0xF0});
        feed.flush();
        await(() -> pictures.size() == 3);
        // Stops the thread and closes the feed so a blocked read returns; join is bounded at 2 s.
        player.stopThread();
        feed.close();
        player.join(2000);
        for (Bitmap b : pictures) {
            assertEquals(64, b.getWidth());
            assertEquals(48, b.getHeight());
        }
    }

    @Test
    public void playerEndsWhenItsStreamEndsOrBreaks() throws Exception {
        H264Encoder encoder = H264Encoder.createH264Encoder();
        Picture grey = Picture.create(64, 48, ColorSpace.YUV420J);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(new byte[1024 * 1024 + 7]); // more than the buffer holds, with no start code
        for (int i = 0; i < 3; i++) {
            ByteBuffer nals = encoder.encodeFrame(grey, ByteBuffer.allocate(encoder.estimateBufferSize(grey))).getData();
            stream.write(nals.array(), nals.position(), nals.remaining());
        }
        H264VideoStreamPlayer player = new H264VideoStreamPlayer(new ByteArrayInputStream(stream.toByteArray()),
                (p, id, bitmap) -> pictures.add(bitmap));
        player.start();
        // Reaching end of stream must end the player within 5 s, even after an oversized prefix
        // with no start code.
        player.join(5000);
        assertFalse("the player ends with its stream", player.isAlive());
        assertEquals(2, pictures.size()); // the last P slice had no start code after it

        // Every read throws, as on a reset connection; InputStream's default bulk read calls this
        // read(), so bulk reads fail too.
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        };
        player = new H264VideoStreamPlayer(broken, (p, id, bitmap) -> pictures.add(bitmap));
        player.start();
        player.join(5000);
        assertFalse("the player ends when its stream breaks", player.isAlive());
    }
}
