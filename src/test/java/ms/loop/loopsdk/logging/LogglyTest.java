/*
 * Checks the Loggly event queue: which events it stores, how forceSync empties it, and that a
 * rejected upload leaves events stored. setUp reads Loggly's static helper so it can count stored
 * events, then empties both that helper and the service's received lines and enables logging with
 * the valid token. As a result, every test starts from zero.
 */
package ms.loop.loopsdk.logging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;

import ms.loop.loopsdk.HostedTestCase;
import ms.loop.loopsdk.SdkHost;
import ms.loop.loopsdk.core.LoopSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Events at WARNING or above are queued in looploggly.db and go up to the bulk endpoint. */
public class LogglyTest extends HostedTestCase {

    private LogglyDbHelper queue;

    @Before
    public void setUp() throws Exception {
        SdkHost.initialized();
        // helper is a private static field, hence setAccessible and get(null).
        Field helper = Loggly.class.getDeclaredField("helper");
        helper.setAccessible(true);
        queue = (LogglyDbHelper) helper.get(null);
        queue.deleteEvents(queue.getEventCount());
        service.logLines.clear();
        LoopSDK.enableLogging("loggly", SdkHost.LOG_TOKEN);
    }

    @Test
    public void warningsAreQueuedWhileEnabledAndForceSyncPostsThem() throws Exception {
        // Only the WARNING event is stored: INFO is below the threshold, and the ERROR comes after
        // disableLogging.
        Logger.event("LogglyTest", Logger.WARNING, "queued", "failure");
        Logger.event("LogglyTest", Logger.INFO, "too low", "success");
        LoopSDK.disableLogging();
        Logger.event("LogglyTest", Logger.ERROR, "disabled", "failure");
        assertEquals(1, queue.getEventCount());

        LoopSDK.forceSync();
        // Done means the service received one line and the local queue is empty, so the upload
        // also deleted what it sent.
        assertTrue(SdkHost.waitFor(() -> service.logLines.size() == 1 && queue.getEventCount() == 0));
        JSONObject line = new JSONObject(service.logLines.get(0));
        assertEquals("queued", line.getString("event"));
        assertEquals(Logger.WARNING, line.getInt("severity"));
    }

    @Test
    public void overAHundredEventsGoUpInAChain() throws Exception {
        // 150 events; the wait below passes only once all 150 lines have arrived and none is left
        // stored.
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
        // Nothing was accepted by the service under the wrong token.
        assertEquals(0, service.logLines.size());
    }
}
