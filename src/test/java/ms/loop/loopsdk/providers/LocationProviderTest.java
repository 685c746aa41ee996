/*
 * Tests LoopLocationProvider's WAITING, STILL and MOTION modes by feeding fixes through the
 * LocationManager shadow. Each test starts the provider, converges it with ten GPS fixes at one
 * point, and then drives it with activity changes. A "test" callback queues "location" for each
 * location change and "from->to" for each mode change, and eventSeen waits on that queue. deliver
 * advances the main looper's clock before each fix, so fixes carry growing elapsed-realtime
 * stamps. Queued signals are checked through SdkHost.queued.
 */
package ms.loop.loopsdk.providers;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import ms.loop.loopsdk.HostedTestCase;
import ms.loop.loopsdk.SdkHost;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.profile.KnownLocation;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.signal.SignalConfig;
import ms.loop.loopsdk.util.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LoopLocationProvider's modes, driven by fixes from the LocationManager shadow. */
public class LocationProviderTest extends HostedTestCase {

    /**
     * Fixed once when the class loads, so every fix time in every test is an offset from the same
     * moment.
     */
    private static final long START = System.currentTimeMillis();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        SdkHost.initialized();
        locationManager = shadowOf(SdkHost.app().getSystemService(LocationManager.class));
        LoopLocationProvider.registerCallback("test", new LoopLocationProvider.ILocationProviderCallback() {
            public void onLocationChanged(Location location) { events.add("location"); }
            // Each mode change is recorded as "from->to" using the mode numbers, which the tests
            // rebuild the same way.
            public void onModeChanged(int fromMode, int toMode, Location location) { events.add(fromMode + "->" + toMode); }
            public void onKnownLocationEntered(KnownLocation location) {}
            public void onKnownLocationExited(KnownLocation location) {}
        });
    }

    @After
    public void tearDown() throws Exception {
        LoopLocationProvider.removeCallback("test");
    }

    /** Delivers the fix 30 s after the last one, as the provider's clock runs. */
    private void deliver(Location location) {
        deliver(location, Duration.ofSeconds(30));
    }

    /** Delivers the fix that long after the last one; the shadow drops fixes that come sooner than requested. */
    private void deliver(Location location, Duration after) {
        // Moving the main looper's clock also moves SystemClock, so the elapsed time stamped on
        // the fix next is the later time.
        shadowOf(Looper.getMainLooper()).idleFor(after);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.simulateLocation(location);
        // Idling afterwards runs the listener callbacks the simulated fix posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean eventSeen(String event) throws InterruptedException {
        return SdkHost.waitFor(() -> events.contains(event));
    }

    /** Ten GPS fixes at one place, 30 s apart: the ninth converges. */
    private void converge() {
        for (int i = 0; i < 10; i++) {
            // For i = 0..9 the fixes span START to START + 270 s, all at the same point with 20 m
            // accuracy.
            deliver(SdkHost.fix(LocationManager.GPS_PROVIDER, 47.61, -122.33, 20, START + i * 30000L));
        }
    }

    @Test
    public void convergingFixesMoveWaitingToStillAndStartResumesIt() throws Exception {
        LoopSDK.startLocationProvider(20);
        assertEquals(LoopLocationProvider.MODE_WAITING, LoopLocationProvider.getMode());
        // In WAITING the provider keeps exactly one request open on GPS and one on the network
        // provider.
        assertEquals(1, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, locationManager.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());

        converge();
        assertEquals(LoopLocationProvider.MODE_STILL, LoopLocationProvider.getMode());
        assertTrue(eventSeen(LoopLocationProvider.MODE_WAITING + "->" + LoopLocationProvider.MODE_STILL));
        assertTrue(eventSeen("location"));
        // Converging queues one fix and one "/location/motion/stop", drops every update listener,
        // and persists STILL under "current-state".
        assertEquals(1, SdkHost.queued("/location/fix").size());
        assertEquals(1, SdkHost.queued("/location/motion/stop").size());
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
        assertEquals(LoopLocationProvider.MODE_STILL, State.getInt("current-state"));

        LoopLocationProvider.stop();
        // After stop, no config entry matches the GPS fix signature any more, so its send mode is
        // 0.
        assertEquals(0, SignalConfig.getMostSignificantSendMode("/loop/runtime|/location/fix|device.gps"));
        LoopLocationProvider.start(20);
        // Restarting resumes in STILL and, like STILL before, asks for no location updates.
        assertEquals(LoopLocationProvider.MODE_STILL, LoopLocationProvider.getMode());
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aMovingActivityStartsMotionWherePollingFixesAreQueued() throws Exception {
        LoopSDK.startLocationProvider(20);
        converge();
        // A driving change at confidence 1.0 moves STILL to MOTION and queues one
        // "/location/motion/start".
        LoopActivityProvider.onActivityChanged(new LoopActivity(LoopActivity.DRIVING, 1.0f));
        assertEquals(LoopLocationProvider.MODE_MOTION, LoopLocationProvider.getMode());
        assertTrue(eventSeen(LoopLocationProvider.MODE_STILL + "->" + LoopLocationProvider.MODE_MOTION));
        assertEquals(1, SdkHost.queued("/location/motion/start").size());
        List<android.location.LocationRequest> requests = locationManager.getLocationRequests(LocationManager.GPS_PROVIDER);
        // MOTION's newest GPS request asks for a fix every 60000 ms, which is why the fixes below
        // are delivered 60 s apart.
        assertEquals(60000, requests.get(requests.size() - 1).getIntervalMillis());

        // The two MOTION fixes are timed 600 s and 660 s after START and step north by 0.01 degree
        // each.
        deliver(SdkHost.fix(LocationManager.GPS_PROVIDER, 47.62, -122.33, 10, START + 600000L), Duration.ofSeconds(60));
        deliver(SdkHost.fix(LocationManager.GPS_PROVIDER, 47.63, -122.33, 10, START + 660000L), Duration.ofSeconds(60));
        List<Double> latitudes = new java.util.ArrayList<>();
        for (Signal fix : SdkHost.queued("/location/fix")) {
            latitudes.add(fix.getDouble("latDegrees"));
        }
        // The converged fix, its replay as a fresh fix when MOTION asks for updates, then the two MOTION fixes.
        assertEquals(Arrays.asList(47.61, 47.61, 47.62, 47.63), latitudes);
    }

    @Test
    public void aNewWaitingRunTakesItsOwnThreeMinutesToConverge() throws Exception {
        LoopSDK.startLocationProvider(20);
        converge();
        LoopActivityProvider.onActivityChanged(new LoopActivity(LoopActivity.DRIVING, 1.0f));
        // Driving then still goes MOTION to WAITING, starting a new waiting run.
        LoopActivityProvider.onActivityChanged(new LoopActivity(LoopActivity.STILL, 1.0f));
        assertEquals(LoopLocationProvider.MODE_WAITING, LoopLocationProvider.getMode());

        // A seed and three network fixes reach the weight, but only a minute has passed in this run.
        for (int i = 0; i < 4; i++) {
            // For i = 0..3 the network fixes run from START + 900 s to START + 990 s at 30 m
            // accuracy.
            deliver(SdkHost.fix(LocationManager.NETWORK_PROVIDER, 47.65, -122.33, 30, START + 900000L + i * 30000L));
        }
        // Enough fixes arrived but too little time in this run, so the mode stays WAITING.
        assertEquals(LoopLocationProvider.MODE_WAITING, LoopLocationProvider.getMode());
    }
}
