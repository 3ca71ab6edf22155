package com.bridanix.Bridanix_Camera_Viewer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.bridanix.Bridanix_Camera_Viewer.ListIPCamView.ListIPCamView;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeSite;
import com.bridanix.standin.Device;
import com.obnonor.hunt.streaming.HuntStreamManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests against the device stand-in share: the stand-ins they start, the screens they open,
 * and the application's node pool (whose lists are static), emptied before each test and after it;
 * and the helpers that store a stand-in as a node, open and close screens, tap the list's rows and
 * wait for the app. A subclass's @After runs before this one's.
 */
public abstract class StandInTest {
    /** An await tick that lets delayed messages (a clip's frames) come due at about real speed. */
    protected static final long PLAY = 50;

    protected final List<Device> devices = new ArrayList<Device>();
    protected final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    protected IPCamApplication app;
    protected IPCamPool pool;

    /**
     * The pool's lists are static and outlive a test, so they are emptied here; -1 means no camera
     * or DVR selected.
     */
    @Before
    public void setUp() {
        app = IPCamApplication.getInstance();
        pool = app.getIPCamPool();
        pool.getIPCamList().clear();
        pool.getDvrList().clear();
        app.setIPCamSelected(-1);
        app.setDvrSelected(-1);
        app.setChannelSelected(0);
    }

    @After
    public void tearDown() {
        closeScreens();
        HuntStreamManager.getInstance().stop();
        for (Device d : devices) d.stop();
        pool.getIPCamList().clear();
        pool.getDvrList().clear();
    }

    /** Starts the stand-in; it stops after the test. */
    protected Device device(Device d) throws Exception {
        devices.add(d);
        d.start();
        return d;
    }

    /** A node of the stand-in at 127.0.0.1 (admin/admin, push on, high quality). */
    protected static NodeSite site(String name, Device d, boolean ipcam) {
        NodeSite site = new NodeSite(name, "127.0.0.1", Integer.toString(d.port()), "admin", "admin", true, true);
        site.setIpcam(ipcam ? 1 : 0);
        return site;
    }

    /** Starts the stand-in and stores it as a node, connected as at app start. */
    protected Device store(Device d) throws Exception {
        return store(d, null);
    }

    /** Starts the stand-in and stores it as the given node (its port set to the stand-in's), connected as at app start. */
    protected Device store(Device d, NodeSite site) throws Exception {
        device(d);
        if (site == null) site = site(d.name(), d, d.kind() != Device.Kind.DVR);
        site.setPort(String.valueOf(d.port()));
        site.setIpcam(d.kind() == Device.Kind.DVR ? 0 : 1);
        if (d.kind() == Device.Kind.DVR) {
            pool.addDvr(site);
            // The node just added is read back as the last of the list and connected, as at app
            // start.
            pool.getDvr(pool.getDvrSize() - 1).connect();
        } else {
            pool.addIPCam(site);
            pool.getIPCam(pool.getIpcamSize() - 1).connect();
        }
        return d;
    }

    /** Opens the activity; it is closed after the test if the test does not close it. */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** Closes an opened activity: pause, the messages that posts (a page's stop), stop, destroy. */
    protected void close(Activity a) {
        for (ActivityController<?> c : screens) {
            if (c.get() == a) {
                // The loop returns right after the removal, so the iterator never moves on over
                // the changed list.
                screens.remove(c);
                c.pause();
                ShadowLooper.idleMainLooper(); // the page's stop message
                c.stop().destroy();
                return;
            }
        }
    }

    /** Closes the opened activities, the first opened first. */
    protected void closeScreens() {
        while (!screens.isEmpty()) close(screens.get(0).get());
    }

    /** Opens the list of the mode and waits until it is sorted. */
    protected ListIPCamView openList() throws Exception {
        ListIPCamView list = open(ListIPCamView.class, null);
        await("sorted list", () -> !ShadowDialog.getLatestDialog().isShowing());
        return list;
    }

    /** Opens the list and taps row {@code position}: the intent of the activity the tap starts. */
    protected Intent tapRow(int position) throws Exception {
        ListIPCamView list = openList();
        ((ListView) list.findViewById(R.id.ipcam_list_view)).performItemClick(null, position, position);
        return shadowOf(list).getNextStartedActivity();
    }

    /** Waits up to 15 s for {@code done}, running the main looper's due messages before each look and once after. */
    protected static void await(String what, BooleanSupplier done) throws Exception {
        await(what, 0, done);
    }

    /**
     * As {@link #await(String, BooleanSupplier)}, moving the main looper's clock on by {@code tick} ms
     * before each look (and sleeping as long), so that delayed messages (a clip's frames: {@link #PLAY}) come due.
     */
    protected static void await(String what, long tick, BooleanSupplier done) throws Exception {
        // A deadline of 15 s of wall time, not looper time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            if (tick > 0) ShadowLooper.idleMainLooper(tick, TimeUnit.MILLISECONDS);
            else ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) break;
            // The deadline is checked after each look, so at least one look always happens.
            if (System.currentTimeMillis() > end) fail("no " + what);
            // Sleeps at least 20 ms between looks so background threads get time.
            Thread.sleep(Math.max(tick, 20));
        }
        // A last run of the looper handles messages posted by whatever met the condition.
        ShadowLooper.idleMainLooper();
    }
}
