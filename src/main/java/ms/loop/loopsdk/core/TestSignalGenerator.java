/*
 * Broadcast receiver that emits a "/test" signal in the "/system" namespace through
 * LoopSDK.processSignal and re-arms a one-shot alarm one minute ahead. initialize arms the first
 * alarm, and each delivery arms the next one, which forms a repeating chain.
 */
package ms.loop.loopsdk.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.signal.Signal;

public class TestSignalGenerator extends BroadcastReceiver {

    private static final String TAG = TestSignalGenerator.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Signal signal = new Signal();
        signal.initialize("/test", "manual/user");
        signal.namespace = "/system";
        LoopSDK.processSignal(signal);

        // The alarm is one-shot, so re-arming it here is what makes the signal recur.
        setupAlarm();
        Logger.log(TAG, Logger.INFO, "onReceive()");

    }

    public static void initialize() {
        setupAlarm();
    }

    private static void setupAlarm() {
        Context context = LoopSDK.applicationContext;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TestSignalGenerator.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling first leaves at most one pending alarm for this intent.
        cancelAlarm();
        // One minute is 60000 ms, measured on the elapsed clock. The WAKEUP alarm type fires even
        // while the device sleeps.
        long triggerMillis = SystemClock.elapsedRealtime() +  1 * 60 * 1000;
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerMillis, pi);
        Logger.log(TAG, Logger.INFO, "set alarm manager for one minute");
    }

    private static void cancelAlarm()
    {
        Context context = LoopSDK.applicationContext;
        Intent intent = new Intent(context, TestSignalGenerator.class);
        // The same request code 0 and the same target intent match the PendingIntent built in
        // setupAlarm, so cancel removes that alarm.
        final PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        Logger.log(TAG, Logger.INFO, "cancel alarm manager");
    }

}
