/*
 * Drives the single-camera and DVR live screens through the app's activities and checks that a new
 * bitmap of the expected size and channel colour replaces the one showing. The trigger is opening
 * a screen, swiping, picking a stream or channel, or rotating. liveView finds the image container
 * on the pager's current page. awaitPicture remembers the drawable showing when it is called, so
 * only a later replacement counts. Tests also count the HTTP requests each Device records, to tell
 * which CGI path and stream the app asked for, and stop or start a Device to cover cameras that go
 * offline.
 */
package com.bridanix.Bridanix_Camera_Viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridanix.Bridanix_Camera_Viewer.DatabaseManager.IPCamDatabase;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.IPCamController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeSite;
import com.bridanix.Bridanix_Camera_Viewer.QuadDvrView.QuadDvrView;
import com.bridanix.Bridanix_Camera_Viewer.SingleDvrView.SingleDvrView;
import com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView.SingleIPCamPageFragment;
import com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView.SingleIPCamPagerAdapter;
import com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView.SingleIPCamView;
import com.bridanix.standin.Device;
import com.bridanix.standin.Frames;
import com.obnonor.hunt.streaming.HuntStreamManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Live views (J11-J13, J22 single) against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest extends StandInTest {

    /** The live view of the single view's current page. */
    private static View liveView(SingleIPCamView single) {
        // The container is looked up on the current pager page each time, so after a swipe or a
        // channel change the caller must call liveView again to reach the new page's view.
        ViewPager pager = (ViewPager) single.findViewById(R.id.single_viewpager_fragment);
        // If getItem returns a fragment whose view has not been created yet, Fragment.getView() is
        // null and the lookup below throws a NullPointerException.
        SingleIPCamPageFragment page = (SingleIPCamPageFragment)
                ((SingleIPCamPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        return page.getView().findViewById(R.id.ipcam_single_image);
    }

    /** Waits until the live view shows a new w x h picture in the stand-in's colour of channel ch. */
    private static void awaitPicture(View liveView, final int w, final int h, int ch) throws Exception {
        // The live view must be a ViewGroup whose first child is the ImageView, otherwise one of
        // these casts throws ClassCastException.
        final ImageView image = (ImageView) ((ViewGroup) liveView).getChildAt(0);
        // The drawable is captured before waiting and compared by identity, so a picture already
        // on screen, such as the previous page's last frame, is never accepted as the new one.
        final Drawable shown = image.getDrawable();
        // The expected packed RGB colour for channel ch, compared below one byte at a time.
        final int rgb = Frames.channelColor(ch);
        await(w + "x" + h + " picture of channel " + ch, () -> {
            Drawable d = image.getDrawable();
            if (d == shown || !(d instanceof BitmapDrawable)) return false;
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            if (b.getWidth() != w || b.getHeight() != h) return false;
            // One pixel is sampled 8 in from the right edge at half height; for a 640x480 frame
            // that is (632, 240).
            int p = b.getPixel(w - 8, h / 2);
            // Shifts 0, 8 and 16 cover the blue, green and red bytes of the ARGB int, so alpha is
            // not compared. Each byte may differ by up to 24: expected red 200 passes at 220 and
            // fails at 230.
            for (int shift = 0; shift < 24; shift += 8) {
                if (Math.abs(((p >> shift) & 255) - ((rgb >> shift) & 255)) > 24) return false;
            }
            return true;
        });
    }

    @Test
    public void onlineCameraShowsItsFirstJpegThenItsStream() throws Exception {
        Device cam = store(Device.ipCam("Cam A"));
        Device onQ = store(Device.onQ("Cam B"));
        app.enterIPCamMode();

        // Row 0 is Cam A. Its first picture is 640x480 in channel 0's colour, and the VGA snapshot
        // count below shows that a JPEG was fetched for it.
        SingleIPCamView single = open(SingleIPCamView.class, tapRow(0));
        awaitPicture(liveView(single), 640, 480, 0);
        assertTrue(cam.countRequests("/GetImage.cgi?Size=vga") > 0);
        close(single);

        // a stop right after the start: the stream still connecting is closed and plays nothing
        HuntStreamManager manager = HuntStreamManager.getInstance();
        AtomicInteger pictures = new AtomicInteger();
        // Drives the HuntStreamManager singleton directly on camera 0, so start and stop can run
        // back to back with no screen in between. The 0 passed here matches the Video=0 request
        // counted below.
        manager.setNode(pool.getIPCam(0), 0);
        manager.setListener((ch, time, bitmap) -> pictures.incrementAndGet());
        // The count is taken before start, so the wait below only passes on a request made by this
        // start. The trailing space ends the match right after the value.
        int streams = cam.countRequests("/GetStream.cgi?Video=0 ");
        manager.start();
        manager.stop();
        // Waiting for the request shows that the stream really began connecting, so the zero count
        // below tests what the stop did rather than a start that never ran.
        await("stream request", () -> cam.countRequests("/GetStream.cgi?Video=0 ") > streams);
        for (int i = 0; i < 40 && pictures.get() == 0; i++) Thread.sleep(100); // up to 4 s for a picture
        assertEquals(0, pictures.get());

        // the OnQ camera plays MJPEG, which the stand-in draws 640x480
        single = open(SingleIPCamView.class, tapRow(1));
        awaitPicture(liveView(single), 640, 480, 0);
        close(single);

        // gone offline since it connected: its MJPEG stream does not open, and leaving is safe
        onQ.stop();
        // Opening and closing at once must not throw while the camera no longer answers.
        close(open(SingleIPCamView.class, tapRow(1)));

        // and open while it is offline: the MJPEG error moves on to JPEG snapshots, polled until it is back
        single = open(SingleIPCamView.class, tapRow(1));
        Thread.sleep(2000); // time for its MJPEG stream to fail to open
        onQ.start();
        // The restarted Device must receive CIF snapshot requests, which shows that the view fell
        // back to polling after the MJPEG failure and kept polling.
        await("JPEG polling", () -> onQ.countRequests("/GetImage.cgi?Size=cif") > 0);
        close(single);
    }

    @Test
    public void swipeAndCameraSelectMoveToTheOtherCamerasStream() throws Exception {
        store(Device.ipCam("Cam A"));
        // This site is given to store in place of the default one. Its final false is the setting
        // that stream select later stores for Medium.
        NodeSite medium = new NodeSite("Cam B", "127.0.0.1", "0", "admin", "admin", true, false);
        store(Device.ipCam("Cam B"), medium); // Medium: stream 1, drawn 320x240 as channel 1
        app.enterIPCamMode();
        SingleIPCamView single = open(SingleIPCamView.class, tapRow(0));
        awaitPicture(liveView(single), 640, 480, 0);

        // changePage is called on the class, not on single, and the picture below is still awaited
        // in single.
        SingleIPCamView.changePage(false); // a fling to the next page
        // Cam B's page shows 320x240 in channel 1's colour.
        awaitPicture(liveView(single), 320, 240, 1);
        // The app's selected camera follows the swipe to index 1.
        assertEquals(1, (int) app.getIPCamSelected());
        assertEquals(View.VISIBLE, ((View) liveView(single).getParent()).findViewById(R.id.single_snapshot).getVisibility());
        assertEquals(View.VISIBLE, single.findViewById(R.id.btn_stream).getVisibility());

        single.findViewById(R.id.btn_channel).performClick();
        // Tapping item 0 in the camera dialog's list goes back to Cam A.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        awaitPicture(liveView(single), 640, 480, 0);
        assertEquals(0, (int) app.getIPCamSelected());
        // The page Cam A returns to shows its single_alert view.
        assertEquals(View.VISIBLE, ((View) liveView(single).getParent()).findViewById(R.id.single_alert).getVisibility());
    }

    @Test
    public void streamSelectStoresMediumAndRestartsOnTheOtherStream() throws Exception {
        Device cam = store(Device.ipCam("Cam A"));
        app.enterIPCamMode();
        SingleIPCamView single = open(SingleIPCamView.class, tapRow(0));
        awaitPicture(liveView(single), 640, 480, 0);

        View stream = single.findViewById(R.id.btn_stream);
        assertEquals(View.VISIBLE, stream.getVisibility());
        stream.performClick();
        // After the stream change the picture becomes 320x240 in channel 1's colour, and the
        // camera is asked for Video=1.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0); // Medium
        awaitPicture(liveView(single), 320, 240, 1);
        assertTrue(cam.countRequests("/GetStream.cgi?Video=1 ") > 0);
        ArrayList<IPCamController> stored = new ArrayList<IPCamController>();
        // Reloads the IP cameras from the database into a fresh list, so the assertion checks the
        // stored row and not the in-memory site.
        new IPCamDatabase(app, stored, new ArrayList<DvrController>()).initiateIPCamPool();
        assertFalse(stored.get(0).getSite().getHighQuality());
    }

    @Test
    public void dvrChannelViewShowsTheChannelAndMovesBetweenChannels() throws Exception {
        Device dvr = store(Device.dvr("Dvr A", 4));
        app.enterDvrMode();
        QuadDvrView quad = open(QuadDvrView.class, tapRow(0));
        // Tapping box 2 starts the channel's activity. Idling the main looper lets that start run
        // before its intent is taken, and the intent is then opened as its own screen once the
        // quad view is closed.
        quad.findViewById(R.id.quad_view_box2).performClick();
        ShadowLooper.idleMainLooper();
        Intent channel = shadowOf(app).getNextStartedActivity();
        close(quad);

        SingleIPCamView single = open(SingleIPCamView.class, channel);
        // The expected picture is 704x480 in channel 1's colour.
        awaitPicture(liveView(single), 704, 480, 1);
        single.findViewById(R.id.btn_dvr_channel).performClick();
        // Choosing item 3 moves to channel 3. The count below checks that the DVR received a
        // request carrying that exact CH_ENABLE text.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
        awaitPicture(liveView(single), 704, 480, 3);
        assertEquals(3, (int) app.getChannelSelected());
        assertTrue(dvr.countRequests("&CH_ENABLE=0001000000000000&") > 0);
    }

    @Test
    public void singleDvrViewShowsItsChannelAndMovesByButtonAndFling() throws Exception {
        // Dvr A has one channel and Dvr B has four, so Dvr B is index 1 below.
        store(Device.dvr("Dvr A", 1));
        store(Device.dvr("Dvr B", 4));
        app.enterDvrMode();
        SingleDvrView one = open(SingleDvrView.class, tapRow(0));
        awaitPicture(one.findViewById(R.id.ipcam_single_image), 704, 480, 0);
        // turned on its side, the landscape layout's picture shows the channel
        RuntimeEnvironment.setQualifiers("+land");
        // The last entry of screens is taken to be the one just opened. After the configuration
        // change the picture must arrive again in the rebuilt landscape layout.
        screens.get(screens.size() - 1).configurationChange();
        awaitPicture(one.findViewById(R.id.ipcam_single_image), 704, 480, 0);
        // Portrait is set back so the steps that follow use the portrait layout.
        RuntimeEnvironment.setQualifiers("+port");
        close(one);

        // a DVR of several channels, opened as QuadDvrHandler opens it
        app.setDvrSelected(1);
        app.setChannelSelected(0);
        SingleDvrView four = open(SingleDvrView.class, new Intent(app, SingleDvrView.class));
        awaitPicture(four.findViewById(R.id.ipcam_single_image), 704, 480, 0);
        four.findViewById(R.id.btn_channel).performClick();
        // Item 2 of the channel dialog moves to channel 2.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        awaitPicture(four.findViewById(R.id.ipcam_single_image), 704, 480, 2);

        View frame = four.findViewById(R.id.ipcam_single_linearlayout);
        // A drag along y 100 from x 300 to 50 within 20 ms is handled as a fling to the next
        // channel. It moves channel 2 to channel 3, the last of four, and the page label then
        // reads 4/4.
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 180, 100, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 100, 0));
        awaitPicture(four.findViewById(R.id.ipcam_single_image), 704, 480, 3);
        assertEquals("4/4", ((TextView) four.findViewById(R.id.ipcam_single_page)).getText().toString());
    }
}
