/*
 * Forces an automatic sync each time its alarm broadcast arrives, and schedules that alarm with
 * the system AlarmManager in one of two ways. The hourly setup repeats on elapsed device time,
 * while the daily setup splits the day into equal windows and fires at a random offset inside
 * each. Both build the same broadcast PendingIntent with request code 0, so the alarm set by the
 * later call replaces the earlier one.
 */
package ms.loop.loopsdk.signal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Random;

import ms.loop.loopsdk.api.LoopApiHelper;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.logging.Logger;

/**
 * Sync Alarm broadcast receiver
 */
public class SyncAlarmBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = SyncAlarmBroadcastReceiver.class.getSimpleName();
    /**
     * First fire time, period and random offset of the alarm set last, overwritten by whichever
     * setup method ran most recently.
     */
    private static int dailySyncAppendTime = 0;
    private static long alarmSetupTime = 0;
    private static long alarmInterval = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        LoopSDK.forceSync(LoopApiHelper.Requestor.Auto);
    }

    public static void setAlarmOneHour(Context context)
    {
        AlarmManager am =( AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, SyncAlarmBroadcastReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // One hour on the elapsed-realtime clock, which keeps counting through sleep;
        // ELAPSED_REALTIME alarms do not wake the device.
        long nextTime = SystemClock.elapsedRealtime() + 60 * 60 * 1000;
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, nextTime, 60 * 60 * 1000, pi);
        alarmSetupTime = nextTime;
        alarmInterval = 60 * 60 * 1000;
        Logger.log(TAG, Logger.INFO, "set alarm manager for one hour" );
    }

    public static void setAlarmDailySync(Context context)
    {
        final int status = 3;
        int syncTimes = status;
        if (syncTimes <= 0) {
            syncTimes = 3;
        }
        // 86400000 ms divided by 3 gives 28800000 ms, an eight-hour window.
        long intervalTime = 86400000/syncTimes;
        Random r = new Random();
        int random = r.nextInt((int)intervalTime);
        long currentTime = System.currentTimeMillis();
        // Rounds down to the start of the current window, counted from the epoch in UTC, then adds
        // the offset. At 10:00 with a one-hour offset, 08:00 + 1h = 09:00 is already past, so
        // eight hours are added, giving 17:00.
        long nextTime = currentTime - currentTime % intervalTime + random;
        if (nextTime <= currentTime) {
            nextTime += intervalTime;
        }
        AlarmManager am =( AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, SyncAlarmBroadcastReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextTime, intervalTime, pi);
        alarmSetupTime = nextTime;
        alarmInterval = intervalTime;
        dailySyncAppendTime = random;
        Logger.log(TAG, Logger.INFO, "set alarm manager" );
    }
}
