/*
 * Tests LoopSDK.initialize with its last argument true, run under a plain Application. After the
 * requested service starts, the location provider must be started in WAITING, Profile must hold
 * five item lists in a fixed order, and three signal processors must be registered. With a last
 * known location, firstRun becomes true and exactly one "/location/fix" signal reaches the
 * service. Without one, firstRun stays false.
 */
package ms.loop.loopsdk.providers;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import loopservice.StandInLoopService;

import ms.loop.loopsdk.HostedTestCase;
import ms.loop.loopsdk.SdkHost;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.core.LoopServiceManager;
import ms.loop.loopsdk.example.ExampleApp;
import ms.loop.loopsdk.profile.Drives;
import ms.loop.loopsdk.profile.Locations;
import ms.loop.loopsdk.profile.LoopTestList;
import ms.loop.loopsdk.profile.PointsOfInterest;
import ms.loop.loopsdk.profile.Profile;
import ms.loop.loopsdk.profile.Trips;
import ms.loop.loopsdk.util.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Analytics mode starts the location provider, the item lists and the processors. */
@Config(application = android.app.Application.class)
public class AnalyticsModeTest extends HostedTestCase {

    @Test
    public void analyticsModeStartsProviderListsProcessorsAndSendsTheFirstFixOnce() throws Exception {
        Location last = SdkHost.fix(LocationManager.GPS_PROVIDER, 47.61, -122.33, 10, System.currentTimeMillis());
        // Simulating the fix before initialize gives LocationManager a last known location, which
        // the first run sends.
        shadowOf(SdkHost.app().getSystemService(LocationManager.class)).simulateLocation(last);

        LoopSDK.initialize(SdkHost.app(), ExampleApp.APP_ID, ExampleApp.APP_TOKEN, true);
        // The checks below depend on the service that initialize requests being started here.
        SdkHost.startRequestedService();

        assertEquals(LoopLocationProvider.MODE_WAITING, LoopLocationProvider.getMode());
        assertTrue(LoopLocationProvider.providerStarted);
        List<Class<?>> lists = new ArrayList<>();
        // Profile's private allItemLists is read through SdkHost.get, and only each list's class
        // is compared, in order.
        for (Object list : (List<?>) SdkHost.get(Profile.class, "allItemLists")) lists.add(list.getClass());
        assertEquals(Arrays.asList(PointsOfInterest.class, LoopTestList.class, Trips.class, Drives.class, Locations.class), lists);
        int processors = 0;
        // signalProcessors maps keys to lists of processors, so adding up the sizes of all the
        // lists counts every processor.
        for (Object holders : ((Map<?, ?>) SdkHost.get(LoopServiceManager.class, "signalProcessors")).values()) {
            processors += ((List<?>) holders).size();
        }
        assertEquals(3, processors);
        // firstRun is set asynchronously, so the test waits for it rather than reading it once.
        assertTrue(SdkHost.waitFor(() -> State.getBoolean("firstRun")));
        StandInLoopService.User user = service.user(LoopSDK.userId);
        // Exactly one fix among the user's signals shows the first fix was sent once, not once per
        // component started.
        assertEquals(1, user.signals.stream().filter(s -> s.optString("name").equals("/location/fix")).count());
    }

    @Test
    public void withoutALastLocationTheFirstRunIsNotMarked() throws Exception {
        LoopSDK.initialize(SdkHost.app(), ExampleApp.APP_ID, ExampleApp.APP_TOKEN, true);
        SdkHost.startRequestedService();
        assertEquals(false, State.getBoolean("firstRun"));
    }
}
