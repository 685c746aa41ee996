/*
 * Checks that LoopSDK.unInitialize undoes a full start: the location provider stops, the
 * registered processor gets exactly one reset call, and both LoopServiceManager registries end up
 * empty. Calling initialize on the same app afterwards must then succeed again.
 */
package ms.loop.loopsdk.core;

import org.junit.Test;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ms.loop.loopsdk.HostedTestCase;
import ms.loop.loopsdk.SdkHost;
import ms.loop.loopsdk.example.ExampleApp;
import ms.loop.loopsdk.providers.LoopLocationProvider;
import ms.loop.loopsdk.signal.Signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** LoopSDK.unInitialize stops the providers, resets the processors and clears the registries. */
public class UnInitializeTest extends HostedTestCase {

    @Test
    public void unInitializeStopsResetsClearsAndInitializeWorksAgain() throws Exception {
        ExampleApp app = SdkHost.initialized();
        LoopSDK.startLocationProvider(20);
        AtomicInteger resets = new AtomicInteger();
        LoopSDK.registerSignalProcessor("counting", new ISignalProcessor() {
            public void initialize() {}
            public void processSignal(Signal signal) {}
            public void reset() { resets.incrementAndGet(); }
        });
        LoopSDK.registerSignalListener("listening", signal -> {});

        LoopSDK.unInitialize();
        assertFalse(LoopSDK.isInitialized());
        assertFalse(LoopLocationProvider.providerStarted);
        assertEquals(1, resets.get());
        // The registries are read by field name through SdkHost.get.
        assertTrue(((Map<?, ?>) SdkHost.get(LoopServiceManager.class, "signalProcessors")).isEmpty());
        assertTrue(((Map<?, ?>) SdkHost.get(LoopServiceManager.class, "signalListeners")).isEmpty());

        LoopSDK.initialize(app, ExampleApp.APP_ID, ExampleApp.APP_TOKEN);
        // Initialize asks for the service and the test starts it; only after that does
        // onInitialized reach the app's results.
        SdkHost.startRequestedService();
        SdkHost.awaitResult(app, "onInitialized");
        assertTrue(LoopSDK.isInitialized());
    }
}
