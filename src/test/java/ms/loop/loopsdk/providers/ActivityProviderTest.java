/*
 * Tests LoopActivityProvider in two ways. Its Play services client fails to connect and the app is
 * told, and its ActivityDetectionListener service turns ActivityRecognitionResult intents into
 * activity changes and location provider modes. setUp initializes the SDK, starts the location
 * provider, registers a "test" callback that queues each change's previous and new activity names,
 * and creates the listener service. result() starts that service with one result and idles its
 * worker looper, so the change has been handled when it returns. Tests then read the changes in
 * order from the two queues.
 */
package ms.loop.loopsdk.providers;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ms.loop.loopsdk.HostedTestCase;
import ms.loop.loopsdk.SdkHost;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.example.ExampleApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * LoopActivityProvider with the real Play services client, which fails to connect here, and
 * ActivityDetectionListener fed with real ActivityRecognitionResults as Play services sends them.
 */
public class ActivityProviderTest extends HostedTestCase {

    /**
     * Both queues get one entry per reported change, in the same order, so the nth previous
     * activity pairs with the nth change.
     */
    private final BlockingQueue<String> changes = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> previousActivities = new LinkedBlockingQueue<>();
    private ExampleApp app;
    private ServiceController<LoopActivityProvider.ActivityDetectionListener> listener;
    /**
     * Each startCommand gets a new, increasing start id, as the system gives a service started
     * repeatedly.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = SdkHost.initialized();
        LoopSDK.startLocationProvider(20);
        // Registered under "test" so tearDown can remove it by the same key and callbacks do not
        // pile up across tests.
        LoopActivityProvider.registerCallback("test", (previous, activity) -> {
            previousActivities.add(LoopActivity.getActivityAsString(previous.getActivity()));
            changes.add(LoopActivity.getActivityAsString(activity.getActivity()));
        });
        listener = Robolectric.buildService(LoopActivityProvider.ActivityDetectionListener.class).create();
    }

    @After
    public void tearDown() throws Exception {
        LoopActivityProvider.removeCallback("test");
    }

    /** Hands the listener a result as Play services does: the detected activities, most probable first. */
    private void result(DetectedActivity... activities) {
        // Carries both wall-clock time and elapsed realtime, as a result from Play services does.
        ActivityRecognitionResult result = new ActivityRecognitionResult(Arrays.asList(activities),
                System.currentTimeMillis(), SystemClock.elapsedRealtime());
        Intent intent = new Intent(app, LoopActivityProvider.ActivityDetectionListener.class)
                .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result);
        // Starting the service only queues the intent; the IntentService handles it later on its
        // own thread.
        listener.withIntent(intent).startCommand(0, ++startId);
        // The IntentService handles it on its worker looper; wait until that is idle.
        try {
            // IntentService keeps its worker looper in a private field, so reflection is the only
            // way to reach it and idle its shadow; without that, assertions would race the worker.
            java.lang.reflect.Field looper = android.app.IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            shadowOf((Looper) looper.get(listener.get())).idle();
        } catch (ReflectiveOperationException ex) {
            // A missing field becomes a test failure rather than a checked exception every caller
            // would have to declare.
            throw new AssertionError(ex);
        }
    }

    private static DetectedActivity detected(int type, int confidence) {
        return new DetectedActivity(type, confidence);
    }

    private String nextChange() throws InterruptedException {
        // poll returns null after 10 seconds with nothing queued, and the following assertEquals
        // then fails instead of the test hanging.
        return changes.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void playServicesFailsToConnectAndTheAppIsTold() throws Exception {
        assertTrue(SdkHost.waitFor(() -> {
            // The status report reaches the app through the main looper, so it is idled on every
            // check before looking at the app's results.
            shadowOf(Looper.getMainLooper()).idle();
            return app.results.contains("onServiceStatusChanged LoopActivityProvider failed");
        }));
    }

    @Test
    public void resultsAboveTheirThresholdsChangeTheActivityAndTheMode() throws Exception {
        result(detected(DetectedActivity.IN_VEHICLE, 100));
        String driving = nextChange();
        assertEquals(LoopActivity.getActivityAsString(DetectedActivity.IN_VEHICLE), driving);
        // A vehicle result at 100 both reports driving and puts the location provider into MOTION.
        assertEquals(LoopLocationProvider.MODE_MOTION, LoopLocationProvider.getMode());

        // Below the vehicle threshold, tilting and unknown change nothing: the next change is the
        // walking that an ON_FOOT result is unpacked to.
        result(detected(DetectedActivity.IN_VEHICLE, 80));
        result(detected(DetectedActivity.TILTING, 100));
        result(detected(DetectedActivity.UNKNOWN, 100));
        result(detected(DetectedActivity.ON_FOOT, 60), detected(DetectedActivity.WALKING, 90));
        assertEquals(LoopActivity.getActivityAsString(DetectedActivity.WALKING), nextChange());
        // The confidence of 90 is kept as the fraction 0.9.
        assertEquals(0.9f, LoopActivityProvider.getCurrentActivity().getConfidence(), 0.001f);

        // STILL counts only while the location provider is in MOTION; it then moves it to WAITING.
        result(detected(DetectedActivity.STILL, 90));
        assertEquals(LoopActivity.getActivityAsString(DetectedActivity.STILL), nextChange());
        assertEquals(LoopLocationProvider.MODE_WAITING, LoopLocationProvider.getMode());
        // A second STILL, now at 100, queues no change: the next change polled is running, so
        // repeating the current activity reports nothing.
        result(detected(DetectedActivity.STILL, 100));
        // ON_FOOT at 50 followed by RUNNING at 85 unpacks to running, as walking did above.
        result(detected(DetectedActivity.ON_FOOT, 50), detected(DetectedActivity.RUNNING, 85));
        assertEquals(LoopActivity.getActivityAsString(DetectedActivity.RUNNING), nextChange());
        // An ON_FOOT listed alone has nothing to unpack to; at 100 it is walking.
        result(detected(DetectedActivity.ON_FOOT, 100));
        assertEquals(LoopActivity.getActivityAsString(DetectedActivity.WALKING), nextChange());
    }

    @Test
    public void aChangeIsReportedWithTheActivityThatWasCurrent() throws Exception {
        result(detected(DetectedActivity.ON_BICYCLE, 100));
        result(detected(DetectedActivity.IN_VEHICLE, 100));
        assertEquals(LoopActivity.getActivityAsString(DetectedActivity.ON_BICYCLE), nextChange());
        assertEquals(LoopActivity.getActivityAsString(DetectedActivity.IN_VEHICLE), nextChange());
        // The first change was reported from UNKNOWN, the activity held before any result arrived.
        assertEquals(LoopActivity.getActivityAsString(LoopActivity.UNKNOWN), previousActivities.poll(10, TimeUnit.SECONDS));
        // The second change carries bicycle as its previous activity, so each change reports what
        // was current just before it.
        assertEquals(LoopActivity.getActivityAsString(DetectedActivity.ON_BICYCLE), previousActivities.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void resultsBeforeInitializationAreIgnored() throws Exception {
        // After unInitialize the listener drops the result: the activity stays UNKNOWN and the
        // mode stays WAITING.
        LoopSDK.unInitialize();
        result(detected(DetectedActivity.IN_VEHICLE, 100));
        assertEquals(LoopActivity.UNKNOWN, LoopActivityProvider.getCurrentActivity().getActivity());
        assertEquals(LoopLocationProvider.MODE_WAITING, LoopLocationProvider.getMode());
    }
}
