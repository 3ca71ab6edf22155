/*
 * Runs the SD-card browsing flow against a Device with two days of SD-card entries. A row tap in
 * the camera list opens the single-camera screen, and its SD-card button starts LogBrowser. The
 * browser's one ListView shows dates first, then a date's entries; an entry opens a picture or a
 * slide show in place, or starts PushVideoActivity, and the back key returns to the entries. rows
 * and picture are conditions polled through the inherited await with the PLAY tick, so delayed
 * messages come due.
 */
package com.bridanix.Bridanix_Camera_Viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bridanix.Bridanix_Camera_Viewer.ListIPCamView.ListIPCamView;
import com.bridanix.Bridanix_Camera_Viewer.LogBrowser.LogBrowser;
import com.bridanix.Bridanix_Camera_Viewer.PushVideo.PushVideoActivity;
import com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView.SingleIPCamView;
import com.bridanix.standin.Device;
import com.bridanix.standin.Frames;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SdCardTest extends StandInTest {
    /**
     * Kept so the test can ask the Device which paths the app requested; store starts it and
     * tearDown stops it.
     */
    Device cam;

    /** The list shows count dates (or count entries). */
    static BooleanSupplier rows(final ListView list, final int count, final boolean dates) {
        return () -> {
            // Tells date rows from entry rows by whether row 0 has a log_content view, so the list
            // is expected to hold a row whenever this is polled.
            boolean dateRow = list.getAdapter().getView(0, null, list).findViewById(R.id.log_content) != null;
            return list.getAdapter().getCount() == count && dateRow == dates;
        };
    }

    static String entry(ListView list, int position) {
        android.view.View row = list.getAdapter().getView(position, null, list);
        // Joins the row's time, type and extension texts with single spaces, the form the
        // assertions below compare against.
        return ((TextView) row.findViewById(R.id.log_time)).getText() + " " + ((TextView) row.findViewById(R.id.log_type)).getText()
                + " " + ((TextView) row.findViewById(R.id.log_ext)).getText();
    }

    static BooleanSupplier picture(final ImageView view, final int width) {
        // A null or non-bitmap drawable fails the instanceof check, so polling before an image
        // arrives returns false rather than throwing.
        return () -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width;
    }

    @Test
    public void sdCardDatesEntriesPictureSetAndClip() throws Exception {
        // One picture on the first day; on the second, a picture, a clip and an entry whose name
        // has no time digits, which the browser lists as a set.
        cam = store(Device.ipCam("Porch").addSdCardEntries("20261211", "090000c.jpg")
                .addSdCardEntries("20261212", "143005a.jpg", "143210n.avi", "14oclock"));
        app.enterIPCamMode();
        ListIPCamView cams = Robolectric.buildActivity(ListIPCamView.class).setup().get();
        // The list shows a dialog while it sorts, and row 0 is only meaningful once that dialog
        // has closed.
        await("sorted list", PLAY, () -> !ShadowDialog.getLatestDialog().isShowing());
        ((ListView) cams.findViewById(R.id.ipcam_list_view)).performItemClick(null, 0, 0);
        ActivityController<SingleIPCamView> single = Robolectric.buildActivity(SingleIPCamView.class,
                shadowOf(cams).getNextStartedActivity()).setup();
        single.get().findViewById(R.id.btn_sdcard).performClick();
        Intent sdCard = shadowOf(single.get()).getNextStartedActivity();
        // Closes the camera screen as StandInTest.close does: pause, run the messages the pause
        // posts, then stop and destroy. The browser below is not opened through open, so tearDown
        // does not close it.
        single.pause();
        ShadowLooper.idleMainLooper();
        single.stop().destroy();

        LogBrowser browser = Robolectric.buildActivity(LogBrowser.class, sdCard).setup().get();
        final ListView list = (ListView) browser.findViewById(R.id.log_dialog_list);
        // Two date rows, newest first, shown with dashes between year, month and day.
        await("dates", PLAY, rows(list, 2, true));
        assertEquals("2026-12-12", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.log_content)).getText().toString());

        list.performItemClick(null, 0, 0);
        await("entries", PLAY, rows(list, 3, false));
        // newest first: the hourly set, the clip, the picture
        assertEquals("14oclock " + app.getString(R.string.log_type_s) + " " + app.getString(R.string.log_ext_avi), entry(list, 0));
        // A file name's leading digits read as h:m:s and its letter picks the type string:
        // 143210n.avi reads as 14:32:10, type n, extension avi.
        assertEquals("14:32:10 " + app.getString(R.string.log_type_n) + " " + app.getString(R.string.log_ext_avi), entry(list, 1));
        assertEquals("14:30:05 " + app.getString(R.string.log_type_a) + " " + app.getString(R.string.log_ext_jpg), entry(list, 2));

        // Row 2 is the picture; the browser shows it in place, and the test expects it 176 pixels
        // wide.
        list.performItemClick(null, 2, 0);
        ImageView image = (ImageView) browser.findViewById(R.id.log_browser_image);
        await("picture", PLAY, picture(image, 176));

        // Back returns from the picture to the same three entries, not to the dates.
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await("entries", PLAY, rows(list, 3, false));
        list.performItemClick(null, 0, 0);
        final SeekBar seek = (SeekBar) browser.findViewById(R.id.log_browser_seek);
        // Row 0, the set, opens a slide show whose seek bar turns enabled once it is ready; its
        // max of 2 is then checked.
        await("slide show", PLAY, () -> seek.isEnabled());
        assertEquals(2, seek.getMax());
        assertEquals(android.view.View.VISIBLE, seek.getVisibility());
        // The Device must have been asked for a picture inside the set's folder, by its path.
        assertTrue(cam.awaitRequest("/14oclock/140200c.jpg", 0));

        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await("entries", PLAY, rows(list, 3, false));
        // Row 1, the clip, does not stay in the browser but starts the video player.
        list.performItemClick(null, 1, 0);
        Intent clip = shadowOf(browser).getNextStartedActivity();
        assertEquals(PushVideoActivity.class.getName(), clip.getComponent().getClassName());
        PushVideoActivity player = Robolectric.buildActivity(PushVideoActivity.class, clip).setup().get();
        // The player's time label joins the date folder name and the entry's h:m:s with a space.
        assertEquals("20261212 14:32:10", ((TextView) player.findViewById(R.id.push_video_time)).getText().toString());
        await("clip picture", PLAY, picture((ImageView) player.findViewById(R.id.log_browser_image), 320));
        final SeekBar progress = (SeekBar) player.findViewById(R.id.log_browser_seek);
        // Playback is done when progress reaches the max of 2, matching the 00:02 duration checked
        // next.
        await("clip played", PLAY, () -> progress.getMax() == 2 && progress.getProgress() == 2);
        assertEquals("00:02", ((TextView) player.findViewById(R.id.video_duration)).getText().toString());
        Bitmap last = ((BitmapDrawable) ((ImageView) player.findViewById(R.id.log_browser_image)).getDrawable()).getBitmap();
        // the clip's tenth frame, whose background is the stand-in's tenth colour
        int shown = last.getPixel(300, 110), drawn = Frames.channelColor(9);
        // Compares the blue, green and red bytes (shifts 0, 8 and 16), each within 24 to allow for
        // lossy decoding; alpha is not compared.
        for (int shift = 0; shift <= 16; shift += 8)
            assertEquals((drawn >> shift) & 0xff, (shown >> shift) & 0xff, 24);
    }
}
