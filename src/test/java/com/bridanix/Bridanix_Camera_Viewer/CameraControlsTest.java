/*
 * Robolectric tests that drive the single-camera and DVR views through their controls and check
 * what the stored Device received or recorded: PTZ moves and presets, snapshots saved to disk,
 * alarm and record toasts, touch and digital zoom, the slide show and edit. PTZ and preset
 * commands reach IPCamService only as started intents; runServices replays each on its own worker
 * thread and waits for it, so request checks come after it. Small helpers find the current pager
 * page, post menu items, pick list-dialog items and build touch gestures, and most steps idle the
 * main looper so posted work has run before a check.
 */
package com.bridanix.Bridanix_Camera_Viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.bridanix.Bridanix_Camera_Viewer.ListNodeEditView.ListNodeEditView;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeSite;
import com.bridanix.Bridanix_Camera_Viewer.SingleDvrView.SingleDvrView;
import com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView.SingleIPCamPageFragment;
import com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView.SingleIPCamPagerAdapter;
import com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView.SingleIPCamView;
import com.bridanix.standin.Controls;
import com.bridanix.standin.Device;
import com.bridanix.standin.Frames;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Camera controls of the single views (J14-J16, J19, J20, edit) against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest extends StandInTest {

    /**
     * Runs after every test and removes the whole default snapshot folder tree, including folders
     * a test made, such as Album.
     */
    @After
    public void deleteSnapshots() {
        delete(new File(IPCamApplication.SNAPSHOT_PATH_DEFAULT)); // the snapshots saved here
    }

    /**
     * Depth first, because File.delete cannot remove a folder that still has entries; listFiles
     * gives null for a plain file or a missing path, which ends the recursion.
     */
    private static void delete(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File g : in) delete(g);
        f.delete();
    }

    /**
     * The fragment of the page the pager shows now, taken from the adapter at the current index.
     */
    private static SingleIPCamPageFragment page(SingleIPCamView single) {
        ViewPager pager = (ViewPager) single.findViewById(R.id.single_viewpager_fragment);
        return (SingleIPCamPageFragment) ((SingleIPCamPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    /**
     * Looked up in the current page's view rather than the whole activity, since the pager keeps
     * neighbouring pages whose views carry the same ids.
     */
    private static View pageView(SingleIPCamView single, int id) {
        return page(single).getView().findViewById(id);
    }

    /**
     * Calls onOptionsItemSelected directly with an ActionMenuItem that carries only the item id,
     * as a tap on that menu item would, then runs whatever it posted.
     */
    private static void menu(SingleIPCamView single, int id) {
        single.onOptionsItemSelected(new ActionMenuItem(single, 0, id, 0, 0, ""));
        ShadowLooper.idleMainLooper();
    }

    /** Picks an item of the latest list dialog (camera, channel, preset). */
    private static void pick(int position) {
        // Position is passed as both the position and the id; idling lets the dialog's listener
        // act before the next step.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Plays the host of the commands the views sent to IPCamService (PTZ and presets), each on the service's own thread. */
    private void runServices() throws Exception {
        // Idle first so clicks and menu items have been handled and their service intents are
        // queued.
        ShadowLooper.idleMainLooper();
        // Drains every started-service intent in order; an intent for any other command is taken
        // off the queue and not run.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            final int command = i.getIntExtra("Command", 0);
            // Only the PTZ commands and the preset commands are run; the range check counts on the
            // preset constants lying between COMMAND_IPCAM_PTZ_LOAD_POINT and
            // COMMAND_DVR_PTZ_SAVE_POINT.
            if (command == IPCamService.COMMAND_IPCAM_PTZ || command == IPCamService.COMMAND_DVR_PTZ
                    || (command >= IPCamService.COMMAND_IPCAM_PTZ_LOAD_POINT && command <= IPCamService.COMMAND_DVR_PTZ_SAVE_POINT)) {
                // A fresh service for each intent, built and created through Robolectric before
                // its onHandleIntent is called.
                final IPCamService service = Robolectric.buildService(IPCamService.class, i).create().get();
                final Intent intent = i;
                Thread worker = new Thread(() -> service.onHandleIntent(intent));
                // A daemon thread, so a command that never returns cannot keep the test JVM
                // running.
                worker.setDaemon(true);
                worker.start();
                // Waits at most 20 s per command; a command still retrying after that fails the
                // test, which is the whole check when the server has stopped.
                worker.join(20000);
                assertFalse("command " + command + " still running", worker.isAlive());
            }
        }
    }

    /**
     * Three events from (x1, y1) through the midpoint to (x2, y2) within 20 ms; on the live
     * picture in the PTZ state such a drag turns into pan and tilt commands.
     */
    private static void fling(View v, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /**
     * A 20 ms press and release at (x, y) starting at t; two of them 100 ms apart make a double
     * tap.
     */
    private static void tap(View v, float x, float y, long t) {
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Two fingers on the view's centre moving apart, from a span of 180 px to 300 px. */
    private static void pinch(View v, long t) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].y = v.getHeight() / 2f;
        }
        // Index 1 shifted into the action's pointer-index bits marks the second finger as the one
        // going down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
        // Span for each event: 180 px for both downs, growing 40 px per move to 300 px, then held
        // for the lifts, an overall spread of 300 / 180 ≈ 1.67.
        int[] spans = {180, 180, 220, 260, 300, 300, 300};
        for (int k = 0; k < actions.length; k++) {
            // Both fingers sit on the centre row, half the span either side of the centre.
            at[0].x = v.getWidth() / 2f - spans[k] / 2f;
            at[1].x = v.getWidth() / 2f + spans[k] / 2f;
            // One pointer for the first down and the final up, two for the rest; the trailing
            // arguments are zero meta and button state, precision 1 and 1, device 0, no edge
            // flags, touchscreen source and no flags.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, actions[k], k == 0 || k == 6 ? 1 : 2, ids, at,
                    0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
    }

    /** Waits for the next toast and returns its text. */
    private static String toast() throws Exception {
        // The count is taken before waiting, so a toast shown earlier cannot satisfy the wait;
        // only a newer one can.
        final int shown = ShadowToast.shownToastCount();
        await("toast", () -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Null for no drawable, a drawable that is not a BitmapDrawable, or a BitmapDrawable holding
     * no bitmap; the refused and no-snapshot checks depend on that last case.
     */
    private static Bitmap bitmap(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    /**
     * One of the nine values of the image matrix, indexed by the Matrix constants such as MSCALE_X
     * or MTRANS_X.
     */
    private static float matrix(ImageView v, int value) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m[value];
    }

    private static float scale(ImageView v) {
        return matrix(v, Matrix.MSCALE_X);
    }

    /** The device received {@code SetPTZ.cgi?<query>}. */
    private static void sent(Device d, String query) {
        // The match runs up to the space that follows the request target, so the query must be the
        // whole query and not a prefix of a longer one.
        assertTrue(query, d.countRequests("GET /SetPTZ.cgi?" + query + " ") > 0);
    }

    @Test
    public void ptzStateSendsTheCameraAndVideoServerCommandsAndPresets() throws Exception {
        Device dome = store(Device.ipCam("Dome").setPtz(true));
        NodeSite server = new NodeSite("Server", "127.0.0.1", "0", "admin", "admin", true, true);
        server.setVideoServer(1);
        server.setVideoServerCH(1);
        Device vs = store(Device.ipCam("Server").setPtz(true).setModelCode(0xBA), server);
        app.enterIPCamMode();
        SingleIPCamView single = open(SingleIPCamView.class, tapRow(0));

        // Entering the PTZ state shows the page's PTZ layout and the activity's zoom buttons.
        pageView(single, R.id.single_ptz).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, pageView(single, R.id.single_ptz_layout).getVisibility());
        assertTrue(single.findViewById(R.id.single_ptz_zoom_in).isShown());
        // a finger moving left and down: the camera turns right and up
        fling(pageView(single, R.id.ipcam_single_image), 300, 100, 60, 340);
        ShadowLooper.idleMainLooper();
        // The drag has made the page's command view visible.
        assertEquals(View.VISIBLE, pageView(single, R.id.ipcam_ptz_command0).getVisibility());
        pageView(single, R.id.single_ptz_left).performClick();
        single.findViewById(R.id.single_ptz_zoom_in).performClick();
        // Nothing reaches the camera before this replay; then pan 0 tilt 1 zoom 1 follows: the
        // drag's Right and the left button net out to pan 0, its Up gives tilt 1 and zoom-in gives
        // zoom 1.
        runServices();
        sent(dome, "Dir=Right");
        sent(dome, "Dir=Up");
        assertEquals("pan 0 tilt 1 zoom 1", dome.controls().position(0));

        // Saves the position under list item 2, goes home, then loads item 2; the camera is back
        // at the saved position and the requests show item 2 sent as point 3, its index plus one.
        menu(single, R.id.menu_save);
        pick(2);
        single.findViewById(R.id.single_ptz_home).performClick();
        runServices();
        assertEquals("pan 0 tilt 0 zoom 0", dome.controls().position(0));
        menu(single, R.id.menu_load);
        pick(2);
        runServices();
        sent(dome, "PointName=3:Point_3&Dir=Preset3");
        sent(dome, "CH=0&Dir=Point3");
        assertEquals("pan 0 tilt 1 zoom 1", dome.controls().position(0));

        // home leaves the PTZ state; the video server's page sends its channel
        menu(single, android.R.id.home);
        assertEquals(View.INVISIBLE, pageView(single, R.id.single_ptz_layout).getVisibility());
        // Picking item 1 moves to the video server's page; its commands carry CH=1 from
        // setVideoServerCH, and preset item 0 goes out as POINTER=1.
        single.findViewById(R.id.btn_channel).performClick();
        pick(1);
        pageView(single, R.id.single_ptz).performClick();
        pageView(single, R.id.single_ptz_down).performClick();
        menu(single, R.id.menu_save);
        pick(0);
        runServices();
        sent(vs, "Dir=Down&CH=1");
        sent(vs, "CH=1&CMD=SETPRESET&POINTER=1");

        // the server gone: a command and the preset save and load are tried a few times, then dropped
        vs.stop();
        pageView(single, R.id.single_ptz_down).performClick();
        menu(single, R.id.menu_save);
        pick(1);
        menu(single, R.id.menu_load);
        pick(1);
        // No assertion follows: the check is runServices itself, which fails if the command or
        // either preset request is still retrying after 20 s.
        runServices();
    }

    @Test
    public void dvrPtzSendsTheChannelsCommandsFromBothSingleViews() throws Exception {
        Device dvr = store(Device.dvr("Recorder", 4).setPtz(true));
        app.enterDvrMode();
        // With DVR 0 and channel 2 set on the application, a bare intent opens the single view on
        // that channel.
        app.setDvrSelected(0);
        app.setChannelSelected(2); // as a quad tile opens the channel
        app.enterFwIsNew();
        SingleIPCamView single = open(SingleIPCamView.class, new Intent(app, SingleIPCamView.class));
        single.findViewById(R.id.btn_dvr_ptz).performClick();
        ShadowLooper.idleMainLooper();
        // A rightward drag on a DVR is sent as CMD=LEFT, the pan reversed from the finger as in
        // the camera case.
        fling(pageView(single, R.id.ipcam_single_image), 60, 100, 300, 100);
        single.findViewById(R.id.single_ptz_zoom_out).performClick();
        menu(single, R.id.menu_save);
        // Preset item 4 is sent as POINTER=5.
        pick(4);
        single.findViewById(R.id.single_ptz_home).performClick();
        menu(single, R.id.menu_load);
        pick(4);
        runServices();
        sent(dvr, "CH=2&SPEED=3&CMD=LEFT");
        sent(dvr, "CH=2&CMD=HOME");
        sent(dvr, "CH=2&CMD=GOPRESET&POINTER=5");
        // Left gave pan -1 and zoom-out zoom -1; after home, loading preset 4 brought the channel
        // back to that saved position.
        assertEquals("pan -1 tilt 0 zoom -1", dvr.controls().position(2));
        close(single);

        // Channel 1 in the other single view, SingleDvrView, which has its own PTZ button and zoom
        // ids.
        app.setChannelSelected(1);
        SingleDvrView view = open(SingleDvrView.class, new Intent(app, SingleDvrView.class));
        view.findViewById(R.id.btn_ptz).performClick();
        view.findViewById(R.id.ipcam_ptz_zoom_in).performClick();
        fling(view.findViewById(R.id.ipcam_single_linearlayout), 100, 240, 100, 20); // above the zoom bar
        runServices();
        sent(dvr, "CH=1&SPEED=3&CMD=ZOOMIN");
        // Tilt 1 from the drag and zoom 1 from ZOOMIN, kept apart from channel 2's position.
        assertEquals("pan 0 tilt 1 zoom 1", dvr.controls().position(1));
    }

    @Test
    public void snapshotIsSavedInThePickedFolderUnderTheTypedName() throws Exception {
        Device cam = store(Device.ipCam("Porch"));
        File dcim = new File(IPCamApplication.SNAPSHOT_PATH_DEFAULT);
        // An Album folder makes the folder picker list exactly two rows for DCIM: ".." and Album.
        new File(dcim, "Album").mkdirs();
        app.enterIPCamMode();
        SingleIPCamView single = open(SingleIPCamView.class, tapRow(0));

        pageView(single, R.id.single_snapshot).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is handed window focus by hand; the wait that follows needs its 640-wide
        // picture.
        dialog.onWindowFocusChanged(true);
        final ImageView picture = (ImageView) dialog.findViewById(R.id.snapshot_dialog_snapshot);
        await("snapshot", () -> bitmap(picture) != null && bitmap(picture).getWidth() == 640);
        final Bitmap first = bitmap(picture);
        // Counts the 640x480 requests so far, so refresh can be shown to fetch again rather than
        // keep the first bitmap.
        int fetched = cam.countRequests("GET /GetImage.cgi?Size=640x480 ");
        dialog.findViewById(R.id.snapshot_dialog_refresh).performClick();
        // The != compares identity: refresh must put a different Bitmap object in the view.
        await("new snapshot", () -> bitmap(picture) != first && bitmap(picture).getWidth() == 640);
        assertTrue(cam.countRequests("GET /GetImage.cgi?Size=640x480 ") > fetched);
        // the camera refusing the snapshot (its password changed) leaves the picture empty
        cam.setCredentials("admin", "changed");
        dialog.findViewById(R.id.snapshot_dialog_refresh).performClick();
        // A refused fetch leaves a BitmapDrawable whose bitmap is null, not an empty view.
        await("refused snapshot", () -> picture.getDrawable() instanceof BitmapDrawable && bitmap(picture) == null);
        cam.setCredentials("admin", "admin");
        dialog.findViewById(R.id.snapshot_dialog_refresh).performClick();
        await("snapshot again", () -> bitmap(picture) != null && bitmap(picture).getWidth() == 640);

        dialog.findViewById(R.id.snapshot_dialog_path_select).performClick();
        final Dialog picker = ShadowDialog.getLatestDialog();
        final CountDownLatch busy = new CountDownLatch(1); // the listings wait behind other work
        // A task blocking the serial AsyncTask executor holds back every folder listing until
        // countDown, so both focus calls below queue their listings behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        picker.onWindowFocusChanged(true);
        picker.onWindowFocusChanged(true); // focus back before the first listing has run
        // Released, the queued listings run; the list must still end with two rows, not twice as
        // many.
        busy.countDown();
        final ListView folders = (ListView) picker.findViewById(R.id.dialog_directory_list);
        final TextView current = (TextView) picker.findViewById(R.id.dialog_directory_current);
        await("folders of DCIM", () -> folders.getAdapter() != null && folders.getAdapter().getCount() == 2);
        folders.performItemClick(null, 1, 1); // Album (".." comes first)
        await("folders of Album", () -> current.getText().toString().endsWith("/DCIM/Album"));
        folders.performItemClick(null, 0, 0); // ".."
        await("DCIM again", () -> current.getText().toString().endsWith("/DCIM"));
        folders.performItemClick(null, 1, 1);
        await("Album again", () -> current.getText().toString().endsWith("/DCIM/Album"));
        picker.findViewById(R.id.dialog_directory_save).performClick();
        // Save hands the picker's current folder to the snapshot dialog as an absolute path.
        TextView path = (TextView) dialog.findViewById(R.id.snapshot_dialog_path);
        assertEquals(new File(dcim, "Album").getAbsolutePath(), path.getText().toString());

        EditText name = (EditText) dialog.findViewById(R.id.snapshot_dialog_filename);
        // A name with a folder that does not exist under Album makes the save fail with the error
        // toast, and the dialog stays open.
        name.setText("nowhere/porch.jpg");
        dialog.findViewById(R.id.snapshot_dialog_save).performClick();
        assertEquals(app.getString(R.string.snapshot_save_error) + ", " + app.getString(R.string.please_check_path),
                ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        name.setText("porch.jpg");
        dialog.findViewById(R.id.snapshot_dialog_save).performClick();
        // Saved in the picked folder; the toast gives the file's path.
        File saved = new File(dcim, "Album/porch.jpg");
        assertEquals(app.getString(R.string.snapshot_saved_in) + " " + saved.getPath(), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        Bitmap file = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(640, file.getWidth());
        // A pixel near the right edge at mid-height, compared per channel (shift 0, 8 and 16 are
        // blue, green and red) with channel 0's drawn colour, allowing 24 for JPEG loss.
        int p = file.getPixel(630, 240), drawn = Frames.channelColor(0);
        for (int shift = 0; shift <= 16; shift += 8)
            assertEquals((drawn >> shift) & 0xff, (p >> shift) & 0xff, 24);

        // the camera gone: no picture, and save writes nothing
        cam.stop();
        pageView(single, R.id.single_snapshot).performClick();
        final Dialog none = ShadowDialog.getLatestDialog();
        none.onWindowFocusChanged(true);
        final ImageView nothing = (ImageView) none.findViewById(R.id.snapshot_dialog_snapshot);
        await("no snapshot", () -> nothing.getDrawable() instanceof BitmapDrawable && bitmap(nothing) == null);
        none.findViewById(R.id.snapshot_dialog_save).performClick();
        assertTrue(none.isShowing());
        // Checked under DCIM with whatever name the new dialog filled in.
        assertFalse(new File(dcim, ((EditText) none.findViewById(R.id.snapshot_dialog_filename)).getText().toString()).exists());
    }

    @Test
    public void dvrSnapshotIsSavedUnderItsChannelName() throws Exception {
        Device dvr = store(Device.dvr("Recorder", 1));
        File dcim = new File(IPCamApplication.SNAPSHOT_PATH_DEFAULT);
        dcim.mkdirs();
        app.enterDvrMode();
        SingleIPCamView single = open(SingleIPCamView.class, tapRow(0));
        pageView(single, R.id.single_snapshot).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.onWindowFocusChanged(true);
        final ImageView picture = (ImageView) dialog.findViewById(R.id.snapshot_dialog_snapshot);
        await("snapshot", () -> bitmap(picture) != null);
        // For a DVR the still comes from GetJPG.cgi with its channel.
        assertTrue(dvr.countRequests("GET /GetJPG.cgi?CH=1 ") > 0);
        String name = ((EditText) dialog.findViewById(R.id.snapshot_dialog_filename)).getText().toString();
        // The default name joins the DVR's name, _CH and the channel to an 8-digit and a 6-digit
        // stamp, with no separator before the first.
        assertTrue(name, name.matches("Recorder_CH1\\d{8}_\\d{6}\\.jpg"));
        dialog.findViewById(R.id.snapshot_dialog_save).performClick();
        assertTrue(new File(dcim, name).isFile());
    }

    @Test
    public void alarmAndRecordToastTheCamerasAnswer() throws Exception {
        Device cam = store(Device.ipCam("Gate"));
        app.enterIPCamMode();
        SingleIPCamView single = open(SingleIPCamView.class, tapRow(0));
        View alarm = pageView(single, R.id.single_alert), record = pageView(single, R.id.single_record);

        // Alarm turns output 0 on, the next press turns it off; record starts recording 0, each
        // answer with its own toast.
        alarm.performClick();
        assertEquals(app.getString(R.string.alarm_on), toast());
        assertTrue(cam.controls().output(0));
        alarm.performClick();
        assertEquals(app.getString(R.string.alarm_off), toast());
        assertFalse(cam.controls().output(0));
        record.performClick();
        assertEquals(app.getString(R.string.live_record_success), toast());
        assertTrue(cam.controls().recording(0));

        // setAnswer makes the device fail, then refuse as unsupported, every later command; each
        // answer has its own toast, and an unsupported alarm leaves output 0 off.
        cam.controls().setAnswer(Controls.Answer.FAIL);
        alarm.performClick();
        assertEquals(app.getString(R.string.alarm_fail), toast());
        record.performClick();
        assertEquals(app.getString(R.string.live_record_fail), toast());
        cam.controls().setAnswer(Controls.Answer.UNSUPPORTED);
        alarm.performClick();
        assertEquals(app.getString(R.string.alarm_unsupport), toast());
        record.performClick();
        assertEquals(app.getString(R.string.live_record_unsupport), toast());
        assertFalse(cam.controls().output(0));

        // the answer comes after the view has been left
        record.performClick();
        // The activity is destroyed before the answer comes back, and the toast must still appear.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        assertEquals(app.getString(R.string.live_record_unsupport), toast());
    }

    @Test
    public void dvrAlarmAndRecordActOnThePagesChannel() throws Exception {
        Device dvr = store(Device.dvr("Recorder", 4));
        app.enterDvrMode();
        app.setDvrSelected(0);
        // Channel 3: the GPIO request carries ch=3 and the output and recording are recorded on
        // index 3.
        app.setChannelSelected(3);
        app.enterFwIsNew();
        SingleIPCamView single = open(SingleIPCamView.class, new Intent(app, SingleIPCamView.class));
        pageView(single, R.id.single_alert).performClick();
        assertEquals(app.getString(R.string.alarm_on), toast());
        assertTrue(dvr.controls().output(3));
        assertTrue(0 < dvr.countRequests("GET /SetIPCamGPIO.cgi?ch=3&Out1STA=1 "));
        pageView(single, R.id.single_record).performClick();
        assertEquals(app.getString(R.string.live_record_success), toast());
        assertTrue(dvr.controls().recording(3));

        dvr.controls().setAnswer(Controls.Answer.FAIL);
        pageView(single, R.id.single_alert).performClick();
        assertEquals(app.getString(R.string.alarm_fail), toast());
        pageView(single, R.id.single_record).performClick();
        assertEquals(app.getString(R.string.live_record_fail), toast());
        dvr.controls().setAnswer(Controls.Answer.UNSUPPORTED);
        pageView(single, R.id.single_alert).performClick();
        assertEquals(app.getString(R.string.alarm_unsupport), toast());
        pageView(single, R.id.single_record).performClick();
        assertEquals(app.getString(R.string.live_record_unsupport), toast());
    }

    @Test
    public void pinchDoubleTapAndTheDigitalZoomBarScaleThePicture() throws Exception {
        store(Device.ipCam("Hall"));
        app.enterIPCamMode();
        SingleIPCamView single = open(SingleIPCamView.class, tapRow(0));
        View live = pageView(single, R.id.ipcam_single_image);
        final ImageView image = (ImageView) ((ViewGroup) live).getChildAt(0);
        // The scale type turns to MATRIX once touch zoom is on; with a 640-wide frame shown, the
        // matrix holds the real fit scale.
        await("touch zoom on the live picture",
                () -> image.getScaleType() == ImageView.ScaleType.MATRIX && bitmap(image) != null && bitmap(image).getWidth() == 640);
        // fit is the scale that fits the frame to the view; every later scale is compared with it.
        float fit = scale(image), w = image.getWidth(), h = image.getHeight();

        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at the centre are a double tap, zooming to three times the fit.
        tap(image, w / 2, h / 2, t);
        tap(image, w / 2, h / 2, t + 100);
        assertEquals(3 * fit, scale(image), 0.01);
        // An 80 px one-finger drag on the zoomed picture must move the translation by exactly 80
        // px.
        float x = matrix(image, Matrix.MTRANS_X);
        image.dispatchTouchEvent(MotionEvent.obtain(t + 1000, t + 1000, MotionEvent.ACTION_DOWN, w / 2, h / 2, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t + 1000, t + 1100, MotionEvent.ACTION_MOVE, w / 2 + 30, h / 2, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t + 1000, t + 1600, MotionEvent.ACTION_MOVE, w / 2 + 80, h / 2, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t + 1000, t + 2000, MotionEvent.ACTION_UP, w / 2 + 80, h / 2, 0));
        assertEquals(x + 80, matrix(image, Matrix.MTRANS_X), 0.01);
        // A second double tap brings the picture back to fit.
        tap(image, w / 2, h / 2, t + 3000);
        tap(image, w / 2, h / 2, t + 3100);
        assertEquals(fit, scale(image), 0.01);
        // The pinch spreads the fingers by about 1.67; the check only asks for more than 1.2 times
        // fit.
        pinch(image, t + 4000);
        assertTrue(scale(image) > 1.2 * fit);


        // the digital-zoom bar of a camera without PTZ, in its PTZ state
        single.findViewById(R.id.btn_ptz).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(single.findViewById(R.id.single_digit_zoom_in).isShown());
        // In the PTZ state touch zoom is off and the picture is back to FIT_CENTER.
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
        // The first zoom-in turns touch zoom on again (MATRIX, at fit) and then doubles it to 2 ×
        // fit.
        single.findViewById(R.id.single_digit_zoom_in).performClick();
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
        assertEquals(2 * fit, scale(image), 0.01);
        single.findViewById(R.id.single_digit_zoom_out).performClick();
        single.findViewById(R.id.single_digit_zoom_out).performClick();
        // Two zoom-outs: 2 × fit × 0.5 = fit, then fit × 0.5 is brought back to fit, since zooming
        // out stops at the fit.
        assertEquals(fit, scale(image), 0.01);
        single.findViewById(R.id.single_digit_zoom_reset).performClick();
        // Reset turns touch zoom off again, back to FIT_CENTER.
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
    }

    @Test
    public void slideShowTurnsThePagesEveryIntervalUntilBack() throws Exception {
        store(Device.ipCam("One"));
        app.enterIPCamMode();
        SingleIPCamView single = open(SingleIPCamView.class, tapRow(0));
        menu(single, R.id.menu_slide);
        // With one camera there is nothing to turn to, so the slide show shows a warning dialog
        // instead.
        assertEquals(app.getString(R.string.warning_mesg_AutoPlay_IPCam),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tearDown();

        store(Device.ipCam("A"));
        store(Device.ipCam("B"));
        // The 3000 ms interval is stored before the view opens.
        app.getSharedPreferences("SETTING", Context.MODE_PRIVATE).edit().putLong("INTERVAL", 3000).commit();
        single = open(SingleIPCamView.class, tapRow(0));
        ViewPager pager = (ViewPager) single.findViewById(R.id.single_viewpager_fragment);
        menu(single, R.id.menu_slide);
        // After 2900 ms page 0 is still shown; 100 ms more reaches 3000 ms and page 1; another
        // 3000 ms wraps back to page 0, as there are two pages.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertEquals(0, pager.getCurrentItem());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1, pager.getCurrentItem());
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(0, pager.getCurrentItem());
        // Back ends the slide show without finishing the activity: 6000 ms more, two intervals,
        // leave page 0 and the activity open.
        single.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper(6000, TimeUnit.MILLISECONDS);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(single.isFinishing());
    }

    @Test
    public void editFromTheSingleViewOpensTheEditorOfItsCamera() throws Exception {
        store(Device.ipCam("Attic"));
        store(Device.ipCam("Barn"));
        app.enterIPCamMode();
        // Row 1 is Barn; the editor opened from the menu must show that camera, not the first one.
        SingleIPCamView single = open(SingleIPCamView.class, tapRow(1));
        menu(single, R.id.menu_edit);
        ListNodeEditView editor = open(ListNodeEditView.class, shadowOf(single).getNextStartedActivity());
        assertEquals("Barn", ((EditText) editor.findViewById(R.id.site_setting_name_edit)).getText().toString());
    }
}
