package com.bridanix.Bridanix_Camera_Viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.bridanix.Bridanix_Camera_Viewer.QuadDvrView.QuadDvrView;
import com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView.SingleIPCamPageFragment;
import com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView.SingleIPCamPagerAdapter;
import com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView.SingleIPCamView;
import com.bridanix.standin.Audio;
import com.bridanix.standin.Device;
import com.obnonor.android.decoder.MuLawDecoder;
import com.obnonor.android.encoder.UlawEncoderInputStream;
import com.obnonor.hunt.streaming.HuntStreamManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Audio listen (J17) and two-way talk (J18) against the device stand-in; the mu-law rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest extends StandInTest {

    /**
     * These are the exact bytes the camera must receive first on the talk connection, before any
     * chunk.
     */
    private static final byte[] CHAT_START = {0x33, 0x32, 0x39, 0x37, 0x14, 0x0b, 0x01, 0x78, 0, (byte) 0x80, 0, 0,
        0x07, 0, 0, (byte) 0xfe, 0, (byte) 0x80, 0, (byte) 0x80, 0x02, 0x41, 0x00};

    /** The 16-bit samples written to AudioTracks as 8 kHz mono PCM. */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Only 8 kHz mono 16-bit writes are collected. Other tracks are ignored.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, bytes, format) -> {
        if (format.getSampleRate() == 8000 && format.getChannelCount() == 1
                && format.getEncoding() == AudioFormat.ENCODING_PCM_16BIT) {
            // Writes come from the player thread and reads from the test thread, so both sides
            // lock played.
            synchronized (played) {
                played.write(bytes, 0, bytes.length);
            }
        }
    };
    /** How many samples the microphone gave; sample i is mic(i). */
    private final AtomicInteger micSamples = new AtomicInteger();

    @Before
    public void fakeSpeakerAndMicrophone() {
        ShadowAudioTrack.addAudioDataListener(speaker);
        // Fills little-endian samples from the counter and always reports the full size, so reads
        // are never short.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    short s = mic(micSamples.getAndIncrement());
                    buf[i] = (byte) s;
                    buf[i + 1] = (byte) (s >> 8);
                }
                return size;
            }
        });
    }

    @After
    public void removeSpeakerAndMicrophone() {
        closeScreens();
        HuntStreamManager.getInstance().stop(); // the streams end before the speaker and microphone go
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
    }

    /** A sawtooth over -20000..19999. */
    private static short mic(long i) {
        // The multiplier 331 shares no factor with 40000, so the saw repeats only every 40000
        // samples. i = 0 gives -20000 and i = 1 gives -19669.
        return (short) ((i * 331) % 40000 - 20000);
    }

    /** Opens the list, taps row 0 and opens what it starts (a DVR: channel 1 of its quad view). */
    private SingleIPCamView openSingle(boolean dvr) throws Exception {
        Intent next = tapRow(0);
        close(screens.get(0).get()); // the list
        if (dvr) {
            QuadDvrView quad = open(QuadDvrView.class, next);
            quad.findViewById(R.id.quad_view_box2).performClick();
            ShadowLooper.idleMainLooper();
            next = shadowOf(app).getNextStartedActivity();
            close(quad);
        }
        return open(SingleIPCamView.class, next);
    }

    /** Waits until the page shows pictures of the device's stream (not only its first JPEG). */
    private static void awaitStream(SingleIPCamView single) throws Exception {
        ViewPager pager = (ViewPager) single.findViewById(R.id.single_viewpager_fragment);
        SingleIPCamPageFragment page = (SingleIPCamPageFragment)
                ((SingleIPCamPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        // The picture is the first child of the live view.
        final ImageView image = (ImageView) ((ViewGroup) page.getView().findViewById(R.id.ipcam_single_image)).getChildAt(0);
        final Set<Drawable> shown = new HashSet<Drawable>();
        await("stream pictures", () -> {
            Drawable d = image.getDrawable();
            if (d instanceof BitmapDrawable) shown.add(d);
            // Drawables are compared by identity, so three distinct pictures mean frames are still
            // arriving.
            return shown.size() >= 3;
        });
    }

    /** Presses the audio button and picks item {@code item} of the dialog of {@code items} items. */
    private static void audioDialog(SingleIPCamView single, int button, int items, int item) {
        single.findViewById(button).performClick();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(items, list.getCount());
        list.performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    private short[] played() {
        byte[] b;
        synchronized (played) {
            b = played.toByteArray();
        }
        short[] s = new short[b.length / 2];
        // Each pair of bytes is little-endian: the low byte is masked and the high byte keeps its
        // sign.
        for (int i = 0; i < s.length; i++) s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
        return s;
    }

    /** True when the samples from {@code from} are the stand-in's tone at some phase, within mu-law's step. */
    private static boolean isTone(short[] w, int from) {
        // Every phase of the tone is tried. The samples from "from" to the end must all fit that
        // one phase.
        for (int phase = 0; phase < Audio.TONE_PERIOD; phase++) {
            int i = from;
            while (i < w.length && near(w[i], Audio.tone(i + phase))) i++;
            if (i == w.length) return true;
        }
        return false;
    }

    private static boolean near(int got, int want) {
        // The tolerance grows with the sample: 8000 allows 500 + 16 = 516.
        return Math.abs(got - want) <= Math.abs(want) / 16 + 16;
    }

    /** Waits for the listen audio to play the tone, then for "audio off" to end it. */
    private void listen(SingleIPCamView single, int button) throws Exception {
        awaitStream(single);
        audioDialog(single, button, 2, 0); // audio on
        // 6400 samples are 0.8 s at 8 kHz.
        await("tone played", () -> played().length >= 6400);
        short[] w = played();
        // Only the last 1600 samples (0.2 s) are compared with the tone.
        assertTrue(isTone(w, w.length - 1600));
        audioDialog(single, button, 2, 1); // audio off
        assertStill(() -> played().length);
    }

    /** Asserts that a count no longer grows. */
    private static void assertStill(IntSupplier count) throws Exception {
        ShadowLooper.idleMainLooper();
        // The first wait lets data already under way arrive. Then 300 ms must add nothing.
        Thread.sleep(200);
        int before = count.getAsInt();
        Thread.sleep(300);
        assertEquals(before, count.getAsInt());
    }

    @Test
    public void audioOnPlaysTheDevicesToneUntilAudioOff() throws Exception {
        Device cam = store(Device.ipCam("Cam A"));
        app.enterIPCamMode();
        listen(openSingle(false), R.id.btn_audio);
        assertTrue(cam.countRequests("/GetStream.cgi?Audio=0") > 0);
        close(screens.get(0).get());

        // a DVR sends its channel's audio records once asked, on the lower-quality stream
        pool.getIPCamList().clear();
        Device dvr = store(Device.dvr("Dvr A", 4));
        app.enterDvrMode();
        // Cleared so that the DVR part checks only its own audio.
        synchronized (played) {
            played.reset();
        }
        listen(openSingle(true), R.id.btn_dvr_audio);
        assertTrue(dvr.countRequests("nDISP=1&nGROUP=0&CH_ENABLE=0100000000000000&AUDIO_ENABLE=1") > 0);
        assertTrue(dvr.countRequests("nDISP=0&nGROUP=1&CH_ENABLE=0100000000000000&AUDIO_ENABLE=0") > 0);
    }

    @Test
    public void twoWayOnSendsTheMicrophoneAsMuLawUntilTwoWayOff() throws Exception {
        final Device cam = store(Device.ipCam("Cam A").setTwoWay(true));
        app.enterIPCamMode();
        SingleIPCamView single = openSingle(false);
        awaitStream(single);
        audioDialog(single, R.id.btn_audio, 4, 2); // two-way on
        // The count is in bytes and includes the chunk headers.
        await("talk", () -> cam.talkReceived().length > 30000);
        audioDialog(single, R.id.btn_audio, 4, 3); // two-way off
        assertStill(() -> cam.talkReceived().length);
        // The microphone must stop being read too, not only sending.
        assertStill(micSamples::get);
        byte[] got = cam.talkReceived();
        assertEquals(1, cam.countRequests("GET /Chatting.cgi?Chatting=1 HTTP/1.1"));
        assertArrayEquals(CHAT_START, Arrays.copyOf(got, CHAT_START.length));
        // then chunks: a 20-byte "3297" header of type 5 with the length, and the mu-law bytes
        ByteArrayOutputStream mulaw = new ByteArrayOutputStream();
        // The loop goes on while a whole 20-byte header still fits.
        for (int p = CHAT_START.length; p + 20 <= got.length; ) {
            assertArrayEquals(new byte[] {0x33, 0x32, 0x39, 0x37, 0x14, 0x05}, Arrays.copyOfRange(got, p, p + 6));
            // The length drops the low bit of byte 12. Bytes 0x40 0x01 0x00 give 32 + 128 = 160.
            int n = ((got[p + 12] & 0xff) >> 1) | ((got[p + 13] & 0xff) << 7) | ((got[p + 14] & 0xff) << 15);
            // The last chunk may be cut short by the end of what was received.
            mulaw.write(got, p + 20, Math.min(n, got.length - p - 20));
            // p can step past the end, which ends the loop.
            p += 20 + n;
        }
        assertMicrophone(mulaw.toByteArray());
        // two-way off at once after on: the talk socket still connecting is closed, nothing is recorded
        HuntStreamManager.getInstance().setChat(true);
        HuntStreamManager.getInstance().setChat(false);
        assertStill(micSamples::get);
        assertStill(() -> cam.talkReceived().length);
        close(screens.get(0).get());

        // a DVR takes raw mu-law on the talk socket of its stream's session and channel
        pool.getIPCamList().clear();
        final Device dvr = store(Device.dvr("Dvr A", 4).setTwoWay(true));
        app.enterDvrMode();
        // The counter is reset so that the DVR's first mu-law byte compares with mic(0).
        micSamples.set(0);
        single = openSingle(true);
        awaitStream(single);
        audioDialog(single, R.id.btn_dvr_audio, 4, 2);
        await("talk", () -> dvr.talkReceived().length > 30000);
        audioDialog(single, R.id.btn_dvr_audio, 4, 3);
        assertStill(() -> dvr.talkReceived().length);
        String session = null;
        for (String line : dvr.requestLines()) {
            // The session comes from the last SetCHEnable request seen.
            if (line.contains("/SetCHEnable.cgi?session=")) session = line.replaceAll(".*session=(\\w+)&.*", "$1");
        }
        assertEquals(1, dvr.countRequests("GET /SendChatting.cgi?session=" + session + "&CH=1 HTTP/1.1"));
        assertMicrophone(dvr.talkReceived());
    }

    /** The mu-law bytes decode back to the microphone's samples, in order from the first. */
    private static void assertMicrophone(byte[] mulaw) {
        // decode() returns null for zero length, so mulaw must not be empty.
        short[] pcm = MuLawDecoder.decode(mulaw, 0, mulaw.length);
        for (int i = 0; i < pcm.length; i++) {
            if (!near(pcm[i], mic(i))) fail("sample " + i + ": " + pcm[i] + " for " + mic(i));
        }
    }

    @Test
    public void audioButtonWithoutPushStateOrAudioShowsTheCodesToasts() throws Exception {
        store(Device.ipCam("Old fw").setRegisterNotFound(true));
        store(Device.ipCam("No mac").setRegisterNotFound(true).setMac(""));
        store(Device.ipCam("No audio").setAudio(false));
        app.enterIPCamMode();
        SingleIPCamView single = openSingle(false);
        // the list sorts them by name
        String[] toasts = {"this's device unsupport Audio!!!", app.getString(R.string.warning_mesg_AUTH_unsupported),
            app.getString(R.string.warning_mesg_FW_unsupported)};
        for (int page = 0; page < toasts.length; page++) {
            if (page > 0) SingleIPCamView.changePage(false);
            awaitStream(single);
            Dialog shown = ShadowDialog.getLatestDialog();
            single.findViewById(R.id.btn_audio).performClick();
            assertEquals(toasts[page], ShadowToast.getTextOfLatestToast());
            // The same dialog is still the latest, so the press showed only a toast and opened no
            // dialog.
            assertSame(shown, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void muLawCodesRoundTripAndPeakReadsTheByteCount() throws Exception {
        // every code decodes to a sample that encodes back to it (0x7F, the second zero, gives 0xFF)
        byte[] codes = new byte[256];
        for (int i = 0; i < 256; i++) codes[i] = (byte) i;
        byte[] pcm = le(MuLawDecoder.decode(codes, 0, 256));
        byte[] back = new byte[256];
        // 256 codes are 512 PCM bytes, within the 1024-byte buffer, so one read returns them all.
        assertEquals(256, new UlawEncoderInputStream(new ByteArrayInputStream(pcm), 32767).read(back));
        for (int i = 0; i < 256; i++) assertEquals(i == 0x7F ? 0xFF : i, back[i] & 0xff);

        // any sample comes back within half of mu-law's step
        short[] all = new short[65536];
        for (int i = 0; i < all.length; i++) all[i] = (short) (i - 32768);
        byte[] mulaw = new byte[all.length];
        // With a peak of 32767, -32768 is clipped to -32767 before encoding.
        UlawEncoderInputStream.encode(le(all), 0, mulaw, 0, 2 * all.length, 32767);
        short[] decoded = MuLawDecoder.decode(mulaw, 0, mulaw.length);
        for (int i = 0; i < all.length; i++) {
            // The allowed error grows with the magnitude: 1000 allows 1132 / 32 + 1 = 36.
            if (Math.abs(decoded[i] - all[i]) > (Math.abs(all[i]) + 132) / 32 + 1) fail(all[i] + " came back " + decoded[i]);
        }

        // the peak of length bytes (not samples) of 16-bit little-endian PCM from offset
        byte[] chunk = le(new short[] {100, -300, 200, -32768, 5000});
        // Bytes 0..5 are 100, -300 and 200, so the peak is 300.
        assertEquals(300, UlawEncoderInputStream.maxAbsPcm(chunk, 0, 6));
        // From offset 2 the samples are -300, 200 and -32768. Its absolute value stays 32768.
        assertEquals(32768, UlawEncoderInputStream.maxAbsPcm(chunk, 2, 6));
    }

    private static byte[] le(short[] s) {
        byte[] b = new byte[2 * s.length];
        for (int i = 0; i < s.length; i++) {
            b[2 * i] = (byte) s[i];
            b[2 * i + 1] = (byte) (s[i] >> 8);
        }
        return b;
    }
}
