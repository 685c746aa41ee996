/*
 * Exercises item lists over the Trips, Drives and Locations types: creating items from JSON or
 * blank, updating, deleting, reloading from storage, and the selection and sort methods. Helpers
 * build trips with a chosen mode, score and dates, and turn any list of items into entity ids for
 * comparison. SdkHost.forgetLists drops the in-memory lists, so a list created afterwards is read
 * from storage, and several tests use that to check what was persisted. Profile sees items from
 * every list, which the last test uses to find items and empty all lists.
 */
package ms.loop.loopsdk.profile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import ms.loop.loopsdk.HostedTestCase;
import ms.loop.loopsdk.SdkHost;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.util.ItemNotFoundException;
import ms.loop.loopsdk.util.LoopDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Item lists and items, their persistence, annotations, selections and the Profile registry. */
public class ItemListTest extends HostedTestCase {

    private static final long HOUR = 60 * 60 * 1000;
    /**
     * One base time per test, so the offsets between items are exact.
     */
    private final long now = System.currentTimeMillis();
    private Trips trips;

    @Before
    public void setUp() throws Exception {
        SdkHost.initialized();
        trips = Trips.createAndLoad(Trips.class, Trip.class);
    }

    private Trip trip(String transportMode, double score, long createdAt, long startedAt) throws Exception {
        // Dates go in as LoopDate strings, the same form the lists read back.
        return trips.createAndAddItem(new JSONObject().put("transportMode", transportMode).put("score", score)
                .put("createdAt", LoopDate.dateToString(createdAt)).put("startedAt", LoopDate.dateToString(startedAt)));
    }

    private static List<String> ids(Iterable<? extends Item> items) {
        List<String> ids = new java.util.ArrayList<>();
        for (Item item : items) ids.add(item.entityId);
        return ids;
    }

    @Test
    public void itemsPersistAreRemovedAndTellTheirCallbacks() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // The callbacks receive entity ids only; a blocking queue lets the test wait for them in
        // order.
        trips.registerItemChangedCallback("test", new IProfileItemChangedCallback() {
            public void onItemChanged(String entityId) { events.add("changed " + entityId); }
            public void onItemAdded(String entityId) { events.add("added " + entityId); }
            public void onItemRemoved(String entityId) { events.add("removed " + entityId); }
        });
        Trip fromJson = trip("walking", 0.5, now, now);
        // A new item from JSON reports added and then changed.
        assertEquals("added " + fromJson.entityId, events.poll(10, TimeUnit.SECONDS));
        assertEquals("changed " + fromJson.entityId, events.poll(10, TimeUnit.SECONDS));
        // The same id again replaces the item, in the database too, and tells the callbacks.
        trips.createAndAddItem(new JSONObject().put("entityId", fromJson.entityId).put("transportMode", "running"));
        assertEquals("changed " + fromJson.entityId, events.poll(10, TimeUnit.SECONDS));
        Trip blank = trips.createAndAddItem();
        blank.score = 0.3;
        // update persists the new score, which the reload below sees.
        blank.update();

        SdkHost.forgetLists();
        Trips reloaded = Trips.createAndLoad(Trips.class, Trip.class);
        // Two items, not three: the createAndAddItem call with the same id replaced the first
        // item.
        assertEquals(2, reloaded.size());
        assertEquals(0.3, reloaded.byEntityId(blank.entityId).score, 0);
        assertEquals("running", reloaded.byEntityId(fromJson.entityId).transportMode);

        fromJson.delete();
        assertNull(trips.byEntityId(fromJson.entityId));
        assertFalse(Profile.hasItem(fromJson.entityId));
        // delete takes the item out of the list and the Profile at once, while the removed
        // callback is waited for.
        assertTrue(SdkHost.waitFor(() -> events.contains("removed " + fromJson.entityId)));
        SdkHost.forgetLists();
        // After a reload only the blank trip is left, so the delete reached storage too.
        assertEquals(Collections.singletonList(blank.entityId), ids(Trips.createAndLoad(Trips.class, Trip.class)));
    }

    @Test
    public void annotationsAreSentAndSelectItems() throws Exception {
        BlockingQueue<Signal> annotated = new LinkedBlockingQueue<>();
        LoopSDK.registerSignalListener("test", "/loop/inference|/profile/annotate|*", annotated::add);
        Trip home = trip("walking", 0.1, now, now);
        Trip work = trip("driving", 0.2, now, now);
        home.addAnnotation("purpose", "home");
        work.addAnnotation("purpose", "work");
        work.addAnnotation("rating", 5);

        // home was annotated first, so its signal is the first one received.
        Signal signal = annotated.poll(10, TimeUnit.SECONDS);
        assertEquals(home.entityId, signal.safeGetString("entityId"));
        assertEquals("home", signal.getJSONObject("annotations").getString("purpose"));
        assertEquals(Collections.singletonList(work.entityId), ids(trips.byAnnotation("purpose", "work")));
        Map<String, Object> either = Map.of("purpose", "home", "rating", 5);
        // byAnnotations matches an item on any one pair: home by purpose and work by rating 5,
        // giving 2; an empty map matches nothing.
        assertEquals(2, trips.byAnnotations(either).size());
        assertEquals(0, trips.byAnnotations(Collections.emptyMap()).size());
        LoopSDK.removeSignalListener("test");
    }

    @Test
    public void selectionsAndOrdersFollowTheirRules() throws Exception {
        // Creation times run old, middle, recent, but start times run old, recent, middle, so the
        // date and start-time checks tell the two apart.
        Trip old = trip("walking", 0.9, now - 3 * HOUR, now - 3 * HOUR);
        Trip middle = trip("driving", 0.1, now - 2 * HOUR, now - HOUR);
        Trip recent = trip("driving", 0.5, now - HOUR, now - 2 * HOUR);

        // byDate bounds are exclusive.
        assertEquals(Collections.singletonList(middle.entityId), ids(trips.byDate(new Date(now - 3 * HOUR), new Date(now - HOUR))));
        assertEquals(Arrays.asList(middle.entityId, recent.entityId).stream().sorted().collect(Collectors.toList()),
                ids(trips.byTransportMode("driving")).stream().sorted().collect(Collectors.toList()));
        assertSame(old, trips.byEntityId(old.entityId));
        assertNull(trips.byEntityId(""));
        // Scores 0.9, 0.5, 0.1, highest first.
        assertEquals(Arrays.asList(old.entityId, recent.entityId, middle.entityId), ids(trips.sortedByScore()));
        // Start times -1h, -2h, -3h, latest first.
        assertEquals(Arrays.asList(middle.entityId, recent.entityId, old.entityId), ids(trips.sortedByStartedAt()));
        // The pause makes old's new update time strictly later than the others'.
        Thread.sleep(5);
        old.update();
        assertEquals(old.entityId, trips.sortedByUpdatedAt().get(0).entityId);

        Locations locations = Locations.createAndLoad(Locations.class, KnownLocation.class);
        android.location.Location here = SdkHost.fix("gps", 47.6003, -122.3303, 5, now);
        KnownLocation place = locations.createItem(here);
        KnownLocation elsewhere = locations.createItem(SdkHost.fix("gps", 47.7003, -122.3303, 5, now));
        // Opening a visit marks place as entered, which byEnteredStatus reads.
        place.createVisit(here);
        // elsewhere lies 0.1 degree north, so only place contains here.
        assertEquals(Collections.singletonList(place.entityId), ids(locations.byLocation(here)));
        assertEquals(Collections.singletonList(place.entityId), ids(locations.byEnteredStatus(true)));
        assertEquals(Collections.singletonList(elsewhere.entityId), ids(locations.byEnteredStatus(false)));

        // A place as the service sends it: coordinates already cut to the cell, a visit still going on.
        KnownLocation downloaded = locations.createAndAddItem(new JSONObject().put("latDegrees", 16.002).put("longDegrees", -122.33)
                .put("visits", new JSONArray().put(new JSONObject().put("startTime", LoopDate.dateToString(now)))));
        // The visit's start time is read back to the millisecond.
        assertEquals(now, downloaded.visits.getVisits().get(0).startTime);
        // A point slightly off the stored coordinates still finds the same object.
        assertSame(downloaded, locations.getLocationByLatLong(16.0025, -122.3303));
    }

    @Test
    public void serviceDatesAreReadExactlyAndUndatedItemsSortLast() throws Exception {
        // An app's own list class gets its own list, whatever list was made first.
        ItemList.createAndLoad(Trips.class, Trip.class);
        Drives drives = ItemList.createAndLoad(Drives.class, Drive.class);
        String[] starts = { null, "2016-05-01T10:00:00.123456Z", "2016-05-01T09:00:00.1Z" };
        // Ids whose hashes put the undated item first in each list's map.
        for (int i = 0; i < 3; i++) {
            // putOpt skips a null value, so item a has no startedAt; the same JSON goes into both
            // lists.
            JSONObject json = new JSONObject().put("entityId", "abc".substring(i, i + 1)).putOpt("startedAt", starts[i]);
            trips.createAndAddItem(json);
            drives.createAndAddItem(json);
        }
        // Microseconds are cut to milliseconds: 10:00:00.123456 reads as .123, the same as
        // Instant.parse followed by toEpochMilli.
        assertEquals(java.time.Instant.parse(starts[1]).toEpochMilli(), trips.byEntityId("b").startedAt.getTime());
        assertEquals(java.time.Instant.parse(starts[2]).toEpochMilli(), drives.byEntityId("c").startedAt.getTime());
        // Latest start first, b at 10:00 before c at 09:00, with the undated a last in both lists.
        assertEquals(Arrays.asList("b", "c", "a"), ids(trips.sortedByStartedAt()));
        assertEquals(Arrays.asList("b", "c", "a"), ids(drives.sortedByStartedAt()));
    }

    @Test
    public void theProfileFindsItemsAndEmptiesEveryList() throws Exception {
        Trip trip = trip("walking", 0.5, now, now);
        Drives drives = Drives.createAndLoad(Drives.class, Drive.class);
        drives.createAndAddItem().update();
        assertSame(trip, Profile.getItemByEntityId(trip.entityId));
        try {
            // A missing id throws ItemNotFoundException instead of returning null.
            Profile.getItemByEntityId("missing");
            fail("a missing item was found");
        } catch (ItemNotFoundException expected) {
        }

        // Empties every list, including the instances the test still holds.
        Profile.deleteAllItemLists();
        assertEquals(0, trips.size());
        assertEquals(0, drives.size());
        assertFalse(Profile.hasItem(trip.entityId));
    }
}
