/*
 * Starts AlarmService on every broadcast it receives. For the restart action it also replaces any
 * pending restart alarm with a new one set for a minute later. Since AlarmService sends that same
 * action from onDestroy, each stop of the service leads back to a start here.
 */
package com.galvalor.mycreativediary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context.getApplicationContext(), AlarmService.class);
        context.startService(serviceIntent);

        String action = intent.getAction();
        // Only the restart action reschedules; any other action just starts the service.
        if (action != null && action.equals("com.galvalor.mycreativediary.RESTART_ALARM")) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent restartIntent = new Intent(context, AlarmReceiver.class);
            restartIntent.setAction("com.galvalor.mycreativediary.RESTART_ALARM");
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            alarmManager.cancel(alarmIntent);
            // RTC_WAKEUP counts in wall-clock time and wakes the device; 60 * 1000 ms is one
            // minute from now.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000, alarmIntent);
        }
    }
}
