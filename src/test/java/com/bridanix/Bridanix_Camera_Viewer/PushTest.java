package com.bridanix.Bridanix_Camera_Viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridanix.Bridanix_Camera_Viewer.ListIPCamView.ListIPCamView;
import com.bridanix.Bridanix_Camera_Viewer.PushVideo.PushListActivity;
import com.bridanix.Bridanix_Camera_Viewer.PushVideo.PushVideoActivity;
import com.bridanix.standin.Device;
import com.bridanix.standin.PushServerStandIn;
import com.google.android.gcm.GCMRegistrar;
import com.obnonor.lib.utils.UidUtil;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends StandInTest {
    /** The port of the -Dpushserver.ip setting the build gives the tests. */
    static final int PUSH_PORT = 18680;

    /**
     * JUnit builds a new test object for each test, so every test gets its own server and sees no
     * records left by another test.
     */
    PushServerStandIn server = new PushServerStandIn();
    /**
     * Set only by storeOnlineNodes, so tests that use them call it first.
     */
    Device cam, dvr;

    @Before
    public void start() throws Exception {
        server.start(PUSH_PORT);
    }

    @After
    public void stop() {
        server.close();
    }

    /** Runs the service the app started, as the host would. */
    static void runService(Intent intent) throws Exception {
        // create() runs onCreate, and startCommand(0, 1) hands the intent to onStartCommand with
        // no flags and start id 1, both on the test thread; callers use await for any work the
        // service leaves to other threads.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    /** A camera's event reaching the push server. */
    static void event(String node, String time, String mac, int ch, String push) throws Exception {
        // The device parameter is the device UUID without hyphens, the same key the server files
        // the registration under in the registration test; spaces in the time become %20 so the
        // URL stays valid. Opening the stream sends the GET, and the body is never read.
        InputStream in = new URL("http://127.0.0.1:" + PUSH_PORT + "/push/event.php?device="
                + UidUtil.getDeviceUuid().toString().replace("-", "") + "&node=" + node + "&time="
                + time.replace(" ", "%20") + "&mac=" + mac + "&ch=" + ch + "&push=" + push).openStream();
        in.close();
    }

    void storeOnlineNodes() throws Exception {
        cam = store(Device.ipCam("Porch"));
        dvr = store(Device.dvr("Shop", 4));
    }

    @Test
    public void startRegistersTheDeviceWithThePushServer() throws Exception {
        // App start queues more than one service start, and getNextStartedService removes each
        // intent it returns, so the loop skips ahead to the GCM registration request.
        Intent registration = shadowOf(app).getNextStartedService();
        while (!"com.google.android.c2dm.intent.REGISTRATION".equals(registration.getAction()))
            registration = shadowOf(app).getNextStartedService();
        runService(registration);
        await("registration", PLAY, () -> !server.registered().isEmpty());
        String device = UidUtil.getDeviceUuid().toString().replace("-", "");
        // The server maps the hyphen-less device UUID to the registration id, which must be the
        // one GCMRegistrar stored.
        assertEquals(GCMRegistrar.getRegistrationId(app), server.registered().get(device));
    }

    /** Hands a GCM message to the app and returns the notification it posts, in the slot at the head of PUSH_IDS. */
    Notification push(String payload) throws Exception {
        // The default lists six free slots, and the head is the slot the next notification will
        // take. The value is read before the push so that the wait below can see it change.
        final String ids = app.getSharedPreferences("NOTIFICATIONS", 0).getString("PUSH_IDS", "0,1,2,3,4,5,");
        runService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", payload));
        // The service rewrites PUSH_IDS once it has posted, so a changed value means the
        // notification is out.
        await("notification", PLAY,
                () -> !ids.equals(app.getSharedPreferences("NOTIFICATIONS", 0).getString("PUSH_IDS", ids)));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The slot is the number before the first comma of the old value: for "0,1,2,3,4,5," that
        // is notification id 0.
        return shadowOf(manager).getNotification(Integer.parseInt(ids.substring(0, ids.indexOf(','))));
    }

    @Test
    public void pushGivesANotificationWhoseTapOpensThePushList() throws Exception {
        storeOnlineNodes();
        Notification camera = push("{\"mac\":\"" + cam.mac() + "\",\"name\":\"Porch\",\"time\":\"2026-12-12 10:00:00\"}");
        assertEquals("Push from IPCam ", shadowOf(camera).getContentTitle().toString());
        assertEquals("Porch , Time : 2026-12-12 10:00:00", shadowOf(camera).getContentText().toString());
        Notification recorder = push("{\"mac\":\"" + dvr.mac() + "\",\"name\":\"Shop\",\"time\":\"2026-12-12 10:05:00\",\"ch\":\"2\"}");
        // DVR channels are 0-based in the payload and shown 1-based, so ch 2 reads as CH 3.
        assertEquals("Shop - CH 3 , Time : 2026-12-12 10:05:00", shadowOf(recorder).getContentText().toString());
        // Each slot that is used moves from the head to the tail: slots 0 and 1 went to the camera
        // and the recorder, which leaves 2 to 5 free at the front.
        assertEquals("2,3,4,5,0,1,", app.getSharedPreferences("NOTIFICATIONS", 0).getString("PUSH_IDS", ""));

        Intent tap = shadowOf(camera.contentIntent).getSavedIntent();
        // Opening the main menu from the tap moves the tapped slot 0 back to the head, while slot
        // 1, still shown, stays at the tail: "2,3,4,5,0,1," becomes "0,2,3,4,5,1,".
        iProSecuMainMenu menu = Robolectric.buildActivity(iProSecuMainMenu.class, tap).setup().get();
        assertEquals("0,2,3,4,5,1,", app.getSharedPreferences("NOTIFICATIONS", 0).getString("PUSH_IDS", ""));
        // The menu forwards straight to the push list, marked as coming from a push and in IP
        // camera mode.
        Intent list = shadowOf(menu).getNextStartedActivity();
        assertEquals(PushListActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(list.getBooleanExtra("FROM_PUSH", false));
        assertTrue(list.getBooleanExtra("IPCAM_OR_DVR", false));
        // the push server has no record yet; once one comes, the list shows it on resume
        ActivityController<PushListActivity> pushes = Robolectric.buildActivity(PushListActivity.class, list).setup();
        final TextView caption = (TextView) pushes.get().findViewById(R.id.push_list_caption);
        await("no record", PLAY, () -> caption.getText().toString().equals(app.getString(R.string.msg_no_record)));
        event("ipcam", "2026-12-12 10:00:00", cam.mac(), -1, "p1");
        // The list fetches on resume, so pausing and resuming picks up the record just sent to the
        // server.
        pushes.pause().resume();
        await("the recent push", PLAY, rows((ListView) pushes.get().findViewById(R.id.log_browser_list), 1));
        // Once there is a record, the caption shows the day part of its time.
        assertEquals("2026-12-12", caption.getText().toString());

        Notification reused = push("{\"mac\":\"" + cam.mac() + "\",\"name\":\"Porch\",\"time\":\"2026-12-12 10:10:00\"}");
        // The freed slot 0 is taken again, and its tap intent carries that slot as PUSHID.
        assertEquals(0, shadowOf(reused.contentIntent).getSavedIntent().getIntExtra("PUSHID", -1));

        // two pushes in a row, before the first one's IDs are rotated: each gets its own slot
        for (int ch = 0; ch < 2; ch++)
            runService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", "{\"mac\":\""
                    + dvr.mac() + "\",\"name\":\"Shop\",\"time\":\"2026-12-12 10:20:00\",\"ch\":\"" + ch + "\"}"));
        // Neither start waits for the other's rotation, yet each push gets its own slot: starting
        // from "2,3,4,5,1,0," after the reused push, slots 2 and 3 are taken and moved to the
        // tail.
        await("two notifications", PLAY, () -> "4,5,1,0,2,3,".equals(
                app.getSharedPreferences("NOTIFICATIONS", 0).getString("PUSH_IDS", "")));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String shown = "";
        // Which of slots 2 and 3 got which channel is not fixed, so both texts are gathered, and a
        // missing notification shows as null in the failure message.
        for (int id = 2; id <= 3; id++) {
            Notification n = shadowOf(manager).getNotification(id);
            shown += "|" + (n == null ? null : shadowOf(n).getContentText());
        }
        // Channels 0 and 1 appear as CH 1 and CH 2.
        assertTrue(shown, shown.contains("|Shop - CH 1 ") && shown.contains("|Shop - CH 2 "));
    }

    /**
     * await calls this again on every poll, so it sees rows the adapter gains later; the count
     * must match exactly.
     */
    static BooleanSupplier rows(final ListView list, final int count) {
        return () -> list.getAdapter().getCount() == count;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void pushListShowsDatesThenPushesAndPlaysThePushClip() throws Exception {
        storeOnlineNodes();
        // Records over two days: the second comes from a MAC that no stored camera has, and the
        // last is a DVR event.
        event("ipcam", "2026-12-11 08:00:00", cam.mac(), -1, "p1");
        event("ipcam", "2026-12-12 09:30:00", "00:00:00:00:00:99", -1, "p2");
        event("ipcam", "2026-12-12 10:00:00", cam.mac(), -1, "p3");
        event("dvr", "2026-12-12 10:30:00", dvr.mac(), 1, "p4");
        app.enterIPCamMode();
        ListIPCamView lists = Robolectric.buildActivity(ListIPCamView.class).setup().get();
        // The camera list's event log button opens the push list in IP camera mode.
        lists.findViewById(R.id.list_ipcam_event_log).performClick();
        Intent open = shadowOf(lists).getNextStartedActivity();
        PushListActivity pushes = Robolectric.buildActivity(PushListActivity.class, open).setup().get();
        final ListView list = (ListView) pushes.findViewById(R.id.log_browser_list);
        // The top level lists one row per day, with the later day first.
        await("dates", PLAY, rows(list, 2));
        assertEquals("2026-12-12", text(list.getAdapter().getView(0, null, list), R.id.log_content));

        // Tapping a day replaces the rows with that day's pushes as JSON objects; only the two IP
        // camera pushes appear, not the DVR one.
        list.performItemClick(null, 0, 0);
        await("pushes of the day", PLAY,
                () -> list.getAdapter().getCount() == 2 && list.getAdapter().getItem(0) instanceof JSONObject);
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("10:00:00 Porch", text(newest, R.id.log_time) + " " + text(newest, R.id.log_node));
        // A push from an unknown MAC is listed under the MAC itself.
        assertEquals("00:00:00:00:00:99", text(list.getAdapter().getView(1, null, list), R.id.log_node));
        assertTrue(newest.findViewById(R.id.log_offline).getVisibility() != View.VISIBLE);
        app.getIPCamPool().getIPCam(0).getState().setOffline();
        // The offline marker follows the pool camera's live state each time a row is drawn; the
        // state is set back to online so the clip can still be fetched.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.log_offline).getVisibility());
        app.getIPCamPool().getIPCam(0).getState().setOnline();

        // Tapping a push row starts the clip player for that push.
        list.performItemClick(null, 0, 0);
        Intent clip = shadowOf(pushes).getNextStartedActivity();
        PushVideoActivity player = Robolectric.buildActivity(PushVideoActivity.class, clip).setup().get();
        final ImageView image = (ImageView) player.findViewById(R.id.log_browser_image);
        // Waits until the image view holds a decoded frame of the clip, 320 pixels wide.
        await("clip picture", PLAY, () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 320);
        // The player first asks the camera for the push by its id, then downloads the clip file.
        assertTrue(cam.awaitRequest("GET /get_push.cgi?push=p3 ", 0));
        assertTrue(cam.awaitRequest("GET /push/p3.avi ", 0));
        assertEquals("Porch", ((TextView) player.findViewById(R.id.push_video_label)).getText().toString());
    }

    @Test
    public void pushVideoFailureWordsShowTheirAlerts() throws Exception {
        storeOnlineNodes();
        // Each word the camera can answer with is paired by index with the alert it must raise.
        String[] words = {"NONE", "search fail", "Invalid video", "time out"};
        int[] alerts = {R.string.alert_dialog_no_video, R.string.alert_dialog_push_search_fail,
                R.string.alert_dialog_push_avi_error, R.string.alert_dialog_push_time_out};
        for (int i = 0; i < words.length; i++) {
            cam.setPushVideo(words[i]);
            // ch -1 marks an IP camera push, as in the IP camera events above.
            Intent intent = new Intent(app, PushVideoActivity.class).putExtra("message",
                    "{\"time\":\"2026-12-12 10:00:00\",\"mac\":\"" + cam.mac() + "\",\"ch\":\"-1\",\"push\":\"p1\"}");
            Robolectric.buildActivity(PushVideoActivity.class, intent).setup();
            // ProgressDialog is itself an AlertDialog, so the wait skips the loading dialog and
            // stops at the alert.
            await("alert", PLAY, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(alerts[i]), shadowOf(alert).getMessage().toString());
            alert.dismiss();
            // Clears the dialog record so that the next round's latest dialog is its own.
            ShadowDialog.reset();
        }
        cam.stop(); // a camera that no longer answers has no video
        Robolectric.buildActivity(PushVideoActivity.class, new Intent(app, PushVideoActivity.class).putExtra("message",
                "{\"time\":\"2026-12-12 10:00:00\",\"mac\":\"" + cam.mac() + "\",\"ch\":\"-1\",\"push\":\"p1\"}")).setup();
        await("offline alert", PLAY, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertEquals(app.getString(R.string.alert_dialog_no_video),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ShadowDialog.reset();
        int gone;
        // Binding port 0 yields a free port, and the socket is closed when the block ends, so no
        // server is left to answer the download.
        try (ServerSocket socket = new ServerSocket(0)) {
            gone = socket.getLocalPort();
        }
        // Started with a clip URI rather than a push message, the player's failed download must
        // show the clip error alert.
        Robolectric.buildActivity(PushVideoActivity.class, new Intent(app, PushVideoActivity.class)
                .putExtra("uri", "http://127.0.0.1:" + gone + "/push/p1.avi")).setup();
        await("download alert", PLAY, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertEquals(app.getString(R.string.alert_dialog_push_avi_error),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
