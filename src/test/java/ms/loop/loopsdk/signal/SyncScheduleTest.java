/*
 * Tests sync scheduling and TestSignalGenerator through the AlarmManager shadow. alarmFor finds
 * the alarm whose PendingIntent targets a given receiver, and fire delivers it and idles the main
 * looper so the receiver runs. The tests check that the sync alarm uploads queued signals and
 * records the time and an "Auto" requestor, that the daily and hourly alarms get the intended
 * type, interval and trigger time, and that the test signal generator sends a test signal and
 * reschedules itself one minute later.
 */
package ms.loop.loopsdk.signal;

import android.app.AlarmManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import loopservice.StandInLoopService;
import ms.loop.loopsdk.HostedTestCase;
import ms.loop.loopsdk.SdkHost;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.core.TestSignalGenerator;
import ms.loop.loopsdk.util.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sync scheduling and TestSignalGenerator: alarms, and what their broadcasts run. */
public class SyncScheduleTest extends HostedTestCase {

    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long HOUR = 60 * 60 * 1000;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        SdkHost.initialized();
        alarms = shadowOf(SdkHost.app().getSystemService(AlarmManager.class));
    }

    @After
    public void tearDown() throws Exception {
        LoopSDK.removeSignalListener("sync");
    }

    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matching is by the receiver class named in the PendingIntent's saved intent; the
            // loop keeps the last match, so a rescheduled alarm is found rather than an earlier
            // one.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                found = alarm;
            }
        }
        // No alarm for the receiver fails the test here, before any caller uses the result.
        assertNotNull(found);
        return found;
    }

    /** Fires the alarm as Android does: its PendingIntent's broadcast reaches the manifest receiver. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSyncAlarmRunsAnAutomaticSyncAndRecordsItsTime() throws Exception {
        // A "/test" signal is queued first so the sync has something to upload.
        LoopSDK.processSignal(new Signal("/system", "/test", "device.test"));
        // Read before firing, so the recorded LastSyncTime must be at or after it.
        long before = System.currentTimeMillis();
        fire(alarmFor(SyncAlarmBroadcastReceiver.class));
        StandInLoopService.User user = service.user(LoopSDK.userId);
        assertTrue(SdkHost.waitFor(() -> user.signals.stream().anyMatch(s -> s.optString("name").equals("/test"))));
        assertTrue(State.getLong("LastSyncTime") >= before);
        // A one-element array lets the lambda hand back the upload record's data.
        JSONObject[] record = new JSONObject[1];
        assertTrue(SdkHost.waitFor(() -> {
            // Each check takes up to 10 pending signals and keeps the data of any "/signal/upload"
            // among them.
            for (Signal signal : Signal.getNextSignals(10)) {
                if (signal.name.equals("/signal/upload")) record[0] = signal.data;
            }
            return record[0] != null;
        }));
        // The sync started by the alarm records itself with requestor "Auto".
        assertEquals("Auto", record[0].getString("requestor"));
    }

    @Test
    public void dailyAndHourlyAlarmsAreSetAsDescribed() {
        long now = System.currentTimeMillis();
        SyncAlarmBroadcastReceiver.setAlarmDailySync(SdkHost.app());
        ShadowAlarmManager.ScheduledAlarm daily = alarmFor(SyncAlarmBroadcastReceiver.class);
        assertEquals(AlarmManager.RTC_WAKEUP, daily.type);
        assertEquals(8 * HOUR, daily.interval);
        // A random point in this 8-hour window, or in the next one where that has passed.
        long windowStart = now - now % (8 * HOUR);
        assertTrue(daily.triggerAtTime > now && daily.triggerAtTime < windowStart + 16 * HOUR);

        long elapsed = SystemClock.elapsedRealtime();
        SyncAlarmBroadcastReceiver.setAlarmOneHour(SdkHost.app());
        ShadowAlarmManager.ScheduledAlarm hourly = alarmFor(SyncAlarmBroadcastReceiver.class);
        assertEquals(AlarmManager.ELAPSED_REALTIME, hourly.type);
        assertEquals(HOUR, hourly.interval);
        // The hourly alarm first fires one hour after the elapsed time read just before setting
        // it.
        assertEquals(elapsed + HOUR, hourly.triggerAtTime);
    }

    @Test
    public void theTestSignalGeneratorSendsATestSignalEveryMinute() throws Exception {
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        // Registered under "sync" so tearDown can remove it; it records the method of each
        // "/system|/test" signal.
        LoopSDK.registerSignalListener("sync", "/system|/test|*", signal -> seen.add(signal.method));
        TestSignalGenerator.initialize();
        ShadowAlarmManager.ScheduledAlarm first = alarmFor(TestSignalGenerator.class);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, first.type);
        // The first test signal is due 60 s of elapsed time after initialize.
        assertEquals(SystemClock.elapsedRealtime() + 60 * 1000, first.triggerAtTime);

        // Advancing a minute moves the elapsed clock, so the rescheduled alarm's trigger time is
        // later than the first one's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        fire(first);
        // The generator's signal arrives with method "manual/user".
        assertEquals("manual/user", seen.poll(10, TimeUnit.SECONDS));
        ShadowAlarmManager.ScheduledAlarm next = alarmFor(TestSignalGenerator.class);
        // After firing, the generator has set a new alarm one minute from the current elapsed
        // time.
        assertEquals(SystemClock.elapsedRealtime() + 60 * 1000, next.triggerAtTime);
        assertTrue(next.triggerAtTime > first.triggerAtTime);
    }
}
