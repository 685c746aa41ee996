package ms.loop.loopsdk;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import loopservice.StandInLoopService;
import ms.loop.loopsdk.api.LoopApiHelper;
import ms.loop.loopsdk.core.ILoopServiceCallback;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.example.ExampleApp;
import ms.loop.loopsdk.profile.ItemDatabaseHelper;
import ms.loop.loopsdk.profile.Drives;
import ms.loop.loopsdk.profile.ItemList;
import ms.loop.loopsdk.profile.Locations;
import ms.loop.loopsdk.profile.LoopTestList;
import ms.loop.loopsdk.profile.PointsOfInterest;
import ms.loop.loopsdk.profile.Profile;
import ms.loop.loopsdk.profile.Trips;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.providers.LoopActivityProvider;
import ms.loop.loopsdk.providers.LoopLocationListener;
import ms.loop.loopsdk.providers.LoopLocationProvider;
import ms.loop.loopsdk.util.LoopError;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: the stand-in service, starting the services the SDK asks
 * for, waiting for callbacks, and clearing the SDK's static state between tests.
 */
public class SdkHost {

    public static final String LOG_TOKEN = "example-log-token";
    private static StandInLoopService service;

    /** The stand-in for the example app, started once; the SDK's endpoints point at it. */
    public static synchronized StandInLoopService service() throws Exception {
        if (service == null) {
            service = new StandInLoopService(ExampleApp.APP_ID, ExampleApp.APP_TOKEN, LOG_TOKEN);
            System.setProperty("loop.api.url", service.url());
            System.setProperty("loop.log.url", service.url());
        }
        return service;
    }

    /**
     * The device's part that Robolectric leaves out: a device has an ANDROID_ID. Tests whose
     * application is created lazily call this before it is created.
     */
    public static void device() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the next service that the SDK asked Android to start, as Android would. */
    public static Service startRequestedService() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotNull("the SDK asked for no service", intent);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildService(type, intent).create().startCommand(0, 0).get();
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * For tests whose application is the example app, which initializes the SDK in onCreate:
     * starts the service the SDK asks for and waits for onInitialized.
     */
    public static ExampleApp initialized() throws Exception {
        ExampleApp app = (ExampleApp) app();
        startRequestedService();
        awaitResult(app, "onInitialized");
        return app;
    }

    /** Waits for the app's next callback that starts with the given text, passing over others. */
    public static String awaitResult(ExampleApp app, String start) throws InterruptedException {
        String result;
        do {
            result = app.results.poll(10, TimeUnit.SECONDS);
            if (result == null) throw new AssertionError("no callback " + start);
        } while (!result.startsWith(start));
        return result;
    }

    /** Waits until the condition holds, at most ten seconds. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    /** A service callback whose outcome a test can wait for. */
    public static class Outcome<T> implements ILoopServiceCallback<T> {
        private final BlockingQueue<Object> outcomes = new LinkedBlockingQueue<>();

        public void onSuccess(T value) { outcomes.add(value == null ? "null" : value); }

        public void onError(LoopError error) { outcomes.add(error); }

        /** The next outcome: the value, or the LoopError. */
        public Object next() throws InterruptedException {
            Object outcome = outcomes.poll(10, TimeUnit.SECONDS);
            assertNotNull("no callback arrived", outcome);
            return outcome;
        }

        /** True when no further outcome arrives within two seconds. */
        public boolean noMore() throws InterruptedException {
            return outcomes.poll(2, TimeUnit.SECONDS) == null;
        }
    }

    /** Clears what the SDK keeps in static fields, so that the next test starts as a new process. */
    public static void reset() throws Exception {
        LoopSDK.unInitialize();
        LoopSDK.disableLogging();
        LoopSDK.resetSignalBatchUploadSize();
        set(LoopSDK.class, "applicationCallback", null);
        set(LoopSDK.class, "analyticsMode", false);
        set(LoopSDK.class, "batching", false);
        LoopSDK.userId = LoopSDK.deviceId = LoopSDK.userToken = LoopSDK.clientId = null;
        LoopSDK.appId = LoopSDK.appToken = null;
        ((Map<?, ?>) get(ItemDatabaseHelper.class, "itemDatabaseHelpers")).clear();
        ((Map<?, ?>) get(LoopApiHelper.class, "syncTokens")).clear();
        ((Collection<?>) get(Profile.class, "allItemLists")).clear();
        forgetLists();
        Profile.reset();
        set(LoopLocationProvider.class, "mode", LoopLocationProvider.MODE_STILL);
        set(LoopLocationProvider.class, "fastLocationPolling", false);
        for (String name : new String[] { "lastLocation", "lastGpsLocation", "mostAccurateLocation" }) {
            set(LoopLocationListener.class, name, null);
        }
        set(LoopLocationListener.class, "startConvergenceAt", 0L);
        LoopActivityProvider.reset();
    }

    /** Runs the signal through LoopSDK.processSignal and waits until the processors had it. */
    public static void process(Signal signal) throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        LoopSDK.registerSignalListener("host.process", s -> {
            if (s == signal) done.countDown();
        });
        LoopSDK.processSignal(signal);
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("not processed: " + signal.getSignature());
    }

    /** A location signal as LoopLocationProvider makes it from a GPS fix. */
    public static Signal locationSignal(String action, double lat, double lon, float accuracy, long time) {
        return LoopLocationProvider.makeLocationSignal(fix(LocationManager.GPS_PROVIDER, lat, lon, accuracy, time), action);
    }

    /** The queued signals of that name. */
    public static java.util.List<Signal> queued(String name) {
        java.util.List<Signal> found = new java.util.ArrayList<>();
        for (Signal signal : Signal.getNextSignals(1000)) {
            if (signal.name.equals(name)) found.add(signal);
        }
        return found;
    }

    /** A fix as a location provider delivers it. */
    public static Location fix(String provider, double lat, double lon, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    /** Drops the item lists that were loaded, as a new process would; what they stored stays. */
    public static void forgetLists() throws Exception {
        ((Map<?, ?>) get(ItemList.class, "instances")).clear();
        for (Class<?> list : new Class<?>[] { Trips.class, Drives.class, Locations.class, PointsOfInterest.class, LoopTestList.class }) {
            set(list, "instance", null);
        }
    }

    /** A static field that the SDK keeps to itself. */
    public static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
