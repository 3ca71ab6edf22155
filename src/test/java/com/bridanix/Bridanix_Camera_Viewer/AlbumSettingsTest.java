/*
 * Robolectric tests of the snapshot album and the settings screen. JPEG files written into the
 * snapshot folder must show in ImageViewer as numbered pages that a horizontal fling turns, and an
 * empty album shows a message. The interval chosen in SettingView's spinner must be stored in the
 * SETTING preferences and selected again when the screen is built anew.
 */
package com.bridanix.Bridanix_Camera_Viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bridanix.Bridanix_Camera_Viewer.image.ImageViewer;
import com.bridanix.Bridanix_Camera_Viewer.setting.SettingView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AlbumSettingsTest {

    /**
     * Writes a solid-colour 640x480 JPEG under name into the default snapshot folder, making the
     * folder first, and returns the file; distinct colours give the two pages different pictures.
     */
    private static File snapshot(String name, int color) throws Exception {
        File dir = new File(IPCamApplication.SNAPSHOT_PATH_DEFAULT);
        dir.mkdirs();
        File f = new File(dir, name);
        Bitmap bm = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888); // a camera's VGA
        bm.eraseColor(color);
        FileOutputStream out = new FileOutputStream(f);
        bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return f;
    }

    /**
     * One finger down, moved through the midpoint and lifted within 20 ms on the row y = 100; a
     * right-to-left run like 400 to 50 is what turns the album to the next picture below.
     */
    private static void fling(ImageViewer viewer, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void albumShowsTheSnapshotsAndFlipsToTheNext() throws Exception {
        snapshot("front_20261212_101010.jpg", Color.RED);
        snapshot("back_20261212_101011.jpg", Color.BLUE);
        // A file that is not a picture sits in the same folder, and the counter must still read
        // 1/2, so only the two JPEGs count as pages.
        new File(IPCamApplication.SNAPSHOT_PATH_DEFAULT, "notes.txt").createNewFile();
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class).setup().get();
        ViewFlipper flipper = (ViewFlipper) viewer.findViewById(R.id.image_viewer);
        TextView message = (TextView) viewer.findViewById(R.id.image_viewer_message);
        assertEquals("1/2", message.getText().toString());
        // The first page's tag is kept so that after the fling the test can tell the flipper now
        // holds a different view.
        Object first = flipper.getChildAt(0).getTag();
        assertNotNull(((ImageView) flipper.getChildAt(0)).getDrawable());
        // decoded at the viewer's scale (640 / 250 = 2), not at full size
        assertEquals(320, ((BitmapDrawable) ((ImageView) flipper.getChildAt(0)).getDrawable()).getBitmap().getWidth());

        // Idling the main looper lets the work the fling posted run before the counter is read.
        fling(viewer, 400, 50);
        ShadowLooper.idleMainLooper();
        assertEquals("2/2", message.getText().toString());
        // The flipper keeps only the shown page, so the previous one is dropped rather than left
        // beside the new one.
        assertEquals(1, flipper.getChildCount());
        assertNotEquals(first, flipper.getChildAt(0).getTag());
    }

    @Test
    public void albumWithoutPicturesSaysSo() {
        // This test writes no snapshots, so the message line shows the no-picture text in place of
        // a counter.
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class).setup().get();
        assertEquals("There is no picture.",
                ((TextView) viewer.findViewById(R.id.image_viewer_message)).getText().toString());
    }

    @Test
    public void chosenIntervalIsStoredAndShownAgain() {
        ActivityController<SettingView> controller = Robolectric.buildActivity(SettingView.class).setup();
        Spinner spinner = (Spinner) controller.get().findViewById(R.id.interval);
        // Selecting position 2 and idling runs the spinner's selection listener, which writes both
        // preferences.
        spinner.setSelection(2);
        ShadowLooper.idleMainLooper();
        String entry = controller.get().getResources().getStringArray(R.array.interval)[2];
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SETTING", 0);
        // The expected INTERVAL is the entry's text before its last space read as a whole number
        // and multiplied by 1000, so an entry "10 s" would be stored as 10000.
        assertEquals(Long.parseLong(entry.substring(0, entry.lastIndexOf(' '))) * 1000L, prefs.getLong("INTERVAL", 0));
        assertEquals(2, prefs.getInt("SELECT_POS", -1));
        // The first activity is taken through pause, stop and destroy before a second one is
        // built, so the selection shown again can only come from SELECT_POS.
        controller.pause().stop().destroy();

        SettingView again = Robolectric.buildActivity(SettingView.class).setup().get();
        assertEquals(2, ((Spinner) again.findViewById(R.id.interval)).getSelectedItemPosition());
    }
}
