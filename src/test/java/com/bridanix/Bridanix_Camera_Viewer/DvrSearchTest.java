/*
 * Robolectric tests of the DVR's recorded video: the event search form opens an event list, a list
 * row opens event playback, and the time search form opens playback of one channel from a picked
 * time. Every test runs against a simulated DVR Device whose clock is its wall clock counted as
 * UTC, with the default time zone set to Berlin so local and DVR times differ. Screens are opened
 * and closed in a chain: each helper reads the Intent the previous screen started, closes that
 * screen, then opens the next one from the Intent. Requests the app sends are checked through the
 * Device's request log, and playback is checked by the colour of the picture the Device sends for
 * each channel.
 */
package com.bridanix.Bridanix_Camera_Viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bridanix.Bridanix_Camera_Viewer.LogBrowser.DvrPlaybackSetting;
import com.bridanix.Bridanix_Camera_Viewer.LogBrowser.DvrPlaybackView;
import com.bridanix.Bridanix_Camera_Viewer.LogBrowser.LogBrowserDvr;
import com.bridanix.Bridanix_Camera_Viewer.LogBrowser.LogBrowserDvrSetting;
import com.bridanix.Bridanix_Camera_Viewer.QuadDvrView.QuadDvrView;
import com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView.SingleIPCamView;
import com.bridanix.standin.Device;
import com.bridanix.standin.Frames;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** DVR event search, event list (J24), time search and playback (J25) against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DvrSearchTest extends StandInTest {
    // the stand-in's event type codes
    private static final int MOTION = 0, ALARM = 3, POWER_ON = 9, DIGITAL_INPUT = 19;

    /**
     * The time zone in force before the test, restored after it because the setup replaces the
     * process-wide default.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * The one stored DVR; the tests select it as index 0 or as row 0 of the list.
     */
    private Device dvr;

    /**
     * The zone is set before the DVR is stored and the mode switched so that every screen opened
     * later formats times in Berlin time.
     */
    @Before
    public void storeDvr() throws Exception {
        // UTC+1, UTC+2 in summer: the DVR's clock is its wall clock counted as UTC
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // The DVR becomes row 0 of the device list that quad() taps.
        dvr = store(Device.dvr("Dvr A", 4));
        app.enterDvrMode();
    }

    /**
     * Screens are closed before the zone is put back, so none of them still reads the test zone.
     */
    @After
    public void restoreTimeZone() {
        // Screens are closed first so that nothing still running formats times while the zone
        // changes.
        closeScreens();
        TimeZone.setDefault(zone);
    }

    /** Seconds of "yyyy-MM-dd HH:mm:ss" in the DVR's clock (counted as UTC). */
    private static int dvrTime(String time) throws Exception {
        // Locale.US keeps the digits and parsing fixed whatever the default locale; UTC means
        // "2026-07-10 10:00:00" gives the same seconds in any zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return (int) (f.parse(time).getTime() / 1000);
    }

    /** Taps the DVR's row in the list: its quad view. */
    private QuadDvrView quad() throws Exception {
        // The tap's Intent is taken before the list screen, the first entry in screens, is closed.
        Intent quad = tapRow(0);
        close(screens.get(0).get()); // the list
        return open(QuadDvrView.class, quad);
    }

    /** Opens the activity that a click on the view {@code id} of {@code from} starts, and closes {@code from}. */
    private <T extends Activity> T click(Activity from, int id, Class<T> type) {
        // Works only for clicks that start an activity synchronously enough for next() to find it
        // after one idle.
        from.findViewById(id).performClick();
        return next(from, type);
    }

    /** Opens the activity that {@code from} started, and closes {@code from}. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Idling first lets a start posted to the main looper be recorded before the Intent is
        // read.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails the test at once if the click opened some other screen, rather than building the
        // wrong activity.
        assertEquals(type.getName(), next.getComponent().getClassName());
        close(from);
        return open(type, next);
    }

    /** Taps a time field and picks the date (month from 0) and time in the library's pickers. */
    private static void pick(FragmentActivity a, int field, int year, int month, int day, int hour, int minute) {
        // The tap shows the date picker first, and its done button shows the time picker, so each
        // step idles the looper before looking up the next fragment by tag.
        a.findViewById(field).performClick();
        ShadowLooper.idleMainLooper();
        FragmentManager fm = a.getSupportFragmentManager();
        DatePickerDialog date = (DatePickerDialog) fm.findFragmentByTag("datepicker");
        // Month counts from 0, so (2026, 6, 10) selects 10 July 2026.
        date.onDayOfMonthSelected(year, month, day);
        date.getView().findViewById(R.id.done).performClick();
        ShadowLooper.idleMainLooper();
        // The time dialog is only added after the date dialog's done is processed, which is why
        // the looper is idled above.
        TimePickerDialog time = (TimePickerDialog) fm.findFragmentByTag("time picker");
        ((RadialPickerLayout) time.getView().findViewById(R.id.time_picker)).setTime(hour, minute);
        time.getView().findViewById(R.id.done_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads any TextView, so it serves both the time fields of the forms and the time labels of
     * the player.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The event list as shown: "[day]" for a section, "time type channel" for an event. */
    private static String listed(ListView list) {
        // For example a day header then two events builds "[2026-07-10] 10:00:00 Motion Camera 2
        // 12:30:00 Power On".
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView day = (TextView) row.findViewById(R.id.directory_name);
            // Only header rows have a directory_name view, which is how the loop tells a day
            // section from an event.
            if (day != null) {
                b.append('[').append(day.getText()).append(']');
                continue;
            }
            b.append(' ').append(((TextView) row.findViewById(R.id.log_time)).getText())
                    .append(' ').append(((TextView) row.findViewById(R.id.log_type)).getText());
            TextView ch = (TextView) row.findViewById(R.id.log_ext);
            // The channel column is hidden for events with no channel, such as Power On, so their
            // text ends after the type.
            if (ch.getVisibility() == View.VISIBLE) b.append(' ').append(ch.getText());
        }
        return b.toString();
    }

    private static String awaitList(final ListView list, final int rows) throws Exception {
        // Waits both for the expected row count and for the latest dialog to be closed, so the
        // list is read after loading ends rather than mid-update.
        await(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows
                && !ShadowDialog.getLatestDialog().isShowing());
        return listed(list);
    }

    /** Waits until the playback shows a 704x480 picture in the stand-in's colour of channel ch. */
    private static void awaitPicture(DvrPlaybackView view, int ch) throws Exception {
        final ImageView image = (ImageView) view.findViewById(R.id.ipcam_single_image);
        // The expected colour comes from the same Frames helper the Device uses to draw each
        // channel.
        final int rgb = Frames.channelColor(ch);
        await("picture of channel " + ch, () -> {
            if (!(image.getDrawable() instanceof BitmapDrawable)) return false;
            Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
            // The size check rejects any earlier picture that is not a 704x480 playback frame.
            if (b.getWidth() != 704 || b.getHeight() != 480) return false;
            // One pixel near the right edge, halfway down, is sampled as the channel colour.
            int p = b.getPixel(696, 240);
            // Shifts 0, 8 and 16 read blue, green and red; alpha is ignored, and each component
            // may differ from the expected one by up to 24.
            for (int shift = 0; shift < 24; shift += 8) {
                if (Math.abs(((p >> shift) & 255) - ((rgb >> shift) & 255)) > 24) return false;
            }
            return true;
        });
    }

    /**
     * Events on both sides of the range edges check that 09:59:59 and 23:00:01 are left out while
     * 10:00:00 is kept, and that the list groups events under day headers.
     */
    @Test
    public void eventSearchListsTheEventsInRangeByDayAndPlaysAnEvent() throws Exception {
        // Arguments are the DVR time, the length in seconds, the event type and the channel.
        dvr.addEvent(dvrTime("2026-07-10 09:59:59"), 5, MOTION, 1)
                .addEvent(dvrTime("2026-07-10 10:00:00"), 2, MOTION, 2)
                .addEvent(dvrTime("2026-07-10 12:30:00"), 0, POWER_ON, 0)
                .addEvent(dvrTime("2026-07-11 08:15:00"), 4, ALARM, 3)
                .addEvent(dvrTime("2026-07-11 23:00:01"), 5, MOTION, 1);
        LogBrowserDvrSetting setting = click(quad(), R.id.btn_event_search, LogBrowserDvrSetting.class);

        // Month 6 is July: start 2026-07-10 10:00.
        pick(setting, R.id.log_dvr_search_starttime, 2026, 6, 10, 10, 0);
        // An end on 9 July, before the start, must be refused by the form.
        pick(setting, R.id.log_dvr_search_endtime, 2026, 6, 9, 23, 0);
        setting.findViewById(R.id.log_dvr_search).performClick();
        // The refusal shows the range error dialog and starts no screen.
        assertEquals(app.getString(R.string.err_search_time_range),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(setting).getNextStartedActivity());

        // Only the end is picked again; the start kept from before is checked below.
        pick(setting, R.id.log_dvr_search_endtime, 2026, 6, 11, 23, 0);
        assertEquals("2026-07-10 10:00", text(setting, R.id.log_dvr_search_starttime));
        assertEquals("2026-07-11 23:00", text(setting, R.id.log_dvr_search_endtime));
        LogBrowserDvr browser = click(setting, R.id.log_dvr_search, LogBrowserDvr.class);
        ListView events = (ListView) browser.findViewById(R.id.log_dialog_list);
        // Five rows: two day headers and three events; Power On shows no channel.
        assertEquals("[2026-07-10] 10:00:00 Motion Camera 2 12:30:00 Power On[2026-07-11] 08:15:00 Alarm Camera 3",
                awaitList(events, 5));

        // Row 2 is the Power On event, which has no video, so a warning appears instead of
        // playback.
        events.performItemClick(null, 2, 0);
        assertEquals(app.getString(R.string.warning_Event_No_Image),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(browser).getNextStartedActivity());

        // Added after the first search, so it only appears once refresh queries the DVR again.
        dvr.addEvent(dvrTime("2026-07-11 20:00:00"), 3, DIGITAL_INPUT, 4);
        browser.findViewById(R.id.btn_refresh).performClick();
        assertEquals("[2026-07-10] 10:00:00 Motion Camera 2 12:30:00 Power On"
                + "[2026-07-11] 08:15:00 Alarm Camera 3 20:00:00 Digital Input Camera 4", awaitList(events, 6));

        // the motion event of channel 2 plays from its time for its 2 s
        events.performItemClick(null, 1, 0);
        // PlayBackType 1 marks event playback; the time search below sends 0.
        assertEquals(1, shadowOf(browser).peekNextStartedActivity().getIntExtra("PlayBackType", -1));
        DvrPlaybackView view = next(browser, DvrPlaybackView.class);
        // The seek bar spans the event's 2 s length.
        assertEquals(2, ((SeekBar) view.findViewById(R.id.Dvr_log_browser_seek)).getMax());
        // The time is written as yy, month from 0, dd, HH, mm, ss, so 10 July 10:00:00 gives
        // 260610100000; the second flag of the 16-character channel mask is set for the event's
        // Camera 2.
        assertTrue(dvr.awaitRequest("EVENT=260610100000&CH_ENABLE=0100000000000000&", 5000));
        // The second channel's picture is drawn with channel colour 1.
        awaitPicture(view, 1);
        // Reaching the event's end makes the app send a pause request.
        await("pause request", () -> dvr.countRequests("PLAYSTATE=PAUSE") > 0);
    }

    /**
     * Opening the third quad box selects the third channel, so the form hides the channel choice
     * and the mask has its third flag set.
     */
    @Test
    public void timeSearchPlaysTheChannelFromTheAskedTime() throws Exception {
        QuadDvrView quad = quad();
        quad.findViewById(R.id.quad_view_box3).performClick();
        ShadowLooper.idleMainLooper();
        // The quad box starts the single view through the application context, so the Intent is
        // read from app rather than from quad.
        Intent channel = shadowOf(app).getNextStartedActivity();
        close(quad);
        SingleIPCamView single = open(SingleIPCamView.class, channel);
        DvrPlaybackSetting setting = click(single, R.id.btn_time_search, DvrPlaybackSetting.class);
        assertEquals(View.GONE, setting.findViewById(R.id.dvr_playback_search_channel_layout).getVisibility());

        pick(setting, R.id.dvr_playback_search_starttime, 2026, 6, 10, 15, 0);
        assertEquals("2026-07-10 15:00", text(setting, R.id.dvr_playback_search_starttime));
        setting.findViewById(R.id.dvr_playback_play).performClick();
        assertEquals(0, shadowOf(setting).peekNextStartedActivity().getIntExtra("PlayBackType", -1));
        DvrPlaybackView view = next(setting, DvrPlaybackView.class);
        assertTrue(dvr.awaitRequest("EVENT=260610150000&CH_ENABLE=0010000000000000&", 5000));
        awaitPicture(view, 2);
        // The end label is the start plus 60 s, and the bar below spans those 60 s.
        assertEquals("15:01:00", text(view, R.id.Dvr_video_duration_time));
        final SeekBar bar = (SeekBar) view.findViewById(R.id.Dvr_log_browser_seek);
        assertEquals(60, bar.getMax());
        await("progress", () -> bar.getProgress() >= 2);
        // The progress label is the start time plus the bar's value in seconds.
        assertEquals(String.format(Locale.US, "15:00:%02d", bar.getProgress()), text(view, R.id.Dvr_video_progress_time));

        // The same button alternates pause and play, and each press sends its play state request
        // for the channel.
        view.findViewById(R.id.Dvr_player_play_pause_button).performClick();
        assertTrue(dvr.awaitRequest("PLAYSTATE=PAUSE&CH_ENABLE=0010000000000000&", 5000));
        view.findViewById(R.id.Dvr_player_play_pause_button).performClick();
        assertTrue(dvr.awaitRequest("PLAYSTATE=PLAYBACK&CH_ENABLE=0010000000000000&", 5000));

        // The audio button switches sound on, sending AUDIO_ENABLE=1, and its second press shows
        // the mute icon again.
        view.findViewById(R.id.Dvr_player_PlayBackAudio_button_lands).performClick();
        assertTrue(dvr.awaitRequest("CH_ENABLE=0010000000000000&AUDIO_ENABLE=1", 5000));
        ImageView audio = (ImageView) view.findViewById(R.id.single_Dvr_Playback_audio_state);
        assertEquals(R.drawable.single_audio_out, shadowOf(audio.getDrawable()).getCreatedFromResId());
        view.findViewById(R.id.Dvr_player_PlayBackAudio_button_lands).performClick();
        assertEquals(R.drawable.single_audio_mute, shadowOf(audio.getDrawable()).getCreatedFromResId());

        // a drag to 30 s plays from there on
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // The listener is driven by hand in the order a real drag calls it: start, change, stop.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(30);
        drag.onProgressChanged(bar, 30, true);
        drag.onStopTrackingTouch(bar);
        // 30 s after 15:00:00 gives a request for 15:00:30.
        assertTrue(dvr.awaitRequest("EVENT=260610150030&CH_ENABLE=0010000000000000&", 5000));
        await("progress after the drag", () -> bar.getProgress() >= 32);
        // a touch without a move plays from where the bar stands
        final int at = bar.getProgress();
        drag.onStartTrackingTouch(bar);
        drag.onStopTrackingTouch(bar);
        // Minutes and seconds come from the bar value, e.g. 35 gives "EVENT=2606101500" then "35".
        assertTrue(dvr.awaitRequest(String.format(Locale.US, "EVENT=26061015%02d%02d&", at / 60, at % 60), 5000));

        // Counts earlier requests from the start, so the await below sees only the one the replay
        // sends.
        final int replays = dvr.countRequests("EVENT=260610150000&");
        view.findViewById(R.id.Dvr_player_replay_button).performClick();
        // Replay resets the bar at once, before the DVR is asked again.
        assertEquals(0, bar.getProgress());
        await("replay", () -> dvr.countRequests("EVENT=260610150000&") > replays);
    }

    /**
     * Pausing and resuming event playback keeps the event's end, and the no-answer timeout only
     * counts while the screen is resumed.
     */
    @Test
    public void eventPlaybackLeftAndResumedKeepsItsLengthAndItsTimeout() throws Exception {
        // an 11 s motion event of the second channel, as the event list opens it
        app.setDvrSelected(0);
        // Channel 1 is the second channel, the same one the event list sets for Camera 2.
        app.setChannelSelected(1);
        app.setDvrPlaybackTime(dvrTime("2026-07-10 10:00:00"));
        // An end time of 11 is the event's length in seconds, so the end label reads 10:00:11.
        app.setDvrPlaybackEndTime(11);
        Intent event = new Intent(app, DvrPlaybackView.class).putExtra("PlayBackType", 1);
        DvrPlaybackView view = open(DvrPlaybackView.class, event);
        // The controller of the newest screen, used to pause and resume that screen.
        ActivityController<?> c = screens.get(screens.size() - 1);
        awaitPicture(view, 1);
        c.pause();
        c.resume();
        assertEquals("10:00:11", text(view, R.id.Dvr_video_duration_time));
        await("picture after the resume", () -> !ShadowDialog.getLatestDialog().isShowing());
        // played on from 9 s, it pauses at its 11 s
        final SeekBar bar = (SeekBar) view.findViewById(R.id.Dvr_log_browser_seek);
        // Only pause requests after this point show that playback stopped at the event's end.
        final int pauses = dvr.countRequests("PLAYSTATE=PAUSE");
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(9);
        drag.onProgressChanged(bar, 9, true);
        drag.onStopTrackingTouch(bar);
        await("progress 10", () -> bar.getProgress() >= 10);
        await("pause request", () -> dvr.countRequests("PLAYSTATE=PAUSE") > pauses);
        // Played on from 9 s, playback stops at the event's 11 s length.
        assertEquals(11, bar.getProgress());
        close(view);

        // left before its first picture (the DVR does not answer), it stays quiet until it is back
        dvr.stop();
        view = open(DvrPlaybackView.class, event);
        c = screens.get(screens.size() - 1);
        c.pause();
        // 21 s of paused looper time must neither end the screen nor show a dialog.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        assertFalse(view.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        c.resume();
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        // After the resume, the same 21 s with no answer closes the screen.
        assertTrue(view.isFinishing());
    }

    /**
     * The list opened with fixed extras keeps only Motion events of the second channel inside the
     * closed range, and falls back to the older event request when the first one fails.
     */
    @Test
    public void eventListKeepsTheRangeTypeAndChannelAskedFor() throws Exception {
        // the older CGI (no length), asked when the _N1 one fails
        dvr.setEventN1(false)
                .addEvent(dvrTime("2026-03-10 09:59:59"), 0, MOTION, 2)
                .addEvent(dvrTime("2026-03-10 10:00:00"), 0, MOTION, 2)
                .addEvent(dvrTime("2026-03-10 11:00:00"), 0, ALARM, 2)
                .addEvent(dvrTime("2026-03-10 11:00:00"), 0, MOTION, 3)
                .addEvent(dvrTime("2026-03-10 11:00:00"), 0, MOTION, 0)
                .addEvent(dvrTime("2026-03-11 12:00:00"), 0, MOTION, 2)
                .addEvent(dvrTime("2026-03-11 12:00:01"), 0, MOTION, 2);
        // The browser reads the DVR by its index in the pool; 0 is the one stored in setup.
        app.setDvrSelected(0);
        // Berlin's raw offset is 3600 s, and 10 March falls outside summer time, so subtracting it
        // gives the instants whose local clock reads the DVR times.
        int offset = TimeZone.getDefault().getRawOffset() / 1000;
        // The app's type code 1 selects the events stored with MOTION (0), and channel 1 keeps
        // only events added on channel 2, the second channel.
        LogBrowserDvr browser = open(LogBrowserDvr.class, new Intent(app, LogBrowserDvr.class)
                .putExtra(LogBrowserDvr.LOG_START_TIME, dvrTime("2026-03-10 10:00:00") - offset)
                .putExtra(LogBrowserDvr.LOG_END_TIME, dvrTime("2026-03-11 12:00:00") - offset)
                .putExtra(LogBrowserDvr.LOG_EVENT_TYPE, 1) // Motion
                .putExtra(LogBrowserDvr.LOG_EVENT_CH, 1)); // the second channel
        ListView events = (ListView) browser.findViewById(R.id.log_dialog_list);
        // Four rows: two days with one event each; 09:59:59, 12:00:01, the Alarm and the other
        // channels are left out.
        assertEquals("[2026-03-10] 10:00:00 Motion Camera 2[2026-03-11] 12:00:00 Motion Camera 2", awaitList(events, 4));
        // Shows that the list came from the request that does not give event lengths.
        assertTrue(dvr.countRequests("/GetMobileEvent.cgi?limit=0") > 0);

        // an event without a length plays 10 s
        events.performItemClick(null, 3, 0);
        // Row 3 is the 11 March event.
        assertEquals(DvrPlaybackView.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        assertEquals(dvrTime("2026-03-11 12:00:00"), (int) app.getDvrPlaybackTime());
        // With no length from the DVR, the record length defaults to 10 s.
        assertEquals(10, (int) app.getRecordLength());
        assertEquals(1, (int) app.getChannelSelected());
    }

    /**
     * Formats the playback time as yy, month from 0, dd, HH, mm, ss.
     */
    @Test
    public void eventTimeCountsTheMonthFromZero() throws Exception {
        app.setDvrPlaybackTime(dvrTime("2026-01-15 08:30:05"));
        // 15 January 2026 has month 0, so 08:30:05 gives 260015083005.
        assertEquals("260015083005", app.getDvrPlaybackTimeString());
        app.setDvrPlaybackTime(dvrTime("2026-03-31 23:59:50"));
        assertEquals("260231235950", app.getDvrPlaybackTimeString());
        // 20 s after 23:59:50 on 31 March is 00:00:10 on 1 April, month 3 from 0.
        assertEquals("260301000010", app.getDvrPlaybackTimeStringStart_formatPlayBack(20));
        app.setDvrPlaybackTime(dvrTime("2025-12-31 23:59:50"));
        // 20 s past the last second of 2025 rolls the year to 26 and the month to 00.
        assertEquals("260001000010", app.getDvrPlaybackTimeStringStart_formatPlayBack(20));
    }
}
