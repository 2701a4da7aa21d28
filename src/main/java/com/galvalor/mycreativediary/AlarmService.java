/*
 * Runs a background thread that checks diary pages of type 18 every 10 seconds and fires their
 * reminders. A page fires when its notify or alarm field is "1" and its time field is set: it
 * posts a notification, plays the default alarm ringtone, or both. The fired flag is then cleared
 * in the fields table. The thread shares the static Main.database and Main.ringtone with the rest
 * of the app. It first waits for Main.database to be set and then swaps in its own handle.
 * onDestroy interrupts the thread and broadcasts the restart action, which AlarmReceiver answers
 * by starting the service again.
 */
package com.galvalor.mycreativediary;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AlarmService extends Service {
    /**
     * The polling thread. A start command replaces it when it is null or has finished, and
     * onDestroy interrupts it.
     */
    private Thread thread;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only through start commands.
        return null;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The interrupt wakes the thread from its sleep, and the InterruptedException ends run().
        if (thread != null)
            thread.interrupt();
        // AlarmReceiver handles this action: it starts the service again and schedules one more
        // restart a minute later.
        sendBroadcast(new Intent("com.galvalor.mycreativediary.RESTART_ALARM"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start command creates a polling thread unless one still runs. START_STICKY asks the
        // system to recreate the service after it is killed.
        if (thread == null || !thread.isAlive())
            startAlarmThread();
        super.onStartCommand(intent, flags, startId);
        return Service.START_STICKY;
    }

    private void startAlarmThread() {
        thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Waits in 5 s steps until Main.database is set, then replaces it with
                            // a handle opened from this service and closes the one it replaced.
                            while (Main.database == null)
                                Thread.sleep(1000 * 5);
                            // The new handle is stored in Main.database before the old one is
                            // closed, so the shared field is switched over first.
                            SQLiteDatabase replaced = Main.database;
                            Main.database = openOrCreateDatabase(VariableStorage.DB_FILE_NAME, MODE_PRIVATE, null);
                            replaced.close();
                            // Each round queries the pages, handles every match and then sleeps.
                            // The loop ends only through an interrupt.
                            while (true) {
                                Cursor pages = null;
                                try {
                                    // Column 1 is the page's age in days as a fraction, on the local
                                    // clock. The filter keeps pages dated today or earlier and less
                                    // than 10 days old.
                                    String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
                                    pages = Main.database.rawQuery("SELECT id, julianday(?) - julianday(create_date) FROM pages " +
                                            "WHERE julianday(?) - julianday(create_date) < 10 AND create_date <= date(?) AND type = ? " +
                                            "ORDER BY id", new String[]{now, now, now, "18"});
                                } catch (NullPointerException | SQLiteException e) {
                                    // database not usable yet, try again on the next round
                                }
                                // pages stays null when the query threw, and the round goes
                                // straight to the sleep.
                                if (pages != null && pages.moveToFirst()) {
                                    do {
                                        // Collects the page's fields into a map from eid to value.
                                        // If an eid appears twice, the later row wins.
                                        Cursor fields = Main.database.rawQuery("SELECT eid, value FROM fields WHERE page_id = ?",
                                                new String[]{pages.getString(0)});
                                        if (fields.moveToFirst()) {
                                            Map<String, String> f = new HashMap<>(fields.getCount());
                                            do
                                                f.put(fields.getString(0), fields.getString(1));
                                            while (fields.moveToNext());

                                            ContentValues newValue = new ContentValues();
                                            // Writing an empty value clears a flag, so a page that
                                            // has fired stops qualifying on later rounds.
                                            newValue.put("value", "");
                                            // The outer parentheses group the two flags, so the
                                            // time check applies to both. For example, notify "0",
                                            // alarm "1" and time "07:00" qualifies; an empty time
                                            // never does.
                                            if ((f.containsKey("notify") && f.get("notify").equals("1") || f.containsKey("alarm") && f.get("alarm").equals("1"))
                                                    && f.containsKey("time") && !f.get("time").equals("")) {

                                                SimpleDateFormat sdf = new SimpleDateFormat("H:m:s", Locale.ENGLISH);
                                                // Column 1 is the page's age in days, read here as a
                                                // whole number. A page created at midnight and
                                                // polled at 06:30 is 0.27 days old and reads 0, so
                                                // its time of day is checked. Pages a day or more
                                                // old skip the check and fire on this round.
                                                if (pages.getInt(1) == 0) {
                                                    // Both values become java.sql.Time, so only times of
                                                    // day are compared.
                                                    Time actualTime = Time.valueOf(sdf.format(new Date()));
                                                    Time listTime;
                                                    try {
                                                        // The stored time gets ":00" appended as seconds, so
                                                        // "14:30" becomes 14:30:00. A value that
                                                        // Time.valueOf rejects falls back to noon.
                                                        listTime = Time.valueOf(String.format("%s:00", f.get("time")));
                                                    } catch (IllegalArgumentException e) {
                                                        listTime = Time.valueOf("12:00:00");
                                                    }
                                                    // Example: polled at 09:15, a page set for 14:30 is
                                                    // skipped and fires on the first round after 14:30.
                                                    // fields is closed here because continue skips the
                                                    // close at the end of the body. In a do-while,
                                                    // continue goes straight to pages.moveToNext().
                                                    if (listTime.after(actualTime)) {
                                                        fields.close();
                                                        continue;
                                                    }
                                                }

                                                // Without text nothing is sent and the flags stay
                                                // set, so the page is checked again on every round.
                                                if (f.containsKey("text") && !f.get("text").equals("")) {
                                                    if (f.containsKey("notify") && f.get("notify").equals("1")) {
                                                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
                                                                .setSmallIcon(R.mipmap.ic_launcher)
                                                                .setContentTitle(f.get("text"))
                                                                .setAutoCancel(true)
                                                                .setContentText(f.get("text"));

                                                        // A random id from 0 to 9999 keeps notifications
                                                        // from different pages apart, since posting with an
                                                        // id already shown replaces that notification.
                                                        int notifyID = (int) (Math.random() * 10000);
                                                        Intent intent = new Intent(getApplicationContext(), Main.class);
                                                        // Tapping the notification opens Main, and
                                                        // setAutoCancel removes the notification at that
                                                        // point.
                                                        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
                                                                PendingIntent.FLAG_UPDATE_CURRENT);
                                                        mBuilder.setContentIntent(pendingIntent);

                                                        NotificationManager mNotificationManager =
                                                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                                        mNotificationManager.notify(notifyID, mBuilder.build());

                                                        // Clears only this page's notify field, so the alarm
                                                        // check below still sees its alarm field.
                                                        Main.database.update("fields", newValue,
                                                                "page_id = ? AND eid = ?",
                                                                new String[]{pages.getString(0), "notify"});
                                                    }

                                                    if (f.containsKey("alarm") && f.get("alarm").equals("1")) {
                                                        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

                                                        if (alarmSound != null) {
                                                            // The Ringtone is kept in the shared Main.ringtone
                                                            // field rather than in a local variable.
                                                            Main.ringtone = RingtoneManager.getRingtone(getApplicationContext(), alarmSound);
                                                            Main.ringtone.play();
                                                        }
                                                        // The alarm flag is cleared even when no default
                                                        // alarm sound exists, so that page does not try
                                                        // again.
                                                        Main.database.update("fields", newValue,
                                                                "page_id = ? AND eid = ?",
                                                                new String[]{pages.getString(0), "alarm"});
                                                    }
                                                }

                                            }
                                        }
                                        fields.close();
                                    } while (pages.moveToNext());
                                }
                                if (pages != null)
                                    pages.close();
                                // Ten seconds between rounds. An interrupt here, or in the first
                                // wait for the database, ends the thread through the catch below.
                                Thread.sleep(1000 * 10);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
        if (thread.getState() == Thread.State.NEW)
            thread.start();
    }
}
