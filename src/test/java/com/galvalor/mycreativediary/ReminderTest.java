/*
 * Robolectric tests of the reminder service. Each test builds a diary, launches the calendar and
 * starts AlarmService with the intent the calendar asked for. It then polls the diary's fields
 * table until the service clears a page's flag, and checks the notifications that Robolectric
 * recorded. keepZone and stopPolling bracket every test: the default time zone is saved and
 * restored, the static ringtone is cleared, and leftover polling threads are interrupted and
 * joined. Dates and times come from the current clock, so every expectation is relative to now.
 */
package com.galvalor.mycreativediary;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;

import com.galvalor.mycreativediary.alarm.AlarmReceiver;
import com.galvalor.mycreativediary.alarm.AlarmService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

public class ReminderTest extends DiaryTest {
    /**
     * Default zone as found before each test; stopPolling sets it back even after a test that
     * replaced it.
     */
    private TimeZone zone;

    /** A test that sets another time zone gets the one it found back after it. */
    @Before
    public void keepZone() {
        zone = TimeZone.getDefault();
        // The ringtone is static, so a player left by an earlier test could pass or fail this
        // test's ringtone checks.
        VariableStorage.ringTone = null;
    }

    /** The running polling threads of the service. */
    private static List<Thread> polling() {
        List<Thread> found = new ArrayList<>();
        // getAllStackTraces gives a snapshot of the live threads. A thread counts when any frame's
        // class name contains AlarmService$, which is how nested and anonymous classes of
        // AlarmService are named.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().contains("AlarmService$")) {
                    found.add(t);
                    // Stops at the first matching frame, so each thread is added at most once.
                    break;
                }
            }
        }
        return found;
    }

    /** The service's polling thread would outlive the test and read the next test's diary. */
    @After
    public void stopPolling() throws InterruptedException {
        for (Thread t : polling()) {
            t.interrupt();
            // Waits at most 5 s per thread; a thread that ignores the interrupt is left running
            // instead of hanging the suite.
            t.join(5000);
        }
        TimeZone.setDefault(zone);
    }

    /**
     * Formats today plus the offset as yyyy-MM-dd in the current default zone, so a test that
     * changes the zone must do so before calling this.
     */
    private static String day(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /**
     * Reads one stored value of a page through the shared static database. It returns null when no
     * row matches, while a flag the service has handled is expected to read as "".
     */
    private static String field(int pageId, String eid) {
        Cursor c = VariableStorage.dbDiary.rawQuery("SELECT value FROM fields WHERE page_id = ? AND eid = ?",
                new String[]{String.valueOf(pageId), eid});
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    /** The AlarmService start the app asked for (analytics starts services of its own). */
    private Intent startedService() {
        // getNextStartedService consumes recorded starts one at a time, so the starts it skips are
        // dropped, and a later call sees only starts recorded after this one.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(AlarmService.class.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Starts the service the calendar asked for and waits up to 10 s until the flag is cleared. */
    private List<Notification> startServiceAndWaitFor(int pageId, String flag) throws Exception {
        Intent started = startedService();
        // Flags 0 and start id 1; the service gets the exact intent the app built.
        Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
        // 100 tries of 100 ms give the 10 s bound. The loop stops early once the flag reads "",
        // and on timeout it falls through without failing, leaving the asserts to report it. A
        // missing row (null) also keeps it waiting.
        for (int i = 0; i < 100 && !"".equals(field(pageId, flag)); i++) {
            Thread.sleep(100);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void dueReminderNotifiesOnceOpensCalendarAndRings() throws Exception {
        withDiary();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, -5);
        // Five minutes ago, unless that falls on yesterday, e.g. at 00:03 today. Then 00:00 is
        // used, which keeps the reminder on today's page and still three minutes in the past.
        String time = c.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
                ? new SimpleDateFormat("HH:mm").format(c.getTime()) : "00:00";
        // Both flags are set; the wait is on alarm, and notify is checked afterwards to be cleared
        // as well.
        int id = page(day(0), 18, "text", "Dentist", "time", time, "notify", "1", "alarm", "1");
        launch();
        // Robolectric's player plays any source; the ringtone sounds on the ringer's stream.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);

        List<Notification> shown = startServiceAndWaitFor(id, "alarm");

        assertEquals(1, shown.size());
        assertEquals("Dentist", shadowOf(shown.get(0)).getContentTitle().toString());
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(CalendarPage.class.getName(), opens.getComponent().getClassName());
        assertEquals("", field(id, "notify"));
        // The player the service stored in VariableStorage is expected to be playing, not just
        // created.
        assertTrue(VariableStorage.ringTone.isPlaying());
    }

    @Test
    public void onlyRecentRemindersWithTextFireAndOlderOnesIgnoreTheirTime() throws Exception {
        withDiary();
        // Twelve days back with text and notify set: expected to be skipped, and so is the blank
        // page two days back despite both flags.
        int stale = page(day(-12), 18, "text", "Stale", "time", "00:00", "notify", "1");
        int blank = page(day(-2), 18, "text", "", "time", "00:00", "notify", "1", "alarm", "1");
        // 23:59 two days ago is past only by date, so firing shows that times are ignored for
        // earlier days.
        int late = page(day(-2), 18, "text", "Late", "time", "23:59", "notify", "1");
        launch();

        List<Notification> shown = startServiceAndWaitFor(late, "notify");

        assertEquals(1, shown.size());
        assertEquals("Late", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("1", field(stale, "notify"));
        assertEquals("1", field(blank, "notify"));
        assertEquals("1", field(blank, "alarm"));
        // Only the blank page had alarm set, and since it must not fire, nothing rings.
        assertNull(VariableStorage.ringTone);
    }

    @Test
    public void lateEveningWestOfUtcTodaysReminderWaitsForItsTime() throws Exception {
        // An hour further west than UTC's time of day: here it is 23:00 of the day before UTC's
        long utcMinutes = System.currentTimeMillis() / 60000 % (24 * 60);
        TimeZone.setDefault(new SimpleTimeZone((int) -(utcMinutes + 60) * 60000, "west"));
        // The diary is created after the zone change, so day(0) and the stored pages use the local
        // date.
        withDiary();
        // 23:30 is half an hour ahead of local time and must stay pending, while 22:00 is already
        // past.
        int later = page(day(0), 18, "text", "Later", "time", "23:30", "notify", "1");
        int due = page(day(0), 18, "text", "Due", "time", "22:00", "notify", "1");
        launch();

        List<Notification> shown = startServiceAndWaitFor(due, "notify");

        assertEquals(1, shown.size());
        assertEquals("Due", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("1", field(later, "notify"));
    }

    @Test
    public void repeatedStartsKeepOnePollingThreadThatEndsWithTheService() throws Exception {
        // Two start commands on one service instance; the 200 ms sleep lets the polling thread
        // start before the threads are counted.
        ServiceController<AlarmService> started = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1).startCommand(0, 2);
        Thread.sleep(200);
        List<Thread> threads = polling();
        assertEquals(1, threads.size());
        // Destroying the service is expected to end its polling thread within the 5 s join.
        started.destroy();
        threads.get(0).join(5000);
        assertFalse(threads.get(0).isAlive());
    }

    @Test
    public void stoppedServiceIsRestartedByTheReceiver() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // An empty intent to the receiver is expected to start the service without scheduling any
        // alarm.
        new AlarmReceiver().onReceive(app, new Intent());
        assertNotNull(startedService());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        // Taken before the destroy so that the 60 to 70 s window below brackets the restart time.
        long now = System.currentTimeMillis();
        Robolectric.buildService(AlarmService.class).create().destroy();
        // Runs the work the destroy posted to the main looper, which starts the service and
        // schedules the restart.
        idleMainLooper();

        assertNotNull(startedService());
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, restart.type);
        // The trigger must fall at least one minute and less than one minute ten seconds after
        // now.
        assertTrue(restart.triggerAtTime >= now + 60000 && restart.triggerAtTime < now + 70000);
        Intent again = shadowOf(restart.operation).getSavedIntent();
        assertEquals("com.galvalor.mycreativediary.RESTART_ALARM", again.getAction());
        assertEquals(AlarmReceiver.class.getName(), again.getComponent().getClassName());
    }
}
