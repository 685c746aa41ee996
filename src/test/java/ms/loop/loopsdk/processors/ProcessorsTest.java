/*
 * Feeds location signals with chosen coordinates, accuracies and times through SdkHost.process and
 * checks what the trip, drive and known-location processors build from them. Times are given in
 * minutes after start, so gaps such as fifteen minutes between fixes are set exactly. Lists loaded
 * before the fixes still reflect the processors' changes, and sentFor and SdkHost.queued search
 * the signals queued for upload by name.
 */
package ms.loop.loopsdk.processors;

import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ms.loop.loopsdk.HostedTestCase;
import ms.loop.loopsdk.SdkHost;
import ms.loop.loopsdk.profile.Drive;
import ms.loop.loopsdk.profile.Drives;
import ms.loop.loopsdk.profile.KnownLocation;
import ms.loop.loopsdk.profile.Locations;
import ms.loop.loopsdk.profile.Trip;
import ms.loop.loopsdk.profile.Trips;
import ms.loop.loopsdk.providers.LoopActivity;
import ms.loop.loopsdk.providers.LoopActivityProvider;
import ms.loop.loopsdk.providers.LoopLocationProvider;
import ms.loop.loopsdk.signal.Signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Trips, drives and known locations, from location signals through LoopSDK. */
public class ProcessorsTest extends HostedTestCase {

    /**
     * Milliseconds in a minute.
     */
    private static final long MINUTE = 60 * 1000;
    /**
     * Five hours back, so even minute 120, the latest used, is three hours before now and every
     * fix lies in the past.
     */
    private final long start = System.currentTimeMillis() - 5 * 60 * MINUTE;

    @Before
    public void setUp() throws Exception {
        SdkHost.initialized();
    }

    private void fix(double lat, int minute) throws InterruptedException {
        // Uses a fixed longitude and 10 m accuracy, so only the latitude and the time vary.
        fix(lat, -122.33, 10, minute);
    }

    private void fix(double lat, double lon, float accuracy, int minute) throws InterruptedException {
        SdkHost.process(SdkHost.locationSignal("fix", lat, lon, accuracy, start + minute * MINUTE));
    }

    private void stop(double lat, double lon, int minute) throws InterruptedException {
        // A stop is a motion/stop location signal with 2 m accuracy.
        SdkHost.process(SdkHost.locationSignal("motion/stop", lat, lon, 2, start + minute * MINUTE));
    }

    /**
     * True when any queued signal of that name carries the entity's id in its data.
     */
    private static boolean sentFor(String signalName, String entityId) {
        for (Signal signal : SdkHost.queued(signalName)) {
            if (entityId.equals(signal.safeGetString("entityId"))) return true;
        }
        return false;
    }

    @Test
    public void tripsCollectAccurateFixesAndCloseAfterFifteenMinutes() throws Exception {
        TripProcessor processor = new TripProcessor();
        processor.initialize();
        Trips trips = Trips.createAndLoad(Trips.class, Trip.class);
        fix(47.600, 0);
        fix(47.605, 2);
        // At 300 m accuracy this fix is left out of the path, so four fixes give a path of three.
        fix(47.900, -122.33, 300, 3);
        fix(47.610, 4);
        // byEntityId hands back the list's own Trip, so later changes to it show through this
        // reference.
        Trip trip = trips.byEntityId(trips.getMostRecentItem().entityId);
        assertEquals(3, trip.path.size());

        // Sixteen minutes after the minute-4 fix, past the fifteen-minute limit: the trip is
        // closed and sent, and this fix starts a second trip.
        fix(47.620, 20);
        assertTrue(sentFor("/trip/update", trip.entityId));
        // The locales come from GeoCoder, and the trip is sent again with them.
        assertTrue(SdkHost.waitFor(() -> SdkHost.queued("/trip/update").stream()
                .anyMatch(s -> s.data.optJSONObject("endLocale").optString("locality").startsWith("Locality 47.6"))));
        assertEquals(2, trips.size());

        // The new one-fix trip is invalid: reset() closes it by deleting it, and so does a fix
        // fifteen minutes after a one-fix trip.
        processor.reset();
        assertEquals(1, trips.size());
        fix(47.700, 60);
        fix(47.700, 80);
        // The minute-80 fix comes twenty minutes later, so it deletes the one-fix trip from minute
        // 60 and starts another, leaving the first trip plus the new one.
        assertEquals(2, trips.size());
    }

    @Test
    public void storedTripsContinueAfterTheListIsLoadedAgain() throws Exception {
        new TripProcessor().initialize();
        fix(47.600, 0);
        fix(47.605, 2);
        Trips trips = Trips.createAndLoad(Trips.class, Trip.class);
        String entityId = trips.getMostRecentItem().entityId;

        // Drops the in-memory lists, so the new processor must find the open trip in storage; the
        // minute-4 fix then extends it rather than starting another.
        SdkHost.forgetLists();
        new TripProcessor().initialize();
        fix(47.610, 4);
        Trips reloaded = Trips.createAndLoad(Trips.class, Trip.class);
        Trip trip = reloaded.getMostRecentItem();
        assertEquals(entityId, trip.entityId);
        assertEquals(3, trip.path.size());
    }

    @Test
    public void drivesEndByCutoffAfterThreeNonDrivingFixes() throws Exception {
        DriveProcessor processor = new DriveProcessor();
        processor.initialize();
        Drives drives = Drives.createAndLoad(Drives.class, Drive.class);
        // Driving is reported before the first fix, so the next three fixes build a drive.
        LoopActivityProvider.onActivityChanged(new LoopActivity(LoopActivity.DRIVING, 1.0f));
        fix(47.600, 0);
        fix(47.605, 2);
        fix(47.610, 4);
        Drive drive = drives.byEntityId(drives.getMostRecentItem().entityId);
        assertEquals(3, drive.path.size());

        LoopActivityProvider.onActivityChanged(new LoopActivity(LoopActivity.WALKING, 1.0f));
        fix(47.611, 5);
        fix(47.612, 6);
        // Two walking fixes are not enough; the third ends the drive by cutoff and sends it with
        // its mode.
        assertFalse(drive.completedByCutoff);
        fix(47.613, 7);
        assertTrue(drive.completedByCutoff);
        assertTrue(sentFor("/trip/drive/update", drive.entityId));
        assertEquals("driving", SdkHost.queued("/trip/drive/update").get(0).safeGetString("transportMode"));

        // The first fix after the cutoff goes into a second, new drive.
        fix(47.614, 8);
        assertEquals(2, drives.size());
        assertNotEquals(drive.entityId, drives.getMostRecentItem().entityId);
    }

    @Test
    public void knownLocationsAreLearnedFromStopsEnteredAndExited() throws Exception {
        KnownLocationProcessor processor = new KnownLocationProcessor();
        processor.initialize();
        Locations locations = Locations.createAndLoad(Locations.class, KnownLocation.class);
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Records enter and exit callbacks so the test can wait for each one.
        LoopLocationProvider.registerCallback("test", new LoopLocationProvider.ILocationProviderCallback() {
            public void onLocationChanged(android.location.Location location) {}
            public void onModeChanged(int fromMode, int toMode, android.location.Location location) {}
            public void onKnownLocationEntered(KnownLocation location) { events.add("entered " + location.entityId); }
            public void onKnownLocationExited(KnownLocation location) { events.add("exited " + location.entityId); }
        });

        // A stop where nothing is known creates a location, entered with a visit open.
        stop(47.6003, -122.3303, 0);
        assertEquals(1, locations.size());
        KnownLocation home = locations.getItems().get(0);
        assertTrue(home.entered);

        // Two fixes outside complete the visit: dwell, place update and exit, with the labels.
        fix(47.700, -122.33, 5, 30);
        assertTrue(home.entered);
        fix(47.700, -122.33, 5, 31);
        assertFalse(home.entered);
        assertEquals(1, home.visits.size());
        assertTrue(sentFor("/location/place/update", home.entityId));
        Signal exit = SdkHost.queued("/location/exit").get(0);
        assertEquals(home.entityId, exit.safeGetString("knownLocationEntityId"));
        assertTrue(exit.hasProperty("labels"));
        assertEquals("exited " + home.entityId, events.poll(10, TimeUnit.SECONDS));

        // A fix inside the now valid location enters it.
        fix(47.6003, -122.3303, 5, 60);
        assertTrue(home.entered);
        assertEquals(1, SdkHost.queued("/location/enter").size());
        assertTrue(SdkHost.queued("/location/enter").get(0).hasProperty("labels"));
        assertEquals("entered " + home.entityId, events.poll(10, TimeUnit.SECONDS));

        // Leaving again completes a second visit; a later stop inside opens the next one.
        fix(47.700, -122.33, 5, 90);
        fix(47.700, -122.33, 5, 91);
        assertEquals(2, home.visits.size());
        stop(47.6003, -122.3303, 120);
        assertTrue(home.entered);
        assertEquals(1, locations.size());
        assertEquals(2, SdkHost.queued("/location/enter").size());
        // Removed so the callback does not outlive this test.
        LoopLocationProvider.removeCallback("test");
    }

    @Test
    public void aStopJustOutsideAKnownLocationGrowsItsRadius() throws Exception {
        new KnownLocationProcessor().initialize();
        Locations locations = Locations.createAndLoad(Locations.class, KnownLocation.class);
        stop(47.6003, -122.3303, 0);
        fix(47.700, -122.33, 5, 30);
        fix(47.700, -122.33, 5, 31);
        KnownLocation home = locations.getItems().get(0);
        double radius = home.radiusMeters;

        // 5 m beyond the radius, and so inside the next increment (10 m more).
        android.location.Location center = home.getLocation();
        // Taking about 111320 m per degree of latitude, a 100 m radius would move the stop 105 /
        // 111320, about 0.00094 degrees north.
        double north = (radius + 5) / 111320.0;
        stop(center.getLatitude() + north, center.getLongitude(), 60);
        assertEquals(1, locations.size());
        // The radius grows by one increment, increment becomes 2, and the stop counts as the
        // single enter.
        assertEquals(radius + KnownLocation.DEFAULT_RADIUS_INCREMENT_IN_METERS, home.radiusMeters, 0.01);
        assertEquals(2, home.increment);
        assertEquals(1, SdkHost.queued("/location/enter").size());
    }
}
