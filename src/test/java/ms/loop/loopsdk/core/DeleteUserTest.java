package ms.loop.loopsdk.core;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import loopservice.StandInLoopService;
import ms.loop.loopsdk.SdkHost;
import ms.loop.loopsdk.example.ExampleApp;
import ms.loop.loopsdk.profile.Trip;
import ms.loop.loopsdk.profile.Trips;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.util.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** J9: deleteUser against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
@LazyApplication(LazyLoad.ON)
public class DeleteUserTest {

    private static StandInLoopService service;
    private String userId;
    private Trips trips;

    @BeforeClass
    public static void startService() throws Exception {
        service = SdkHost.service();
    }

    @Before
    public void setUp() throws Exception {
        SdkHost.device();
        SdkHost.initialized();
        userId = LoopSDK.userId;
        LoopSDK.processSignal(new Signal("/system", "/signal/upload", "device.system"));
        trips = Trips.createAndLoad(Trips.class, Trip.class);
        trips.createAndAddItem();
    }

    @After
    public void tearDown() throws Exception {
        SdkHost.reset();
    }

    @Test
    public void deleteUserClearsTheServerAndEverythingLocal() throws Exception {
        SdkHost.Outcome<Void> outcome = new SdkHost.Outcome<>();
        LoopSDK.deleteUser(outcome);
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
        synchronized (service) {
            service.users.remove(userId);
        }
        SdkHost.Outcome<Void> outcome = new SdkHost.Outcome<>();
        LoopSDK.deleteUser(outcome);
        assertEquals("delete user: 404 Not Found", outcome.next().toString());
        assertEquals(1, Signal.getNextSignals(10).size());
        assertEquals(1, trips.size());
        assertEquals(userId, State.getString(LoopSDK.USER_ID));
        assertEquals(userId, LoopSDK.userId);
    }
}
