/*
 * Runs a background thread that, every ten seconds, reads type "18" diary pages from the shared
 * database in VariableStorage. For each page whose time has come, it shows a notification, plays
 * the default alarm sound, or both, then blanks the matching "notify" or "alarm" field so that
 * field no longer reads "1" and does not fire again. The thread first waits until
 * VariableStorage.dbDiary is set. onStartCommand starts the thread only when none is alive, and
 * onDestroy interrupts it and sends the RESTART_ALARM broadcast that AlarmReceiver answers by
 * starting the service again.
 */
package com.galvalor.mycreativediary.alarm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.galvalor.mycreativediary.CalendarPage;
import com.galvalor.mycreativediary.R;
import com.galvalor.mycreativediary.Utils;
import com.galvalor.mycreativediary.VariableStorage;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AlarmService extends Service {
    // The polling thread of this service; one runs at a time.
    private Thread thread;

    public AlarmService() {

    }

    /**
     * Returning null means clients cannot bind, so the service only runs when started, as
     * AlarmReceiver does.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The loop runs on its own thread, so onStartCommand returns at once; a repeated start
        // while it runs starts no other. START_STICKY asks the system to recreate the service after
        // it is killed.
        if (thread == null || !thread.isAlive())
            alarmLoop();
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    /**
     * Builds the polling thread, stores it in the thread field (replacing any earlier reference)
     * and starts it; onStartCommand calls this only when no live thread exists.
     */
    private void alarmLoop(){
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checks every 5 seconds until other code sets dbDiary; an interrupt during
                    // this wait ends the thread before any polling or dbConnect call.
                    while (VariableStorage.dbDiary == null) {
                        Thread.sleep(5000);
                    }
                    Utils.dbConnect(getApplicationContext(), null);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

                // Runs until an interrupt hits the 10-second sleep; an interrupt that arrives
                // mid-pass leaves the flag set, so the next sleep throws at once and ends the
                // loop.
                while (true) {
                    Cursor pageCursor = null;
                    try {
                        // Selects type "18" pages dated no later than today and less than 10 days
                        // old. The second column is elapsed days as a fraction: 36 hours after
                        // create_date gives 1.5.
                        // The days count on the local clock, as create_date and the time of day do.
                        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
                        pageCursor = VariableStorage.dbDiary.rawQuery("SELECT id, julianday(?) - julianday(create_date) FROM pages WHERE julianday(?) - julianday(create_date) < 10 AND create_date <= date(?) AND type = ? ORDER BY id", new String[]{now, now, now, "18"});
                    } catch (NullPointerException | SQLiteException ne) {
                        // A null dbDiary or a query error skips this pass only; the loop still
                        // sleeps and tries again 10 seconds later.
                        pageCursor = null;
                    }

                    if (pageCursor != null && pageCursor.moveToFirst()) {
                        do {
                            // Each page's fields are rows keyed by eid; collecting them into a map
                            // lets the checks below look up "notify", "alarm", "time" and "text"
                            // by name, and a duplicate eid keeps the later row's value.
                            Cursor fieldsCursor = VariableStorage.dbDiary.rawQuery("SELECT eid, value FROM fields WHERE page_id = ?", new String[]{ pageCursor.getString(0) });
                            if (fieldsCursor.moveToFirst()) {
                                Map<String, String> fieldArray = new HashMap<>(fieldsCursor.getCount());
                                do {
                                    fieldArray.put(fieldsCursor.getString(0), fieldsCursor.getString(1));
                                } while (fieldsCursor.moveToNext());
                                // The empty value written back is what stops repeats, since firing
                                // requires the field to equal "1".
                                ContentValues values = new ContentValues();
                                values.put("value", "");
                                // && binds tighter than ||, so this reads as (notify is "1") or
                                // (alarm is "1").
                                if(fieldArray.containsKey("notify") && fieldArray.get("notify").equals("1") || fieldArray.containsKey("alarm") && fieldArray.get("alarm").equals("1")){
                                    if(fieldArray.containsKey("time")){
                                        if(!fieldArray.get("time").equals("")){ //시간이 입력된 경우에만
                                            // Time.valueOf gives a clock time on one fixed date,
                                            // so the after() comparison below compares only hours,
                                            // minutes and seconds.
                                            SimpleDateFormat sdfNow = new SimpleDateFormat("H:m:s", Locale.ENGLISH);
                                            Time actualTime;
                                            // getInt truncates the fractional day count, so a page
                                            // 15 hours old gives 0.625 and takes the time-of-day
                                            // check, while a page 1.2 days old gives 1 and skips
                                            // it, firing without waiting for its time.
                                            if(pageCursor.getInt(1) == 0){ //0은 현재날짜임
                                                actualTime = Time.valueOf(sdfNow.format(new Date())); //현재시각 가져오기
                                                Time listTime = null;
                                                try{
                                                    // The stored time is read as hours and minutes;
                                                    // appending ":00" turns "7:30" into 7:30:00, and a
                                                    // value that does not parse counts as noon.
                                                    listTime = Time.valueOf(String.format("%s:00", fieldArray.get("time")));
                                                }catch(IllegalArgumentException iae){
                                                    listTime = Time.valueOf("12:00:00");
                                                }
                                                // after() is strict, so at exactly the set time the
                                                // page goes on to fire. The cursor is closed here
                                                // because continue jumps to the moveToNext check and
                                                // skips the close below; the page is checked again
                                                // on the next pass.
                                                if(listTime.after(actualTime)) { //지정시각 전이면 continue
                                                    fieldsCursor.close();
                                                    continue;
                                                }
                                            }
                                            // With empty or missing text nothing fires and the
                                            // flags stay "1", so the page is rechecked every pass.
                                            if(fieldArray.containsKey("text") && !fieldArray.get("text").equals("")) {
                                                if (fieldArray.containsKey("notify") && fieldArray.get("notify").equals("1")) {
                                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                                                            .setSmallIcon(R.mipmap.ic_launcher)
                                                            .setContentTitle(fieldArray.get("text"))
                                                            .setAutoCancel(true)
                                                            .setContentText(fieldArray.get("text"));
                                                    // A random id from 0 to 9999 keeps successive
                                                    // notifications from usually replacing one another,
                                                    // since a repeated id replaces the earlier
                                                    // notification.
                                                    int ntfNum = (int) (Math.random() * 10000);
                                                    Intent intent = new Intent(getApplicationContext(), CalendarPage.class);
                                                    // Request code 0 with FLAG_UPDATE_CURRENT gives
                                                    // every notification the same PendingIntent, which
                                                    // opens CalendarPage.
                                                    PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                    builder.setContentIntent(pIntent);
                                                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                                    notificationManager.notify(ntfNum, builder.build()); // Build the notification and issues it with notification manager.
                                                    // Only this page's notify field is blanked, so its
                                                    // alarm field is still handled below in the same
                                                    // pass.
                                                    VariableStorage.dbDiary.update("fields", values, "page_id = ? AND eid = ?", new String[]{pageCursor.getString(0), "notify"});
                                                }
                                                if (fieldArray.containsKey("alarm") && fieldArray.get("alarm").equals("1")) {
                                                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                                                    if (alarmSound != null) {
                                                        // The ringtone is kept in the shared VariableStorage
                                                        // field, replacing whatever ringtone that field held
                                                        // before.
                                                        VariableStorage.ringTone = RingtoneManager.getRingtone(getApplicationContext(), alarmSound);
                                                        VariableStorage.ringTone.play();
                                                    }
                                                    // The alarm field is blanked even when no default
                                                    // alarm sound exists, so the page is not retried.
                                                    VariableStorage.dbDiary.update("fields", values, "page_id = ? AND eid = ?", new String[]{pageCursor.getString(0), "alarm"});
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            fieldsCursor.close();
                        } while (pageCursor.moveToNext());
                    }
                    if (pageCursor != null)
                        pageCursor.close();
                    try {
                        // Ten seconds between passes; an interrupt here ends the loop and the
                        // thread.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        });
        // thread was created just above, so it is always NEW here.
        if(thread.getState() == Thread.State.NEW){
            thread.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The interrupt stops polling at the thread's next sleep. The broadcast below uses the
        // action AlarmReceiver checks, which starts this service again and schedules a further
        // restart a minute later.
        if (thread != null)
            thread.interrupt();

        //서비스가 종료되면 재시작
        sendBroadcast(new Intent("com.galvalor.mycreativediary.RESTART_ALARM"));
    }
}
