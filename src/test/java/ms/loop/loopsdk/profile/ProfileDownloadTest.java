/*
 * Checks that the profile item lists (trips, drives, known locations, points of interest and test
 * items) download from the service what the SDK uploaded earlier as create signals. Each test
 * builds items locally and uploads them by sending create signals and forcing a sync. It waits
 * until the service has recorded those signals for the current user, deletes the local copies and
 * then downloads. The outcome is read from a Download callback queue. setUp adds a "profile"
 * signal config entry and tearDown removes it, so every test starts from the same config.
 */
package ms.loop.loopsdk.profile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import loopservice.StandInLoopService;
import ms.loop.loopsdk.HostedTestCase;
import ms.loop.loopsdk.SdkHost;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.signal.SignalConfig;
import ms.loop.loopsdk.util.LoopDate;
import ms.loop.loopsdk.util.LoopError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Profile lists download what the SDK uploaded as create signals to the stand-in. */
public class ProfileDownloadTest extends HostedTestCase {

    /**
     * The service's record for the SDK's user; tests read its signals list and overwrite its
     * token.
     */
    private StandInLoopService.User user;

    @Before
    public void setUp() throws Exception {
        // The SDK must be initialized first so that LoopSDK.userId is set before the service user
        // is looked up by it.
        SdkHost.initialized();
        user = service.user(LoopSDK.userId);
        // Added before each test and removed in tearDown, so the entry never carries over into
        // another test class.
        SignalConfig.add("profile", "/loop/inference", "*", "*", 20);
    }

    @After
    public void tearDown() throws Exception {
        SignalConfig.remove("profile");
    }

    /** A profile download callback whose outcome a test can wait for. */
    static class Download implements IProfileDownloadCallback {
        /**
         * Callbacks may arrive on another thread; the blocking queue hands each outcome (an
         * Integer item count or a LoopError) to the waiting test in arrival order.
         */
        final BlockingQueue<Object> outcomes = new LinkedBlockingQueue<>();

        public void onProfileDownloadComplete(int itemCount) { outcomes.add(itemCount); }

        public void onProfileDownloadFailed(LoopError error) { outcomes.add(error); }

        Object next() throws InterruptedException {
            // Waits at most 10 seconds; a callback that never comes fails the test with a message
            // instead of hanging it.
            Object outcome = outcomes.poll(10, TimeUnit.SECONDS);
            assertNotNull("no download callback", outcome);
            return outcome;
        }
    }

    /** A trip of three points over a kilometre and five minutes, moving as the given mode. */
    private static JSONObject tripJson(String transportMode) throws Exception {
        // Starting ten minutes back keeps the whole five-minute trip in the past: points at 0, 150
        // and 300 s after start, the last matching endedAt.
        long start = System.currentTimeMillis() - 10 * 60 * 1000;
        JSONArray path = new JSONArray();
        for (int i = 0; i < 3; i++) {
            // For i = 0, 1, 2 the latitudes are 47.60, 47.61 and 47.62 at a fixed longitude, each
            // point 150 s after the one before.
            path.put(new JSONObject().put("latDegrees", 47.60 + i * 0.01).put("longDegrees", -122.30)
                    .put("accuracyMeters", 10).put("transportMode", transportMode)
                    .put("timeAt", LoopDate.dateToString(start + i * 150000L)));
        }
        return new JSONObject().put("startedAt", LoopDate.dateToString(start))
                .put("endedAt", LoopDate.dateToString(start + 300000L)).put("transportMode", transportMode).put("path", path);
    }

    /**
     * expected counts every signal of that name this user has so far, including earlier uploads in
     * the same test, so the second trip waits for 2.
     */
    private void upload(Item item, String signalName, int expected) throws Exception {
        item.sendCreateSignal();
        LoopSDK.forceSync();
        // Only signals in this user's own list are counted, and the wait ends only when the count
        // equals expected exactly.
        assertTrue(SdkHost.waitFor(() -> service.signalsNamed(signalName).stream()
                .filter(s -> user.signals.contains(s)).count() == expected));
    }

    @Test
    public void tripsDownloadInFullWithTheirLocalesThenOnlyNewerItems() throws Exception {
        SdkHost.Outcome<LoopLocale> geocoded = new SdkHost.Outcome<>();
        // The locale arrives through an Outcome and is read back below, so the first trip carries
        // a start locale that must survive the round trip.
        GeoCoder.Instance.getLocale(40.8, -74.0, geocoded);
        Trips trips = Trips.createAndLoad(Trips.class, Trip.class);
        Trip first = trips.createAndAddItem(tripJson("walking"));
        first.startLocale = (LoopLocale) geocoded.next();
        upload(first, "/trip/update", 1);
        // Emptying the local list means whatever the download returns must have come from the
        // service.
        trips.deleteAll();

        Download download = new Download();
        // The first download reports one item, whose entityId and start locale must match the
        // uploaded first trip.
        trips.download(true, download);
        assertEquals(1, download.next());
        assertEquals(first.entityId, trips.getItems().get(0).entityId);
        assertEquals("Neighbourhood 40.8,-74.0", trips.getItems().get(0).startLocale.getFriendlyName());

        // The 5 ms pause means the second trip is created at a later time than the first, so the
        // two are apart in time for the download that fetches only newer items.
        Thread.sleep(5);
        Trip second = trips.createAndAddItem(tripJson("walking"));
        upload(second, "/trip/update", 2);
        // With false, the callback reports 1 while the service holds two trips, yet the list ends
        // with 2: only the second trip was fetched and the first was kept.
        trips.download(false, download);
        assertEquals(1, download.next());
        assertEquals(2, trips.size());
    }

    @Test
    public void drivesPlacesAndTheTestCountDownload() throws Exception {
        Drives drives = Drives.createAndLoad(Drives.class, Drive.class);
        Drive drive = drives.createAndAddItem(tripJson("driving"));
        // Drives upload under their own signal name, distinct from the trips' "/trip/update".
        upload(drive, "/trip/drive/update", 1);
        Locations locations = Locations.createAndLoad(Locations.class, KnownLocation.class);
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(47.6);
        fix.setLongitude(-122.3);
        // A fix 30 minutes old opens a visit at the new place; moving the same fix to now and
        // completing the visit must succeed before the place is synced.
        fix.setTime(System.currentTimeMillis() - 30 * 60 * 1000);
        KnownLocation place = locations.createItem(fix);
        place.createVisit(fix);
        fix.setTime(System.currentTimeMillis());
        assertTrue(place.completeVisit(fix));
        LoopSDK.forceSync();
        // The sync has uploaded the place once a "/location/place/update" signal appears among
        // this user's signals.
        assertTrue(SdkHost.waitFor(() -> service.signalsNamed("/location/place/update").stream().anyMatch(user.signals::contains)));
        SdkHost.Outcome<Integer> sent = new SdkHost.Outcome<>();
        // Each test signal reports 1 through the shared Outcome, read in order; the test list
        // downloaded later is expected to score 2.0.
        LoopSDK.sendTestSignal(sent);
        LoopSDK.sendTestSignal(sent);
        assertEquals(1, sent.next());
        assertEquals(1, sent.next());
        drives.deleteAll();
        // Local drives and places are deleted so the downloads below can only come from the
        // service.
        locations.deleteAll();
        // Place lists are downloaded with the location provider running, as in analytics mode.
        LoopSDK.startLocationProvider(20);

        Download download = new Download();
        drives.download(true, download);
        assertEquals(1, download.next());
        assertEquals(drive.entityId, drives.getItems().get(0).entityId);
        locations.download(true, download);
        assertEquals(1, download.next());
        assertEquals(place.entityId, locations.getItems().get(0).entityId);
        PointsOfInterest pointsOfInterest = PointsOfInterest.createAndLoad(PointsOfInterest.class, KnownLocation.class);
        // The points-of-interest list was never filled locally, yet its download reports one item.
        pointsOfInterest.download(true, download);
        assertEquals(1, download.next());
        LoopTestList tests = LoopTestList.createAndLoad(LoopTestList.class, LoopTestItem.class);
        tests.download(true, download);
        assertEquals(1, download.next());
        // The single test item scores 2.0 after the two test signals sent above; the delta of 0
        // demands an exact match.
        assertEquals(2.0, tests.getItems().get(0).score, 0);
    }

    @Test
    public void nothingStoredServerErrorAndTheBaseListReportTheirOutcome() throws Exception {
        Download download = new Download();
        Drives.createAndLoad(Drives.class, Drive.class).download(true, download);
        // With nothing uploaded, a download still completes and reports a count of 0, not an
        // error.
        assertEquals(0, download.next());

        // Changing the user's token on the service side makes the next request fail, so the
        // callback gets a LoopError instead of a count.
        user.token = "expired";
        Trips.createAndLoad(Trips.class, Trip.class).download(true, download);
        assertTrue(download.next() instanceof LoopError);

        // The base ItemList has no download of its own; it reports failure through the callback,
        // and the error's text carries the message.
        new ItemList<Item>().download(true, download);
        assertEquals("Download method not implemented!", download.next().toString());
    }
}
