/*
 * Each test starts from an initialized SDK in which /upload/ signals get send mode 20, so they
 * wait in the queue until forceSync. Each then checks what StandInLoopService holds for the user,
 * what is left queued and which sync alarm is set. tearDown removes every send mode named upload
 * and puts back the body limit, since the service is shared across tests.
 */
package ms.loop.loopsdk.api;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import loopservice.StandInLoopService;
import ms.loop.loopsdk.HostedTestCase;
import ms.loop.loopsdk.SdkHost;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.signal.SignalConfig;
import ms.loop.loopsdk.signal.SyncAlarmBroadcastReceiver;
import ms.loop.loopsdk.util.LoopError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Queued upload, realtime send and test signals, against the stand-in service. */
public class SignalUploadTest extends HostedTestCase {

    private static final long ONE_HOUR = 60 * 60 * 1000;
    private StandInLoopService.User user;

    @Before
    public void setUp() throws Exception {
        SdkHost.initialized();
        user = service.user(LoopSDK.userId);
        SignalConfig.add("upload", "/upload/*", "*", 20);
    }

    @After
    public void tearDown() throws Exception {
        SignalConfig.remove("upload");
        // 1 << 20 is 1,048,576 bytes; without this, the 2000-byte limit of one test would carry
        // into the next.
        service.maxSignalBodyBytes = 1 << 20;
    }

    private void queue(int count) {
        for (int i = 0; i < count; i++) {
            LoopSDK.processSignal(new Signal("/upload/" + i, "device.test"));
        }
    }

    /** How many of the user's signals the service holds whose name starts so. */
    private long held(String namePrefix) {
        return user.signals.stream().filter(s -> s.optString("name").startsWith(namePrefix)).count();
    }

    private long uploaded() {
        return held("/upload/");
    }

    /** The signalCount of each upload record that the service holds for the user. */
    private List<Integer> uploadRecordCounts() throws Exception {
        List<Integer> counts = new java.util.ArrayList<>();
        for (JSONObject signal : user.signals) {
            if (signal.optString("name").equals("/signal/upload")) counts.add(signal.getJSONObject("data").getInt("signalCount"));
        }
        return counts;
    }

    private static boolean onlyUploadRecordsQueued() {
        // Any other queued signal means the upload has not finished draining the queue.
        for (Signal signal : Signal.getNextSignals(1000)) {
            if (!signal.name.equals("/signal/upload")) return false;
        }
        return true;
    }

    /**
     * Returns the interval of the last scheduled alarm aimed at SyncAlarmBroadcastReceiver, or -1
     * where none is scheduled.
     */
    private static long syncAlarmInterval() {
        ShadowAlarmManager alarms = shadowOf(SdkHost.app().getSystemService(android.app.AlarmManager.class));
        long interval = -1;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(SyncAlarmBroadcastReceiver.class.getName())) {
                interval = alarm.interval;
            }
        }
        return interval;
    }

    @Test
    public void forceSyncUploadsTheQueueInAChainOfBatches() throws Exception {
        queue(30);
        LoopSDK.forceSync();
        assertTrue(SdkHost.waitFor(() -> uploaded() == 30 && onlyUploadRecordsQueued()));
        // The first batch's record went up with the second batch: 5 signals and that record.
        List<Signal> records = Signal.getNextSignals(10);
        assertEquals(1, records.size());
        assertEquals(true, records.get(0).getBoolean("success"));
        assertEquals(6, (int) records.get(0).getInt("signalCount"));
        // The first record the service received counts the first batch: 25 of the 30.
        assertEquals(25, uploadRecordCounts().get(0).intValue());
    }

    @Test
    public void tooLargeHalvesTheBatchAndSendsAgain() throws Exception {
        queue(30);
        service.maxSignalBodyBytes = 2000;
        LoopSDK.forceSync();
        assertTrue(SdkHost.waitFor(() -> uploaded() == 30));
        // At 2000 bytes a 25-signal batch is refused; halving it with integer division gives 12,
        // the first batch size accepted.
        assertEquals(12, uploadRecordCounts().get(0).intValue());
    }

    @Test
    public void aSignalTheServiceRejectsIsDeletedAndTheRestSent() throws Exception {
        queue(3);
        Signal bad = new Signal("/upload/bad", "device.test");
        // The service refuses a signal without createdAt; the SDK must drop it and still send the
        // other three.
        bad.createdAt = null;
        LoopSDK.processSignal(bad);
        LoopSDK.forceSync();
        assertTrue(SdkHost.waitFor(() -> uploaded() == 3 && onlyUploadRecordsQueued()));
        assertEquals(0, service.signalsNamed("/upload/bad").size());
    }

    @Test
    public void anExpiredTokenLogsInAgainAndTheAlarmsFollowTheOutcome() throws Exception {
        queue(2);
        // The service's token no longer matches the SDK's, so the sync's requests are refused.
        user.token = "expired";
        LoopSDK.forceSync();
        assertTrue(SdkHost.waitFor(() -> user.token.equals(LoopSDK.userToken)));
        // After the failed sync the alarm repeats every hour, and nothing has been uploaded.
        assertTrue(SdkHost.waitFor(() -> syncAlarmInterval() == ONE_HOUR));
        assertEquals(0, uploaded());

        LoopSDK.forceSync();
        assertTrue(SdkHost.waitFor(() -> uploaded() == 2));
        // After a successful sync the interval is 24 * ONE_HOUR / 3, which is eight hours.
        assertTrue(SdkHost.waitFor(() -> syncAlarmInterval() == 24 * ONE_HOUR / 3));
    }

    @Test
    public void realtimeSignalsGoUpAtOnceAndAFailedOneIsQueued() throws Exception {
        SignalConfig.add("upload", "/upload/now", "*", 30);
        LoopSDK.processSignal(new Signal("/upload/now", "device.test"));
        assertTrue(SdkHost.waitFor(() -> uploaded() == 1));
        assertEquals(0, SdkHost.queued("/upload/now").size());

        user.token = "expired";
        LoopSDK.processSignal(new Signal("/upload/now", "device.test"));
        // The refused realtime send leaves the signal in the queue instead of losing it.
        assertTrue(SdkHost.waitFor(() -> SdkHost.queued("/upload/now").size() == 1));
    }


    @Test
    public void testSignalIsCountedOrProcessedLocallyWhenTheUploadFails() throws Exception {
        SdkHost.Outcome<Integer> outcome = new SdkHost.Outcome<>();
        LoopSDK.sendTestSignal(outcome);
        // The success value is the Integer 1, and the service then holds one /test signal.
        assertEquals(1, outcome.next());
        assertEquals(1, held("/test"));

        user.token = "expired";
        LoopSDK.sendTestSignal(outcome);
        assertTrue(outcome.next() instanceof LoopError);
        assertTrue(SdkHost.waitFor(() -> SdkHost.queued("/test").size() == 1));

        // Before a user token is set nothing is sent, and the app is told once.
        LoopSDK.userToken = null;
        LoopSDK.sendTestSignal(outcome);
        assertTrue(outcome.next() instanceof LoopError);
        // noMore waits two seconds, so a late second callback would still fail the test.
        assertTrue(outcome.noMore());
    }

}
