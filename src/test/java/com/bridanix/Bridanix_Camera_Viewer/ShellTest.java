/*
 * Checks the app's entry screens: each main-menu button must start the expected activity and leave
 * IPCamApplication in the matching mode, and the splash screen must start the camera list and
 * finish. click builds a fresh main menu on each call, clicks one button, then builds and sets up
 * the activity that click started. The mode asserts therefore read the singleton only after both
 * screens have been created, and each check sees the mode left by the click just before it.
 */
package com.bridanix.Bridanix_Camera_Viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bridanix.Bridanix_Camera_Viewer.ListIPCamView.ListIPCamView;
import com.bridanix.Bridanix_Camera_Viewer.image.ImageViewer;
import com.bridanix.Bridanix_Camera_Viewer.setting.SettingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /** Clicks a main-menu button and opens the screen it starts. */
    private Intent click(int buttonId) {
        ActivityController<iProSecuMainMenu> menu = Robolectric.buildActivity(iProSecuMainMenu.class).setup();
        menu.get().findViewById(buttonId).performClick();
        Intent next = shadowOf(menu.get()).getNextStartedActivity();
        assertNotNull(next);
        // Sets up the started screen as well, so its creation has run before the caller checks the
        // mode; the controller is not kept.
        Robolectric.buildActivity(classOf(next), next).setup();
        return next;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Turns the intent's class name back into a class for buildActivity; an unknown name
            // fails the test as an AssertionError instead of a checked exception.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void mainMenuOpensEachScreenInItsMode() {
        IPCamApplication app = IPCamApplication.getInstance();
        assertEquals(ListIPCamView.class.getName(), click(R.id.button_enter_ipcam).getComponent().getClassName());
        assertTrue(app.inIPCamMode());
        assertEquals(ListIPCamView.class.getName(), click(R.id.button_enter_dvrnvr).getComponent().getClassName());
        assertTrue(app.inDvrMode());
        assertEquals(ImageViewer.class.getName(), click(R.id.button_enter_album).getComponent().getClassName());
        assertEquals(SettingView.class.getName(), click(R.id.button_enter_setting).getComponent().getClassName());
        // After the album and settings buttons neither mode is on.
        assertFalse(app.inIPCamMode() || app.inDvrMode());
    }

    @Test
    public void splashOpensTheListAndFinishes() throws InterruptedException {
        ActivityController<iProSecu2> splash = Robolectric.buildActivity(iProSecu2.class).setup();
        // Waits in real time rather than advancing the looper clock, so the splash's start of the
        // list must happen within 1.5 s of wall-clock time.
        Thread.sleep(1500);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(ListIPCamView.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }
}
