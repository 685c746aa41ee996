/*
 * Each test starts with an initialized user, one queued signal and one stored trip. It then checks
 * that deleteUser either clears the service's user, the queue, the trips, the stored user id and
 * the static ids together, or, when the service errors, leaves each of them as it was.
 */
package ms.loop.loopsdk.core;

import org.junit.Before;
import org.junit.Test;

import ms.loop.loopsdk.HostedTestCase;
import ms.loop.loopsdk.SdkHost;
import ms.loop.loopsdk.profile.Trip;
import ms.loop.loopsdk.profile.Trips;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.util.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** LoopSDK.deleteUser against the stand-in service. */
public class DeleteUserTest extends HostedTestCase {

    private String userId;
    private Trips trips;

    @Before
    public void setUp() throws Exception {
        SdkHost.initialized();
        userId = LoopSDK.userId;
        LoopSDK.processSignal(new Signal("/system", "/signal/upload", "device.system"));
        trips = Trips.createAndLoad(Trips.class, Trip.class);
        trips.createAndAddItem();
    }

    @Test
    public void deleteUserClearsTheServerAndEverythingLocal() throws Exception {
        SdkHost.Outcome<Void> outcome = new SdkHost.Outcome<>();
        LoopSDK.deleteUser(outcome);
        // A Void success arrives as null, which Outcome records as the text "null".
        assertEquals("null", outcome.next());
        assertNull(service.user(userId));
        assertEquals(0, Signal.getNextSignals(10).size());
        assertEquals(0, trips.size());
        assertNull(State.getString(LoopSDK.USER_ID));
        assertNull(LoopSDK.userId);
        assertNull(LoopSDK.userToken);
    }

    @Test
    public void aServerErrorClearsNothing() throws Exception {
        // With the user gone from the service, the delete is answered 404, which LoopHttpError
        // words as description, status and reason.
        service.users.remove(userId);
        SdkHost.Outcome<Void> outcome = new SdkHost.Outcome<>();
        LoopSDK.deleteUser(outcome);
        assertEquals("delete user: 404 Not Found", outcome.next().toString());
        assertEquals(1, Signal.getNextSignals(10).size());
        assertEquals(1, trips.size());
        assertEquals(userId, State.getString(LoopSDK.USER_ID));
        assertEquals(userId, LoopSDK.userId);
    }
}
