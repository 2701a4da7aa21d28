/*
 * Starts AlarmService on every broadcast received, whatever its action. When the action is
 * RESTART_ALARM it also schedules that same broadcast back to itself one minute later, so the
 * service is started again each minute for as long as that action keeps arriving.
 */
package com.galvalor.mycreativediary.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The service start comes before the action check, so a broadcast without the restart
        // action still starts the polling service.
        context.startService(new Intent(context.getApplicationContext(), AlarmService.class));

        //데이터베이스 확인 루틴을 돌리는 동안 다시 재부팅시키기 위해
        String action = intent.getAction();
        if(action != null && action.equals("com.galvalor.mycreativediary.RESTART_ALARM")) {
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent restartIntent = new Intent( context, AlarmReceiver.class);
            restartIntent.setAction("com.galvalor.mycreativediary.RESTART_ALARM");
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending restart, and
            // the cancel below clears an alarm already set with it, so only the newest one-minute
            // restart stays scheduled.
            PendingIntent pe = PendingIntent.getBroadcast(context, 0, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarm.cancel(pe);
            alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60, pe);     // 1분 후 재시작
        }
    }
}
