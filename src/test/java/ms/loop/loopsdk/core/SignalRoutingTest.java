/*
 * Checks how LoopSDK.processSignal routes a signal. The send mode that a SignalConfig entry gives
 * its name decides whether it is dropped, queued for upload or only dispatched, and it then goes
 * to the registered processors and listeners. Each listener writes "tag name" into the shared seen
 * queue, and the tests read that queue in order, so the order of the strings is the order of
 * delivery. The SDK's registries are static, so tearDown removes every registration and stored
 * signal the tests make before the next test runs.
 */
package ms.loop.loopsdk.core;

import android.os.HandlerThread;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.signal.SignalConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Signals go through LoopSDK.processSignal to the send modes in SignalConfig and to the
 * processors and listeners registered through LoopSDK.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalRoutingTest {

    /**
     * Filter given to the listener and processor registrations; the tests expect signals named
     * under /routing/ to reach them.
     */
    private static final String ROUTING = "/loop/runtime|/routing/*";
    /**
     * Filled by the callbacks and drained by next(); a blocking queue lets a test wait for a
     * delivery instead of assuming it already happened.
     */
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        // These tests never call LoopSDK.initialize, so the static context is set directly to the
        // Robolectric application.
        LoopSDK.applicationContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Without these removals a leftover send mode, listener or processor would receive or
        // reroute the next test's signals; deleteAllSignals clears the stored queue that queued()
        // scans.
        SignalConfig.remove("routing");
        LoopSDK.removeSignalListener("first");
        LoopSDK.removeSignalListener("second");
        LoopServiceManager.removeSignalProcessor("processor", ROUTING);
        LoopSDK.removeSignalProcessor("processor");
        Signal.deleteAllSignals();
    }

    private ISignalListener listener(final String tag) {
        return new ISignalListener() {
            @Override
            public void onSignal(Signal signal) {
                seen.add(tag + " " + signal.name);
            }
        };
    }

    private String next() throws InterruptedException {
        // Waits up to five seconds and returns null on timeout, so a missing delivery fails the
        // assertEquals instead of hanging.
        return seen.poll(5, TimeUnit.SECONDS);
    }

    private boolean queued(Signal signal) {
        // Looks at no more than the first 100 queued signals and matches by entityId rather than
        // by identity.
        for (Signal s : Signal.getNextSignals(100)) {
            if (s.entityId.equals(signal.entityId)) return true;
        }
        return false;
    }

    @Test
    public void sendModesDropQueueOrOnlyDispatch() throws Exception {
        LoopSDK.registerSignalListener("first", ROUTING, listener("first"));
        // -1 and 20 are the send modes under test; a name with no entry, such as /routing/plain,
        // keeps the default.
        SignalConfig.add("routing", "/routing/drop", "*", -1);
        SignalConfig.add("routing", "/routing/queue", "*", 20);

        Signal dropped = new Signal("/routing/drop", "m");
        LoopSDK.processSignal(dropped);
        Signal queuedSignal = new Signal("/routing/queue", "m");
        LoopSDK.processSignal(queuedSignal);
        Signal plain = new Signal("/routing/plain", "m");
        LoopSDK.processSignal(plain);

        // The dropped signal was sent first yet never reaches the listener, so the first delivery
        // is the queued one and the plain one follows; only the signal with mode 20 is then found
        // in the upload queue.
        assertEquals("first /routing/queue", next());
        assertEquals("first /routing/plain", next());
        assertFalse(queued(dropped));
        assertTrue(queued(queuedSignal));
        assertFalse(queued(plain));
    }

    @Test
    public void processorsAndListenersByPathReplaceAndRemove() throws Exception {
        LoopSDK.registerSignalProcessor("processor", ROUTING, new ISignalProcessor() {
            public void initialize() {}
            public void processSignal(Signal signal) { seen.add("processor " + signal.name); }
            public void reset() {}
        });
        LoopSDK.registerSignalListener("first", "/loop/runtime|/other/*", listener("elsewhere"));
        LoopSDK.registerSignalListener("first", listener("first"));
        LoopSDK.registerSignalListener("first", listener("replaced"));

        LoopSDK.processSignal(new Signal("/routing/a", "m"));
        // The processor hears the signal before the listeners; the second registration under
        // "first" replaced the earlier one, so neither "first" nor "elsewhere" appears.
        assertEquals("processor /routing/a", next());
        assertEquals("replaced /routing/a", next());

        LoopSDK.removeSignalListener("first");
        LoopSDK.registerSignalListener("second", listener("second"));
        LoopSDK.processSignal(new Signal("/routing/b", "m"));
        assertEquals("processor /routing/b", next());
        assertEquals("second /routing/b", next());
        // A short wait that must come back empty shows that the removed listener received nothing
        // more.
        assertEquals(null, seen.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void listenerGivenALooperRunsOnIt() throws Exception {
        HandlerThread thread = new HandlerThread("routing");
        thread.start();
        Looper looper = thread.getLooper();
        final BlockingQueue<Thread> threads = new LinkedBlockingQueue<>();
        LoopSDK.registerSignalListener("first", new ISignalListener() {
            @Override
            public void onSignal(Signal signal) {
                threads.add(Thread.currentThread());
            }
        }, looper);

        // Registered with a Looper, the listener runs on that HandlerThread rather than on the
        // caller's thread, which the recorded Thread shows.
        LoopSDK.processSignal(new Signal("/routing/looper", "m"));
        assertEquals(thread, threads.poll(5, TimeUnit.SECONDS));
        thread.quit();
    }
}
