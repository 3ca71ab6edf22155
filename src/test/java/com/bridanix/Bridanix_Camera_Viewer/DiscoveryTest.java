/*
 * Robolectric tests of device discovery: a search button on a list or quad screen starts the
 * discovery activity, replies from a simulated device fill its list, and a tapped row opens the
 * node editor, whose save writes the device to the pool and the camera table. Each discovery
 * search runs receiver threads, which the tests count to check that pausing the screen ends them.
 * Replies are matched by address, so only one Device answers at a time: the camera is stopped
 * before the recorder is added. A unit check covers how a reply's model byte picks IP camera or
 * DVR mode.
 */
package com.bridanix.Bridanix_Camera_Viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.bridanix.Bridanix_Camera_Viewer.ListIPCamView.ListIPCamView;
import com.bridanix.Bridanix_Camera_Viewer.ListNodeEditView.ListNodeEditView;
import com.bridanix.Bridanix_Camera_Viewer.QuadIPCamView.QuadIPCamView;
import com.bridanix.standin.Device;
import com.obnonor.HuntAutoDiscovery.DiscoveredNode;
import com.obnonor.HuntAutoDiscovery.HuntAutoDiscovery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest extends StandInTest {
    /**
     * Shared between the steps of the first test so the camera can be stopped before the recorder
     * is searched for.
     */
    Device cam, dvr;

    /** Presses the search button and opens the discovery screen it starts. */
    static ActivityController<HuntAutoDiscovery> search(Activity from, int button) {
        // The click only records the started Intent in the shadow; the discovery screen is built
        // from that Intent so it keeps the extras the button set.
        from.findViewById(button).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(HuntAutoDiscovery.class, next).setup();
    }

    /** The rows (name ip:port) once the list has held that many for a second. */
    static String found(HuntAutoDiscovery view, final int rows) throws Exception {
        // The adapter counts one footer row after the discovered rows, so a list showing n devices
        // reports n + 1, and the loop below stops one short to skip it.
        final ListView list = (ListView) view.findViewById(R.id.autodiscovery_discovered_list);
        await(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows + 1); // + footer
        // Waiting and then idling the main looper lets late replies reach the list, so a duplicate
        // reply that added a row would change the returned string.
        Thread.sleep(1000); // later probes are answered too, and must not add rows
        ShadowLooper.idleMainLooper();
        String shown = "";
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown += ((TextView) row.findViewById(R.id.NodeName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.NodeInfo)).getText() + ";";
        }
        return shown;
    }

    /** The discovery receiver threads still running. */
    static long receivers() {
        // Matches by class-name suffix, so any live thread of the nested receiver class counts,
        // whichever screen started it.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().endsWith("HuntAutoDiscovery$ReceiveResponse")).count();
    }

    /**
     * Reads an editor field as a plain string for comparison with the expected values.
     */
    static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * In IP camera mode only the camera is found; after the mode switch only the recorder is, a
     * rename shows after a refresh without a second row, and a tap saves it as a DVR.
     */
    @Test
    public void searchListsTheDevicesOfTheModeAndATapAddsOne() throws Exception {
        cam = device(Device.ipCam("Front door camera1")); // 18 characters: the whole name field
        dvr = Device.dvr("Recorder", 4);

        app.enterIPCamMode();
        ActivityController<HuntAutoDiscovery> cams = search(
                Robolectric.buildActivity(ListIPCamView.class).setup().get(), R.id.list_ipcam_search_ipcam_button);
        assertEquals("Front door camera1 127.0.0.1:" + cam.port() + ";", found(cams.get(), 1));
        cams.pause();
        QuadIPCamView quad = Robolectric.buildActivity(QuadIPCamView.class).create().get();
        quad.findViewById(R.id.quad_ipcam_search_ipcam_button).performClick();
        // The quad screen is only created, not resumed, because the test needs just the Intent its
        // search button sends.
        assertTrue(shadowOf(quad).getNextStartedActivity().getBooleanExtra(HuntAutoDiscovery.EXTRA_TARGET_IS_IPCAM_OR_DVR, false));

        // Replies are told apart by address, and every stand-in answers from 127.0.0.1: one at a time.
        cam.stop();
        device(dvr);
        app.enterDvrMode();
        ListIPCamView list = Robolectric.buildActivity(ListIPCamView.class).setup().get();
        ActivityController<HuntAutoDiscovery> dvrs = search(list, R.id.list_ipcam_search_ipcam_button);
        HuntAutoDiscovery view = dvrs.get();
        assertEquals("Recorder 127.0.0.1:" + dvr.port() + ";", found(view, 1));
        dvr.setName("Recorder B");
        // Refresh goes through the options menu handler with a built menu item, since Robolectric
        // shows no action bar to tap.
        view.onOptionsItemSelected(new ActionMenuItem(view, 0, R.id.menu_refresh, 0, 0, "refresh"));
        ShadowLooper.idleMainLooper();
        assertEquals("Recorder B 127.0.0.1:" + dvr.port() + ";", found(view, 1));

        ListView rows = (ListView) view.findViewById(R.id.autodiscovery_discovered_list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        dvrs.pause();
        // Pausing must also end the receiver started before the refresh, so the count has to reach
        // zero, not one.
        await("searches stopped, the one before the refresh too", () -> receivers() == 0);
        final ListNodeEditView editor = Robolectric.buildActivity(ListNodeEditView.class,
                shadowOf(view).getNextStartedActivity()).setup().get();
        assertEquals("Recorder B", text(editor, R.id.site_setting_name_edit));
        assertEquals("127.0.0.1", text(editor, R.id.site_setting_ip_edit));
        assertEquals(Integer.toString(dvr.port()), text(editor, R.id.site_setting_port_edit));
        editor.findViewById(R.id.site_setting_Save_button).performClick();
        await("editor closing", () -> editor.isFinishing());
        assertEquals(1, (int) pool.getDvrSize());
        assertEquals(0, (int) pool.getIpcamSize());
        // The row is checked in the camera table directly; ipcam=0 marks a DVR entry, matching the
        // pool counts of one DVR and no IP cameras.
        SQLiteDatabase db = app.openOrCreateDatabase("camera.db", Context.MODE_PRIVATE, null);
        Cursor c = db.query("camera", null, "name=? and port=? and ipcam=0",
                new String[] {"Recorder B", Integer.toString(dvr.port())}, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
        db.close();
    }

    /** Leaving the screen before its posted search has run: no crash and no search; back on it, it searches. */
    @Test
    public void pauseBeforeTheSearchStartsThenResumeSearches() throws Exception {
        // The search is posted to the main looper on resume; pausing before the looper idles means
        // it runs only after the pause.
        ActivityController<HuntAutoDiscovery> view = Robolectric.buildActivity(HuntAutoDiscovery.class).create().start().resume();
        view.pause();
        ShadowLooper.idleMainLooper();
        assertEquals(0, receivers());
        view.resume();
        await("search", () -> receivers() == 1);
        view.pause();
        await("search stopped", () -> receivers() == 0);
    }

    /** The model byte at 70 arrives as a signed byte; its low byte alone gives the mode. */
    @Test
    public void replyModelByteSelectsTheMode() {
        // The address, name and port do not take part in the model check; any node will do.
        DiscoveredNode node = new DiscoveredNode("127.0.0.1", "n", "80");
        // Casting to byte wraps values above 0x7F to negatives, e.g. (byte) 0xAA is -86 and (byte)
        // 0xBF is -65, while 0x39 and 0x38 stay positive, so both lists hold both signs.
        int[] cams = {0xAA, 0xB9, 0xBA, 0xBE, 0x39};
        int[] dvrs = {0x01, 0xA9, 0xBF, 0x38, 0x00};
        for (int model : cams) {
            assertTrue(Integer.toHexString(model), node.isIpcam((byte) model));
            assertFalse(Integer.toHexString(model), node.isDvr((byte) model));
        }
        for (int model : dvrs) {
            assertFalse(Integer.toHexString(model), node.isIpcam((byte) model));
            assertTrue(Integer.toHexString(model), node.isDvr((byte) model));
        }
    }
}
