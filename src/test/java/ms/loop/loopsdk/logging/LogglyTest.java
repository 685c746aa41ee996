package ms.loop.loopsdk.logging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.lang.reflect.Field;

import loopservice.StandInLoopService;
import ms.loop.loopsdk.SdkHost;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.example.ExampleApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J10: events at WARNING or above are queued in looploggly.db and go up to the bulk endpoint. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
@LazyApplication(LazyLoad.ON)
public class LogglyTest {

    private static StandInLoopService service;
    private LogglyDbHelper queue;

    @BeforeClass
    public static void startService() throws Exception {
        service = SdkHost.service();
    }

    @Before
    public void setUp() throws Exception {
        SdkHost.device();
        SdkHost.initialized();
        Field helper = Loggly.class.getDeclaredField("helper");
        helper.setAccessible(true);
        queue = (LogglyDbHelper) helper.get(null);
        queue.deleteEvents(queue.getEventCount());
        service.logLines.clear();
        LoopSDK.enableLogging("loggly", SdkHost.LOG_TOKEN);
    }

    @After
    public void tearDown() throws Exception {
        SdkHost.reset();
    }

    @Test
    public void warningsAreQueuedWhileEnabledAndForceSyncPostsThem() throws Exception {
        Logger.event("LogglyTest", Logger.WARNING, "queued", "failure");
        Logger.event("LogglyTest", Logger.INFO, "too low", "success");
        LoopSDK.disableLogging();
        Logger.event("LogglyTest", Logger.ERROR, "disabled", "failure");
        assertEquals(1, queue.getEventCount());

        LoopSDK.forceSync();
        assertTrue(SdkHost.waitFor(() -> service.logLines.size() == 1 && queue.getEventCount() == 0));
        JSONObject line = new JSONObject(service.logLines.get(0));
        assertEquals("queued", line.getString("event"));
        assertEquals(Logger.WARNING, line.getInt("severity"));
    }

    @Test
    public void overAHundredEventsGoUpInAChain() throws Exception {
        for (int i = 0; i < 150; i++) {
            Logger.event("LogglyTest", Logger.ERROR, "event " + i, "failure");
        }
        LoopSDK.forceSync();
        assertTrue(SdkHost.waitFor(() -> service.logLines.size() == 150 && queue.getEventCount() == 0));
    }

    @Test
    public void aWrongTokenKeepsTheEvents() throws Exception {
        LoopSDK.enableLogging("loggly", "wrong-token");
        Logger.event("LogglyTest", Logger.WARNING, "kept", "failure");
        LoopSDK.forceSync();
        // The 403 is logged as an event of its own, beside the one that was kept.
        assertTrue(SdkHost.waitFor(() -> queue.getEventCount() == 2));
        assertEquals(0, service.logLines.size());
    }
}
