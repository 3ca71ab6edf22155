package com.bridanix.Bridanix_Camera_Viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.bridanix.Bridanix_Camera_Viewer.ListIPCamView.ListIPCamView;
import com.bridanix.Bridanix_Camera_Viewer.ListNodeEditView.ListNodeEditView;
import com.bridanix.Bridanix_Camera_Viewer.PushVideo.PushListActivity;
import com.bridanix.Bridanix_Camera_Viewer.QuadDvrView.QuadDvrView;
import com.bridanix.Bridanix_Camera_Viewer.QuadIPCamView.QuadIPCamPageFragment;
import com.bridanix.Bridanix_Camera_Viewer.QuadIPCamView.QuadIPCamPagerAdapter;
import com.bridanix.Bridanix_Camera_Viewer.QuadIPCamView.QuadIPCamView;
import com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView.SingleIPCamView;
import com.bridanix.Bridanix_Camera_Viewer.setting.SettingView;
import com.bridanix.standin.Device;
import com.bridanix.standin.Frames;
import com.obnonor.HuntAutoDiscovery.HuntAutoDiscovery;

import java.lang.reflect.Constructor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Quad views of cameras and DVR channels (J21, J22 quad) against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuadViewTest extends StandInTest {

    /**
     * Finds tile threads by scanning every live thread's stack for a frame whose class name
     * contains QuadNodeUpdateThread, so that none carries over into the next test.
     */
    @After
    public void awaitTileThreadsEnding() throws Exception {
        closeScreens();
        // leaving the quad view ends its tiles' threads, the empty tiles' ones too
        await("tile threads ending", () -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) if (frame.getClassName().contains("QuadNodeUpdateThread")) return false;
            }
            return true;
        });
    }

    /** Stores n cameras, camera i drawn in the colour of channel i. */
    private void cameras(int n) throws Exception {
        // Camera i's colour equals channel i's colour, so awaitTile can tell which camera a tile
        // shows.
        for (int i = 0; i < n; i++) store(Device.ipCam("Cam " + i).setColour(i));
    }

    /** Opens the camera list and picks the quad button's split (1 = 4, 2 = 9, 3 = 16). */
    private QuadIPCamView openQuad(int split) throws Exception {
        app.enterIPCamMode();
        ListIPCamView list = openList();
        list.findViewById(R.id.list_ipcam_go_quad_view_button).performClick();
        // Position and id are both the split number.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, split, split);
        return open(QuadIPCamView.class, shadowOf(list).getNextStartedActivity());
    }

    /** Opens the DVR-mode list and taps the DVR's row. */
    private QuadDvrView openDvrQuad() throws Exception {
        app.enterDvrMode();
        // The DVR list's first row opens its quad view.
        return open(QuadDvrView.class, tapRow(0));
    }

    private static ViewPager pager(Activity quad) {
        return (ViewPager) quad.findViewById(R.id.quad_viewpager_fragment);
    }

    /** The page view of the pager's page p. */
    private static View page(Activity quad, int p) {
        return ((QuadIPCamPageFragment) ((QuadIPCamPagerAdapter) pager(quad).getAdapter()).getItem(p)).getView();
    }

    /** Tile t (0-based) of page p: its quad_view_box. */
    private static ViewGroup box(Activity quad, int p, int t) throws Exception {
        // Reads the tile's id by reflection from the R.id field named quad_view_box1 for t = 0,
        // quad_view_box2 for t = 1, and so on.
        return (ViewGroup) page(quad, p).findViewById(R.id.class.getField("quad_view_box" + (t + 1)).getInt(null));
    }

    /** Waits until tile t of page p shows a picture whose colour is nearest the stand-in's colour of channel ch. */
    private static void awaitTile(Activity quad, int p, int t, final int ch) throws Exception {
        // The picture is the first child of the box's first child.
        final ImageView image = (ImageView) ((ViewGroup) box(quad, p, t).getChildAt(0)).getChildAt(0);
        await("tile " + t + " in the colour of channel " + ch, () -> {
            Drawable d = image.getDrawable();
            if (!(d instanceof BitmapDrawable)) return false;
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            // Samples one pixel at seven eighths of the width and half the height; for a frame 320
            // wide, x is 280.
            int px = b.getPixel(b.getWidth() * 7 / 8, b.getHeight() / 2), nearest = -1, best = Integer.MAX_VALUE;
            for (int c = 0; c < Device.MAX_CHANNELS; c++) {
                int rgb = Frames.channelColor(c), dist = 0;
                // Squared distance over the low three bytes (blue, green and red), leaving alpha
                // out. Only a strictly nearer colour replaces the best, so ties keep the lower
                // channel.
                for (int shift = 0; shift < 24; shift += 8) {
                    int e = ((px >> shift) & 255) - ((rgb >> shift) & 255);
                    dist += e * e;
                }
                if (dist < best) {
                    best = dist;
                    nearest = c;
                }
            }
            // Any other nearest channel, or no bitmap yet, keeps the wait going.
            return nearest == ch;
        });
    }

    @Test
    public void tilesShowTheirCamerasAndSwipeTurnsPages() throws Exception {
        // Five cameras at four per page give two pages, and tile t of the first page shows camera
        // t.
        cameras(5);
        QuadIPCamView quad = openQuad(1);
        for (int t = 0; t < 4; t++) awaitTile(quad, 0, t, t);
        // Labels are numbered from 1, so label3 belongs to tile 2.
        assertEquals("Cam 2", ((TextView) page(quad, 0).findViewById(R.id.ipcam_quad_label3)).getText().toString());

        pager(quad).setCurrentItem(1);
        awaitTile(quad, 1, 0, 4);
        // Turning to page 1 selects its first camera, index 4; tile 1 there has no camera and is
        // hidden.
        assertEquals(4, (int) app.getIPCamSelected());
        assertEquals(View.INVISIBLE, box(quad, 1, 1).getVisibility());
    }

    @Test
    public void splitSelectRebuildsThePagesOrReturnsToTheList() throws Exception {
        cameras(5);
        // With the 9 split all five cameras fit on one page, and the sixth tile is hidden.
        QuadIPCamView quad = openQuad(2);
        awaitTile(quad, 0, 4, 4);
        assertEquals(View.INVISIBLE, box(quad, 0, 5).getVisibility());
        Menu menu = new MenuBuilder(quad);
        quad.onPrepareOptionsMenu(menu);
        assertEquals(0, menu.size()); // every camera on one page: no slide show

        quad.findViewById(R.id.quad_ipcam_go_list_view_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // 4 split
        // Idling the main looper lets the page rebuild run before the pager is checked.
        ShadowLooper.idleMainLooper();
        // Back to two pages, and the slide show item returns because the cameras no longer fit on
        // one page.
        assertEquals(2, pager(quad).getAdapter().getCount());
        awaitTile(quad, 0, 3, 3);
        quad.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.menu_slide));

        quad.findViewById(R.id.quad_ipcam_go_list_view_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0); // list
        assertEquals(ListIPCamView.class.getName(), shadowOf(quad).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tileTapOpensItsCameraOrToastsWhenItIsOffline() throws Exception {
        cameras(6);
        devices.get(1).stop();
        pool.getIPCam(1).connect();
        QuadIPCamView quad = openQuad(1);
        box(quad, 0, 1).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping an offline tile only shows a toast and starts no screen.
        assertEquals("IPCam Cam 1 Not Online", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(quad).getNextStartedActivity());

        pager(quad).setCurrentItem(1);
        // Tile 1 of page 1 holds camera 5.
        box(quad, 1, 1).performClick();
        ShadowLooper.idleMainLooper();
        Intent camera = shadowOf(quad).getNextStartedActivity();
        assertEquals(SingleIPCamView.class.getName(), camera.getComponent().getClassName());
        assertEquals(5, (int) app.getIPCamSelected());

        // the single view moves to camera 2 on the first page and goes back to the quad view; the
        // check after the test leaves it and awaits the end of every tile thread
        ActivityController<?> quadScreen = screens.get(screens.size() - 1);
        // The quad view is paused while the single view is open, and resumed after the single view
        // closes.
        quadScreen.pause();
        ShadowLooper.idleMainLooper();
        SingleIPCamView single = open(SingleIPCamView.class, camera);
        single.findViewById(R.id.btn_channel).performClick();
        // The channel dialog's position 2 picks camera 2.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        close(single);
        quadScreen.resume();
        ShadowLooper.idleMainLooper();
        // After resume the tile threads run again, and tile 2 of the first page shows camera 2's
        // colour.
        awaitTile(quad, 0, 2, 2);
    }

    @Test
    public void addSearchAndEventLogButtonsOpenTheirScreens() throws Exception {
        cameras(1);
        QuadIPCamView quad = openQuad(1);
        quad.findViewById(R.id.quad_ipcam_add_ipcam_button).performClick();
        assertEquals(ListNodeEditView.class.getName(), shadowOf(quad).getNextStartedActivity().getComponent().getClassName());
        // Adding starts the editor with no camera selected, which is -1.
        assertEquals(-1, (int) app.getIPCamSelected());
        quad.findViewById(R.id.quad_ipcam_search_ipcam_button).performClick();
        Intent search = shadowOf(quad).getNextStartedActivity();
        assertEquals(HuntAutoDiscovery.class.getName(), search.getComponent().getClassName());
        // Search and event log both open in IP camera mode.
        assertTrue(search.getBooleanExtra("IPCAM_OR_DVR", false));
        quad.findViewById(R.id.quad_ipcam_event_log).performClick();
        Intent log = shadowOf(quad).getNextStartedActivity();
        assertEquals(PushListActivity.class.getName(), log.getComponent().getClassName());
        assertTrue(log.getBooleanExtra("IPCAM_OR_DVR", false));
    }

    @Test
    public void menuGivesTheSlideShowAndTheEditStateWhoseTilesEditAndDelete() throws Exception {
        cameras(5);
        QuadIPCamView quad = openQuad(1);
        Menu menu = new MenuBuilder(quad);
        quad.onPrepareOptionsMenu(menu);
        quad.onOptionsItemSelected(menu.findItem(R.id.menu_slide));
        // Advancing the main looper by one slide interval turns to the next page, which selects
        // camera 4.
        ShadowLooper.idleMainLooper(SettingView.duration, TimeUnit.MILLISECONDS);
        assertEquals(1, pager(quad).getCurrentItem());
        assertEquals(4, (int) app.getIPCamSelected());
        // The home item stops the slide show, and the pager is then put back on the first page.
        quad.onOptionsItemSelected(new ActionMenuItem(quad, 0, android.R.id.home, 0, 0, "stop"));
        pager(quad).setCurrentItem(0);

        quad.onPrepareOptionsMenu(menu);
        // The edit state shows each tile's edit and delete buttons; tile 1's edit button opens the
        // editor on Cam 1.
        quad.onOptionsItemSelected(menu.findItem(R.id.menu_edit));
        assertEquals(View.VISIBLE, box(quad, 0, 1).findViewById(R.id.ipcam_quad_edit2).getVisibility());
        box(quad, 0, 1).findViewById(R.id.ipcam_quad_edit_btn2).performClick();
        ShadowLooper.idleMainLooper();
        ListNodeEditView editor = open(ListNodeEditView.class, shadowOf(quad).getNextStartedActivity());
        assertEquals("Cam 1", ((EditText) editor.findViewById(R.id.site_setting_name_edit)).getText().toString());

        box(quad, 0, 0).findViewById(R.id.ipcam_quad_delete_btn1).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation names the tile's camera after the fixed text.
        assertEquals(app.getString(R.string.check_delete_dialog) + " Cam 0", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming asks the deleted camera to deregister, leaves four cameras in the pool on one
        // page, and moves camera 1 into tile 0.
        assertTrue(devices.get(0).awaitRequest("GET /deregister_device.cgi?os=android&device=", 5000));
        assertEquals(4, (int) pool.getIpcamSize());
        assertEquals(1, pager(quad).getAdapter().getCount());
        awaitTile(quad, 0, 0, 1);
    }

    @Test
    public void aTileThatGaveUpPollsAgainWhenItsCameraConnectsAtAppStart() throws Exception {
        cameras(1);
        devices.get(0).stop();
        pool.getIPCam(0).connect();
        QuadIPCamView quad = openQuad(1);
        final ImageView tile = (ImageView) ((ViewGroup) box(quad, 0, 0).getChildAt(0)).getChildAt(0);
        await("offline tile", () -> tile.getDrawable() != null
                && shadowOf(tile.getDrawable()).getCreatedFromResId() == R.drawable.offline);

        // the application's start-up connection of this camera ends now; its message names the
        // camera by id, which is not its index
        assertTrue(pool.getIPCam(0).getSite().getId() != 0);
        devices.get(0).start();
        Constructor<?> initiate = Class.forName(IPCamApplication.class.getName() + "$InitiateIpcam")
                .getDeclaredConstructor(IPCamApplication.class, int.class);
        initiate.setAccessible(true);
        ((Thread) initiate.newInstance(app, 0)).run();
        // The tile has to start polling again and show camera 0.
        awaitTile(quad, 0, 0, 0);
    }

    @Test
    public void dvrTilesShowTheirChannelsAndATileOpensItsChannel() throws Exception {
        // Eight channels at four per page give two pages, and tile t of page 0 is channel t.
        store(Device.dvr("Dvr A", 8));
        QuadDvrView quad = openDvrQuad();
        for (int t = 0; t < 4; t++) awaitTile(quad, 0, t, t);
        // Labels number cameras from 1, so tile 1 is Camera 2.
        assertEquals("Dvr A - Camera 2", ((TextView) box(quad, 0, 1).findViewById(R.id.ipcam_quad_label2)).getText().toString());

        pager(quad).setCurrentItem(1);
        awaitTile(quad, 1, 3, 7);
        // Turning to page 1 selects its first channel, 4, and its tile 3 is channel 7; tapping
        // tile 1 opens the single view on channel 5.
        assertEquals(4, (int) app.getChannelSelected());
        box(quad, 1, 1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(SingleIPCamView.class.getName(), shadowOf(quad).getNextStartedActivity().getComponent().getClassName());
        assertEquals(5, (int) app.getChannelSelected());
    }

    @Test
    public void dvrSplitSelectRebuildsThePagesAndTheSlideShowWarnsWhenAllChannelsFit() throws Exception {
        store(Device.dvr("Dvr A", 8));
        QuadDvrView quad = openDvrQuad();
        // In the view button's dialog, position 1 is the 9 split and position 0 the 4 split.
        quad.findViewById(R.id.btn_view).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // 9 split
        ShadowLooper.idleMainLooper();
        // All eight channels fit on one page, and the ninth tile is hidden.
        assertEquals(1, pager(quad).getAdapter().getCount());
        awaitTile(quad, 0, 7, 7);
        assertEquals(View.INVISIBLE, box(quad, 0, 8).getVisibility());
        Menu menu = new MenuBuilder(quad);
        quad.onPrepareOptionsMenu(menu);
        // With every channel on one page, choosing the slide show only shows a warning.
        quad.onOptionsItemSelected(menu.findItem(R.id.menu_slide));
        assertEquals(app.getString(R.string.warning_mesg_AutoPlay_DVR_9_split),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        quad.findViewById(R.id.btn_view).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0); // 4 split
        ShadowLooper.idleMainLooper();
        // Reuses the menu prepared earlier; with the 4 split the slide show runs, and one interval
        // later page 1 shows channel 4 in its first tile.
        quad.onOptionsItemSelected(menu.findItem(R.id.menu_slide));
        ShadowLooper.idleMainLooper(SettingView.duration, TimeUnit.MILLISECONDS);
        assertEquals(1, pager(quad).getCurrentItem());
        awaitTile(quad, 1, 0, 4);
    }
}
