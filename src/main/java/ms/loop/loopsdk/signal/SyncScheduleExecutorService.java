/*
 * Runs a periodic check on one background thread that forces an automatic sync once at least a day
 * has passed since the stored last sync time. Starting always cancels any earlier schedule first,
 * so repeated starts leave one active task.
 */
package ms.loop.loopsdk.signal;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ms.loop.loopsdk.api.LoopApiHelper;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.util.State;

/**
 * Sync schedule executor service class
 */
public class SyncScheduleExecutorService {
    private static final String TAG = SyncScheduleExecutorService.class.getSimpleName();
    private static final ScheduledExecutorService schedulerService = Executors.newScheduledThreadPool( 1 );
    private static ScheduledFuture<?> scheduler;
    private static int alarmIntervalRandom = 0;
    private static long alarmInterval = 86400000;

    public static void startScheduledExecuteService() {
        stopScheduledExecuteService();
        Random r = new Random();
        // The cast applies before division: 86400000 / 3 = 28800000, so the first run waits under
        // eight hours, spreading devices apart.
        alarmIntervalRandom = r.nextInt((int)alarmInterval/3);
        scheduler = schedulerService.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                try {
                    if (!LoopSDK.isInitialized()) {
                        return;
                    }
                    long previousSyncTime = State.getLong("LastSyncTime");
                    long currentTime = System.currentTimeMillis();
                    // A sync 20 hours ago gives a difference below 86400000 ms, so this run skips.
                    if (currentTime - previousSyncTime < alarmInterval) {
                        return;
                    }
                    LoopSDK.forceSync(LoopApiHelper.Requestor.Auto);
                } catch (Exception ex) {
                    Logger.log(TAG, Logger.ERROR, ex.toString());
                }
            }
        }, alarmIntervalRandom, alarmInterval, TimeUnit.MILLISECONDS );
    }

    public static void stopScheduledExecuteService() {
        if (scheduler != null && !scheduler.isCancelled()) {
            // False lets a run already in progress finish.
            scheduler.cancel(false);
        }
    }
}
