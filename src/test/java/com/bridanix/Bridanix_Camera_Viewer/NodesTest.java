/*
 * Tests the camera and DVR list, the node editor and the node pool against Device servers on
 * 127.0.0.1. It covers start-up connection, row status text, sorting tabs, add, edit, save-as-new,
 * delete, connection tests, reconnecting an offline camera, database upgrades and how camera-type
 * replies become a kind and a channel count. Rows are read either through the adapter, which
 * builds a new view per call, or through the laid-out children, which change only when the list is
 * refreshed. answer waits after a button press until the editor shows an AlertDialog that is not a
 * progress dialog, or finishes. rowsNamed reads camera.db directly, so each test can check what
 * was actually stored.
 */
package com.bridanix.Bridanix_Camera_Viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.bridanix.Bridanix_Camera_Viewer.ListIPCamView.ListIPCamView;
import com.bridanix.Bridanix_Camera_Viewer.ListNodeEditView.ListNodeEditView;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.IPCamController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeSite;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeState;
import com.bridanix.Bridanix_Camera_Viewer.QuadDvrView.QuadDvrView;
import com.bridanix.standin.Device;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NodesTest extends StandInTest {
    /**
     * The Device names double as row keys in rows() and onScreen(). Each one names the state its
     * Device is set up to produce, and the assertions compare them with the app's status strings.
     */
    static final String ONLINE = "Online", OFFLINE = "Offline", LOADING = "Loading",
            BAD_ACCOUNT = "Bad account", BAD_POSITION = "Wrong type";

    /**
     * Linear search of the pool's IP cameras by site name. It returns the first match or null, so
     * a NullPointerException in a caller means no camera with that name is in the pool.
     */
    IPCamController cam(String name) {
        for (IPCamController c : pool.getIPCamList())
            if (c.getSite().getName().equals(name))
                return c;
        return null;
    }

    /**
     * Passing no convertView makes the adapter build a new row, so the row reflects the adapter's
     * current data even when the row on screen is stale.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** Row name -> row status, as the list shows them. */
    static Hashtable<String, String> rows(ListView list) {
        // Names are the keys, so two rows with the same name leave only the later row's status.
        Hashtable<String, String> shown = new Hashtable<String, String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            shown.put(rowText(list, i, R.id.IPCamName), rowText(list, i, R.id.IPCamStatus));
        return shown;
    }

    /** The rows on screen, not the adapter's: a laid-out row changes only when the list is refreshed. */
    static Hashtable<String, String> onScreen(ListView list) {
        // Measuring and laying out at 480x800 makes the ListView create its child rows; without
        // this getChildCount stays 0. Only rows that fit in those 800 pixels are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        Hashtable<String, String> shown = new Hashtable<String, String>();
        for (int i = 0; i < list.getChildCount(); i++)
            shown.put(((TextView) list.getChildAt(i).findViewById(R.id.IPCamName)).getText().toString(),
                    ((TextView) list.getChildAt(i).findViewById(R.id.IPCamStatus)).getText().toString());
        return shown;
    }

    ListIPCamView openList(boolean ipcamMode) {
        // The mode is set on the app before the activity is built, so the list shows IP cameras or
        // DVRs from its first layout.
        if (ipcamMode) app.enterIPCamMode(); else app.enterDvrMode();
        return Robolectric.buildActivity(ListIPCamView.class).setup().get();
    }

    static ListView listOf(ListIPCamView view) {
        return (ListView) view.findViewById(R.id.ipcam_list_view);
    }

    ListNodeEditView openEditor(ListIPCamView list) {
        // Takes the next started activity, so the caller must already have pressed add or a row's
        // edit button. The assertion fails if some other activity was started.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ListNodeEditView.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ListNodeEditView.class, next).setup().get();
    }

    /**
     * Every field is filled with localhost, the Device's own port, account admin and push switched
     * on. Passing an empty name gives the incomplete-form case.
     */
    static void fill(ListNodeEditView editor, String name, Device d, String password) {
        ((EditText) editor.findViewById(R.id.site_setting_name_edit)).setText(name);
        ((EditText) editor.findViewById(R.id.site_setting_ip_edit)).setText("127.0.0.1");
        ((EditText) editor.findViewById(R.id.site_setting_port_edit)).setText(Integer.toString(d.port()));
        ((EditText) editor.findViewById(R.id.site_setting_account_edit)).setText("admin");
        ((EditText) editor.findViewById(R.id.site_setting_password_edit)).setText(password);
        ((ToggleButton) editor.findViewById(R.id.checkbox_push)).setChecked(true);
    }

    /** Waits for the editor's answer: a dialog other than the progress dialog, or the editor closing. */
    static AlertDialog answer(final ListNodeEditView editor) throws Exception {
        // A ProgressDialog is an AlertDialog subclass, so it is excluded explicitly; otherwise the
        // wait would end while the check is still running.
        await("editor's answer", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return editor.isFinishing() || (d instanceof AlertDialog && d.isShowing()
                    && !(d instanceof android.app.ProgressDialog));
        });
        // null means the editor is finishing, as it does after a successful save.
        return editor.isFinishing() ? null : (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posted before the caller looks at its
        // effect.
        ShadowLooper.idleMainLooper();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    String string(int id) {
        return app.getString(id);
    }

    int rowsNamed(String name) {
        // Opens the app's database directly and counts rows of table camera with exactly that
        // name. These tests expect 0 or 1, so 2 would reveal a duplicate save.
        SQLiteDatabase db = app.openOrCreateDatabase("camera.db", Context.MODE_PRIVATE, null);
        Cursor c = db.query("camera", null, "name=?", new String[] {name}, null, null, null);
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    @Test
    public void startConnectsEveryStoredCameraAndTheListShowsItsState() throws Exception {
        // Five Devices, each set up to produce one status; gone is stopped so it does not answer.
        Device online = device(Device.ipCam(ONLINE));
        Device wrongPassword = device(Device.ipCam(BAD_ACCOUNT).setCredentials("admin", "secret"));
        Device dvr = device(Device.dvr(BAD_POSITION, 4));
        Device noType = device(Device.ipCam(LOADING).setCameraTypeNotFound(true));
        Device gone = device(Device.ipCam(OFFLINE));
        gone.stop();
        // Adding through the pool stores each site, as the upgrade test confirms with rowsNamed.
        // Clearing the list afterwards leaves app.onCreate's load from the database as the only
        // way back into the pool.
        for (Device d : devices)
            pool.addIPCam(site(d.name(), d, true));
        pool.getIPCamList().clear();

        app.onCreate();
        await("five connected cameras", () -> pool.getIpcamSize() == 5 && !pool.getIPCam(4).getState().isLoading());
        final ListView list = listOf(openList(true));
        // The row's image is only compared once the online camera has a snapshot.
        await("snapshot of the online camera", () -> cam(ONLINE).getSnapshot() != null);
        Hashtable<String, String> shown = rows(list);
        assertEquals(string(R.string.ipcam_status_online), shown.get(ONLINE));
        assertEquals(string(R.string.ipcam_status_bad_account), shown.get(BAD_ACCOUNT));
        assertEquals(string(R.string.ipcam_status_bad_position), shown.get(BAD_POSITION));
        assertEquals(string(R.string.ipcam_status_loading), shown.get(LOADING));
        assertEquals(string(R.string.ipcam_status_offline), shown.get(OFFLINE));
        // The row index is taken from the pool list, so no order of the cameras after loading is
        // assumed. The row's bitmap must be that very snapshot object.
        ImageView image = (ImageView) row(list, pool.getIPCamList().indexOf(cam(ONLINE))).findViewById(R.id.IPCamImageView);
        assertEquals(cam(ONLINE).getSnapshot(), ((BitmapDrawable) image.getDrawable()).getBitmap());
        assertTrue(online.countRequests("GET /GetImage.cgi") > 0);
    }

    @Test
    public void dvrListShowsItsDvrsOnceTheyConnect() throws Exception {
        device(Device.dvr(ONLINE, 4));
        device(Device.ipCam(BAD_POSITION));
        for (Device d : devices)
            pool.addDvr(site(d.name(), d, false));
        pool.getDvrList().clear();

        ListIPCamView view = openList(false);
        final ListView list = listOf(view);
        // The test waits for the list's dialog to close, and before app.onCreate connects the DVRs
        // no row is on screen.
        await("sorted list", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, onScreen(list).size());
        app.onCreate();
        await("two connected DVRs", () -> pool.getDvrSize() == 2 && !pool.getDvr(1).getState().isLoading());
        // onScreen is used because laid-out rows only change when the list refreshes, so this
        // checks that connecting the DVRs refreshed the list.
        Hashtable<String, String> shown = onScreen(list);
        assertEquals(string(R.string.ipcam_status_online), shown.get(ONLINE));
        assertEquals(string(R.string.dvr_status_bad_position), shown.get(BAD_POSITION));

        // The online DVR's position is found through its MAC rather than assumed to be first.
        int online = pool.getDvrList().indexOf(pool.getNodeByMac(devices.get(0).mac()));
        list.performItemClick(row(list, online), online, 0);
        // The click starts exactly one activity, the quad view: a second poll finds nothing.
        assertEquals(QuadDvrView.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(view).getNextStartedActivity());
    }

    @Test
    public void tabsSortByNameNumericIpAndStatus() throws Exception {
        // The IPs make text order and numeric order differ. As strings the order is .10, .100, .9;
        // as numbers it is .9, .10, .100.
        String[][] nodes = {{"b", "127.0.0.10"}, {"c", "127.0.0.9"}, {"a", "127.0.0.100"}};
        for (String[] n : nodes)
            pool.addIPCam(new NodeSite(n[0], n[1], "1", "admin", "admin", true, true));
        // b is offline, c has a bad account and a is loading, which gives the status order
        // asserted below.
        pool.getIPCam(0).getState().setOffline();
        pool.getIPCam(1).getState().setBadAccount();
        pool.getIPCam(2).getState().setLoading();
        ListIPCamView view = openList(true);
        final ListView list = listOf(view);

        // Title gives a b c, IP gives c (.9) b (.10) a (.100), and status gives a c b, that is
        // loading, bad account, offline.
        assertEquals("a b c", namesAfter(view, list, R.id.list_sort_by_ip, R.id.list_sort_by_title));
        assertEquals("c b a", namesAfter(view, list, R.id.list_sort_by_title, R.id.list_sort_by_ip));
        assertEquals("a c b", namesAfter(view, list, R.id.list_sort_by_ip, R.id.list_sort_by_status));
        // a second camera behind c's router keeps its place after c
        pool.addIPCam(new NodeSite("d", "127.0.0.9", "2", "admin", "admin", true, true));
        // d shares c's IP with another port and sorts right after it. namesAfter reads only rows 0
        // to 2, so a, now fourth, is not checked.
        assertEquals("c d b", namesAfter(view, list, R.id.list_sort_by_title, R.id.list_sort_by_ip));

        app.enterDvrMode();
        pool.getIPCamList().clear();
        for (String[] n : nodes)
            pool.addDvr(new NodeSite(n[0], n[1], "1", "admin", "admin", true, true));
        pool.getDvr(0).getState().setOffline();
        pool.getDvr(1).getState().setBadPosition();
        // The DVR pool is sorted directly, with no list screen. b is offline, c has a bad position
        // and a keeps its new state, and the argument 2 must yield c b a.
        pool.sortDvr(2);
        assertEquals(3, (int) pool.getDvrSize());
        assertEquals("c b a", pool.getDvr(0).getSite().getName() + " " + pool.getDvr(1).getSite().getName()
                + " " + pool.getDvr(2).getSite().getName());
    }

    /** Clicks a tab (and before it another one, since the shown tab has no listener) and reads the names. */
    static String namesAfter(ListIPCamView view, final ListView list, int before, int tab) throws Exception {
        view.findViewById(before).performClick();
        ShadowLooper.idleMainLooper();
        // A one-element array lets the lambda hand the names out. They are re-read on every poll,
        // so the value returned is from the poll that saw the sorting dialog closed.
        final String[] names = new String[1];
        view.findViewById(tab).performClick();
        await("sorted names", () -> {
            // Rows 0 to 2 are read, so the list needs at least three rows or row() fails.
            names[0] = rowText(list, 0, R.id.IPCamName) + " " + rowText(list, 1, R.id.IPCamName) + " "
                    + rowText(list, 2, R.id.IPCamName);
            return !ShadowDialog.getLatestDialog().isShowing();
        });
        return names[0];
    }

    @Test
    public void addStoresTheCheckedCameraAndListsIt() throws Exception {
        Device cam = device(Device.ipCam("Gate"));
        ListIPCamView list = openList(true);
        list.findViewById(R.id.list_ipcam_add_ipcam_button).performClick();
        ListNodeEditView editor = openEditor(list);

        // An empty name is refused with the incomplete-information message and the editor stays
        // open.
        fill(editor, "", cam, "admin");
        editor.findViewById(R.id.site_setting_Save_button).performClick();
        assertEquals(string(R.string.error_info_incomplete), message(answer(editor)));

        // With a name the save connects and the editor finishes, so answer returns null here.
        fill(editor, "Gate", cam, "admin");
        editor.findViewById(R.id.site_setting_Save_button).performClick();
        answer(editor);
        assertTrue(editor.isFinishing());
        assertEquals(1, rowsNamed("Gate"));
        // The app registered with the camera exactly once.
        assertEquals(1, cam.registeredDevices().size());
        Robolectric.buildActivity(ListIPCamView.class).setup();
        assertEquals("Gate", rowText(listOf(list), 0, R.id.IPCamName));
    }

    /** Counts the HTTP client's warnings that a response was not released before the next request. */
    static final class Unreleased extends Handler {
        /**
         * Apache HttpClient's single-connection manager logs a "connection still allocated"
         * warning when a new request is made before the previous response was consumed; publish
         * counts those.
         */
        final Logger logger = Logger.getLogger("org.apache.http.impl.conn.SingleClientConnManager");
        final AtomicInteger count = new AtomicInteger();

        /**
         * Counting starts at construction. close must be called to detach the handler from the
         * shared logger.
         */
        Unreleased() {
            logger.addHandler(this);
        }

        @Override
        public void publish(LogRecord r) {
            // String.valueOf turns a null message into "null", so records without a message are
            // skipped instead of throwing.
            if (String.valueOf(r.getMessage()).contains("still allocated")) count.incrementAndGet();
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
            logger.removeHandler(this);
        }
    }

    /** The editor's answer for each kind of device, in the order the code decides; none leaves the progress dialog up. */
    @Test
    public void editorAnswersOfflineBadAccountWrongTypeOldFirmwareAndFullDevice() throws Exception {
        // Created before any request, so every warning during the checks below is counted.
        Unreleased unreleased = new Unreleased();
        Device gone = device(Device.ipCam("Gone"));
        gone.stop();
        Device cam = device(Device.ipCam("Cam"));
        Device dvr = device(Device.dvr("Recorder", 4));
        Device old = device(Device.ipCam("Old").setRegister(Device.Register.NOT_FOUND));
        Device symbols = device(Device.ipCam("Symbols").setCredentials("admin", "p@ss:w/rd").setTwoWay(true));
        Device full = device(Device.ipCam("Full").setRegister(Device.Register.DEVICE_FULL));
        app.enterIPCamMode();

        // Offline comes first, then a wrong password on a live camera.
        assertEquals(string(R.string.warning_node_offline), message(save("Gone", gone, "admin", null)));
        assertEquals(string(R.string.warning_bad_account), message(save("Cam", cam, "wrong", null)));

        // Saving a DVR in IP camera mode gives the not-ipcam warning; its neutral button still
        // stores it, as a DVR.
        AlertDialog wrongType = save("Recorder", dvr, "admin", null);
        assertEquals(string(R.string.warning_not_ipcam), message(wrongType));
        press(wrongType, DialogInterface.BUTTON_NEUTRAL);
        await("the DVR stored", () -> pool.getDvrSize() == 1);
        assertEquals("Recorder", pool.getDvr(0).getSite().getName());

        AlertDialog oldFirmware = save("Old", old, "admin", null);
        assertEquals(string(R.string.warning_mesg_FW_unsupported), message(oldFirmware));
        oldFirmware.onBackPressed(); // only OK goes on to the save
        assertTrue(oldFirmware.isShowing());
        // Old is later found stored in the database after this negative press.
        press(oldFirmware, DialogInterface.BUTTON_NEGATIVE);
        // The full-device answer also comes from the test button, and dismissing it must take the
        // progress dialog returned by check down with it.
        Dialog testing = check("Full", full, R.id.site_setting_test_button);
        AlertDialog fullOnTest = answer(openedEditor);
        assertEquals(string(R.string.err_full_device), message(fullOnTest));
        press(fullOnTest, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(testing.isShowing());
        // a camera without GetCameraType.cgi leaves the check loading
        final Dialog loading = check("Mute", device(Device.ipCam("Mute").setCameraTypeNotFound(true)), R.id.site_setting_Save_button);
        // The wait ends only once that check's progress dialog is dismissed.
        await("end of the check", () -> !loading.isShowing());
        // After the full-device message and its negative button the camera is still stored: Old
        // and Full make the two cameras awaited below.
        AlertDialog deviceFull = save("Full", full, "admin", null);
        assertEquals(string(R.string.err_full_device), message(deviceFull));
        press(deviceFull, DialogInterface.BUTTON_NEGATIVE);
        await("two cameras stored", () -> pool.getIpcamSize() == 2);
        assertEquals(1, rowsNamed("Old"));
        assertEquals(1, rowsNamed("Full"));
        unreleased.close();
        assertEquals(0, unreleased.count.get()); // the 401 and 404 answers were released

        // "@", ":" and "/" in the password: the camera gets it whole (the connection and the two-way probe)
        assertNull(save("Symbols", symbols, "p@ss:w/rd", null));
        assertTrue(cam("Symbols").getState().isOnline());
        assertTrue(cam("Symbols").getState().is2way);
    }

    /**
     * Set by check, so the caller can wait on that editor's answer after check has returned its
     * progress dialog.
     */
    ListNodeEditView openedEditor;

    /** Opens a new editor ({@link #openedEditor}), types the node and presses the button: the progress dialog shown. */
    Dialog check(String name, Device d, int button) {
        openedEditor = Robolectric.buildActivity(ListNodeEditView.class).setup().get();
        fill(openedEditor, name, d, "admin");
        openedEditor.findViewById(button).performClick();
        // The latest dialog right after the click, which is the check's progress dialog when the
        // button shows one straight away.
        return ShadowDialog.getLatestDialog();
    }

    /** Opens a new editor, types the node and presses save (or the button given). */
    AlertDialog save(String name, Device d, String password, Integer button) throws Exception {
        ListNodeEditView editor = Robolectric.buildActivity(ListNodeEditView.class).setup().get();
        fill(editor, name, d, password);
        // A null button means the Save button.
        editor.findViewById(button == null ? R.id.site_setting_Save_button : button).performClick();
        return answer(editor);
    }

    @Test
    public void editUpdatesTheNodeAndSaveAsNewAddsACopy() throws Exception {
        Device cam = device(Device.ipCam("Yard"));
        pool.addIPCam(site("Yard", cam, true));
        // The database id is kept to show that the rename updates the same row instead of adding
        // one.
        Integer id = pool.getIPCam(0).getSite().getId();
        ListIPCamView list = openList(true);
        // Edit mode is turned on by calling the menu handler with a hand-built item before the
        // row's edit button is clicked.
        list.onOptionsItemSelected(new ActionMenuItem(list, 0, R.id.menu_edit, 0, 0, "edit"));
        row(listOf(list), 0).findViewById(R.id.IPCamEdit).performClick();
        ListNodeEditView editor = openEditor(list);
        assertEquals("Yard", ((EditText) editor.findViewById(R.id.site_setting_name_edit)).getText().toString());

        ((EditText) editor.findViewById(R.id.site_setting_name_edit)).setText("Backyard");
        editor.findViewById(R.id.site_setting_Save_button).performClick();
        answer(editor);
        assertEquals(1, rowsNamed("Backyard"));
        assertEquals(0, rowsNamed("Yard"));
        assertEquals(id, pool.getIPCam(0).getSite().getId());

        row(listOf(list), 0).findViewById(R.id.IPCamEdit).performClick();
        editor = openEditor(list);
        ((EditText) editor.findViewById(R.id.site_setting_name_edit)).setText("Porch");
        // Save as new leaves Backyard as it was and adds Porch, so the pool grows to two.
        editor.findViewById(R.id.site_setting_save_as_new_button).performClick();
        answer(editor);
        assertEquals(1, rowsNamed("Backyard"));
        assertEquals(1, rowsNamed("Porch"));
        assertEquals(2, (int) pool.getIpcamSize());
    }

    @Test
    public void deleteAfterConfirmingDeregistersAndRemovesTheNode() throws Exception {
        final Device cam = device(Device.ipCam("Hall"));
        pool.addIPCam(site("Hall", cam, true));
        ListIPCamView list = openList(true);
        list.onOptionsItemSelected(new ActionMenuItem(list, 0, R.id.menu_edit, 0, 0, "edit"));
        row(listOf(list), 0).findViewById(R.id.IPCamDelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.check_delete_dialog), shadowOf(confirm).getTitle().toString());
        // Confirming must send a deregister request that arrives within the 5000 given to
        // awaitRequest, and the row leaves both the database and the adapter.
        press(confirm, DialogInterface.BUTTON_POSITIVE);

        assertTrue(cam.awaitRequest("GET /deregister_device.cgi?os=android&device=", 5000));
        assertEquals(0, rowsNamed("Hall"));
        assertEquals(0, listOf(list).getAdapter().getCount());
    }

    @Test
    public void testConnectionShowsTheSnapshotAndRefreshFetchesAnother() throws Exception {
        Device cam = device(Device.ipCam("Door"));
        app.enterIPCamMode();
        ListNodeEditView editor = Robolectric.buildActivity(ListNodeEditView.class).setup().get();
        fill(editor, "Door", cam, "admin");
        editor.findViewById(R.id.site_setting_test_button).performClick();
        await("snapshot dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.snapshot_dialog_snapshot) != null);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Window focus is delivered to the dialog by hand before its snapshot is awaited.
        dialog.onWindowFocusChanged(true);
        final ImageView snapshot = (ImageView) dialog.findViewById(R.id.snapshot_dialog_snapshot);
        // The snapshot counts only as a bitmap wider than 48 pixels; the live tests' camera frames
        // are 640 wide.
        await("snapshot", () -> snapshot.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) snapshot.getDrawable()).getBitmap().getWidth() > 48);
        // Counted before refresh, so the assertion below needs at least one new snapshot request.
        int fetched = cam.countRequests("GET /GetImage.cgi");
        dialog.findViewById(R.id.snapshot_dialog_refresh).performClick();
        assertTrue(cam.awaitRequest("GET /GetImage.cgi", 0));
        await("refreshed snapshot", () -> snapshot.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) snapshot.getDrawable()).getBitmap().getWidth() > 48);
        assertTrue(cam.countRequests("GET /GetImage.cgi") > fetched);
        // Testing a connection stores nothing.
        assertEquals(0, rowsNamed("Door"));

        Device dvr = device(Device.dvr("Recorder", 4));
        app.enterDvrMode();
        // In DVR mode the test button of the shared save helper returns a dialog titled with the
        // success message.
        AlertDialog success = save("Recorder", dvr, "admin", R.id.site_setting_test_button);
        assertEquals(string(R.string.msg_successful), shadowOf(success).getTitle().toString());
    }

    @Test
    public void tappingAnOfflineCameraReconnectsIt() throws Exception {
        Device cam = device(Device.ipCam("Garage"));
        cam.stop();
        pool.addIPCam(site("Garage", cam, true));
        pool.getIPCam(0).getState().setOffline();
        pool.getIPCam(0).getSite().setId(1000); // as after many rows: ids past the Integer cache
        ListIPCamView view = openList(true);
        ListView list = listOf(view);
        assertEquals(string(R.string.ipcam_status_offline), rowText(list, 0, R.id.IPCamStatus));

        cam.start();
        // The click marks the row loading at once and starts service intents. They are scanned for
        // the refresh command because others may come first.
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals(string(R.string.ipcam_status_loading), rowText(list, 0, R.id.IPCamStatus));
        Intent command = shadowOf(app).getNextStartedService();
        while (command != null && command.getIntExtra("Command", 0) != IPCamService.COMMAND_IPCAM_REFRESH)
            command = shadowOf(app).getNextStartedService();
        assertNotNull(command);
        // Running the service by hand with that intent makes the refresh happen in the test's
        // thread. Idling the main looper then lets the row show online.
        Robolectric.buildService(IPCamService.class, command).create().get().onHandleIntent(command);
        ShadowLooper.idleMainLooper();
        assertEquals(string(R.string.ipcam_status_online), rowText(list, 0, R.id.IPCamStatus));
        assertNotNull(pool.getIPCam(0).getSnapshot());
    }

    @Test
    public void cameraTypeGivesKindAndChannels() {
        // Each argument is one "key=value" pair of the camera's reply; decode returns the kind and
        // the channel count it yields.
        assertEquals("ipcam 1", decode("CameraType=170"));
        assertEquals("videoserver 3", decode("CameraType=" + 0x000300BA));
        assertEquals("dvr 4", decode("CameraType=131073"));
        assertEquals("dvr 9", decode("CameraType=" + 0x00050001));
        // With VideoNum present, the DVR's channel count is 16.
        assertEquals("dvr 16", decode("CameraType=1", "VideoNum=16"));
        assertEquals("videoserver 1", decode("CameraType=57", "VideoNum=2", "IO_InputNum=2"));
    }

    /** A camera's install from before the onq_device column (database version 4 or 2): the start upgrades it and loads its nodes. */
    @Test
    public void startUpgradesAnOlderDatabaseAndLoadsItsNodes() throws Exception {
        Device cam = device(Device.ipCam("Kept"));
        // For each version the camera table is built by hand with that version's columns (version
        // 4 adds push, mac and stream), one camera is inserted and the version is set.
        // app.onCreate must then upgrade the table and load the camera.
        for (int version : new int[] {4, 2}) {
            app.deleteDatabase("camera.db");
            SQLiteDatabase db = app.openOrCreateDatabase("camera.db", Context.MODE_PRIVATE, null);
            db.execSQL("CREATE TABLE camera (_id INTEGER PRIMARY KEY,name TEXT,ip TEXT,port TEXT,account TEXT,password TEXT,"
                    + "ipcam BOOLEAN" + (version == 4 ? ",push INTEGER,mac TEXT,stream INTEGER" : "") + ");");
            db.execSQL("INSERT INTO camera (name,ip,port,account,password,ipcam) VALUES (?,?,?,?,?,1)",
                    new Object[] {"Kept", "127.0.0.1", Integer.toString(cam.port()), "admin", "admin"});
            db.setVersion(version);
            db.close();
            pool.getIPCamList().clear();
            app.onCreate();
            await("the kept camera online", () -> pool.getIpcamSize() == 1 && pool.getIPCam(0).getState().isOnline());
            // Adding a node after the upgrade must write a row, which shows that the upgraded
            // table takes new nodes.
            pool.addIPCam(site("Added", cam, true));
            assertEquals(1, rowsNamed("Added"));
        }
    }

    /** GetMultimedia's sizes by name (d1 too): the wider channel is the high-quality stream. */
    @Test
    public void multimediaSizesPickTheHighStream() {
        NodeSite site = new NodeSite();
        Hashtable<String, String> cif = new Hashtable<String, String>(), d1 = new Hashtable<String, String>();
        cif.put("Resolution", "cif");
        d1.put("Resolution", "d1");
        // cif is passed first and d1 second, so the high-quality stream is 1, the d1 one.
        site.setStreamHigher(cif, d1);
        assertEquals(1, site.getStream(true));
    }

    /**
     * Each pair must hold one '='. A value containing another '=' is cut there, and a pair with no
     * value throws ArrayIndexOutOfBoundsException.
     */
    static String decode(String... pairs) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        for (String pair : pairs)
            table.put(pair.split("=")[0], pair.split("=")[1]);
        // A fresh controller's state, so the result depends only on the table. The kind is set
        // before the channel count, and it is read as ipcam first, then videoserver, otherwise
        // dvr.
        NodeState state = new NodeController(new NodeSite()).getState();
        state.setIPCamOrDvr(table);
        state.setVideoNum(table);
        return (state.isIPCam ? "ipcam" : state.isVideoServer ? "videoserver" : "dvr") + " " + state.getVideoNumber();
    }
}
