/*
 * Runs a three-mode state machine (waiting, still, motion) over the location fixes and provider
 * events of one listener created in start(). Fixes enter through onLocationChanged(): in waiting
 * mode they are fed to the listener's convergence test until the position settles and the mode
 * becomes still, and in motion mode each one is sent as a signal. setMode() tells the callbacks,
 * saves the new mode in State and starts or stops location and activity updates to match. All
 * fields are static and shared across the process, and every method that touches locationListener
 * relies on start() having set it.
 */
package ms.loop.loopsdk.providers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.profile.KnownLocation;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.signal.SignalConfig;
import ms.loop.loopsdk.util.LoopCallbackHolder;
import ms.loop.loopsdk.util.LoopDate;
import ms.loop.loopsdk.util.State;

public class LoopLocationProvider extends LoopServiceProvider {
    private static final String TAG = LoopLocationProvider.class.getSimpleName();
    private static final String STATE_CURRENT_STATE = "current-state";

    /**
     * How old, in seconds, a last known location may be and still be considered "fresh."
     */
    static final long LOCATION_FIX_STALE_THRESHOLD = 30L;
    /**
     * Compared with Location.getSpeed(), which is in meters per second, so this is 55 m/s, about
     * 198 km/h.
     */
    private static final double MAXIMUM_DRIVING_SPEED = 55.0;

    /**
     * accuracy threshold in meters
     */
    public static final double LOCATION_ACCURACY_THRESHOLD = 50.0;

    /**
     * Waiting mode asks for a fix every 5 seconds with no minimum distance, so that enough fixes
     * arrive to test for convergence.
     */
    private static final long WAITING_TIME_BETWEEN_UPDATES = 5000;
    private static final float WAITING_DISTANCE_BETWEEN_UPDATES = 0;
    /**
     * Public because the listener uses it: a network fix less than twice this (4 minutes) after
     * the last GPS fix is not sent as a "fix" signal.
     */
    public static final long MOTION_TIME_BETWEEN_UPDATES = TimeUnit.MINUTES.toMillis(2);
    private static final long FAST_LOCATION_POLLING_INTERVAL = TimeUnit.MINUTES.toMillis(1);
    private static final float MOTION_DISTANCE_BETWEEN_UPDATES = 20;

    /**
     * Keyed by caller id; registering an id that is already present replaces its holder.
     */
    private static final Map<String, LoopCallbackHolder<ILocationProviderCallback>> callbacks = new HashMap<>();

    private static ILoopLocationListener locationListener;

    /**
     * These values are saved under STATE_CURRENT_STATE, and MODE_UNKNOWN is what start() reads
     * when nothing has been saved.
     */
    public static final int MODE_WAITING = 0;
    public static final int MODE_STILL = 1;
    public static final int MODE_MOTION = 2;
    public static final int MODE_UNKNOWN = -1;

    /*******************************************
     * Location providers
     *******************************************/
    private static LocationManager locationManager = null;
    private static LoopActivityProvider activityProvider = null;

    private static int debug = 0;

    private static boolean goodLocation = false;

    private static boolean motionTracking = true;
    private static boolean fastLocationPolling = false;

    /**
     * Starts as still, so the first initializeMode() really changes the mode and is not skipped by
     * the equality check in setMode().
     */
    private static int mode = MODE_STILL;
    /**
     * Kept and passed to SignalConfig.add() for each signal path registered in start().
     */
    private static int sendMode = -1;
    public static boolean providerStarted = false;

    public static String LOCATION_PROVIDER = "provider";

    public static void start(int sendMode) {
        // A second start() leaves the existing listener, mode and signal configuration alone.
        if (providerStarted) {
            Logger.log(TAG, Logger.WARNING, TAG + " already started");
            return;
        }

        locationListener = new LoopLocationListener();

        LoopLocationProvider.sendMode = sendMode;

        locationManager = (LocationManager) LoopSDK.applicationContext.getSystemService(Context.LOCATION_SERVICE);
        activityProvider = new LoopActivityProvider();
        providerStarted = true;

        LoopSDK.onServiceStatusChanged(TAG, "started", null);
        // Any saved mode other than still, including MODE_UNKNOWN, goes back through waiting so
        // that the position converges again before still is reported.
        int currentState = State.getInt(STATE_CURRENT_STATE, MODE_UNKNOWN);
        if (currentState != MODE_STILL) {
            initializeMode();

        } else {
            // just start activity updates
            LoopActivityProvider.requestActivityUpdates();
            // Resuming in still only watches activity; location updates stay off until setMode()
            // moves out of still.
            LoopActivityProvider.reset();
            stopLocationUpdates();
        }

        // add to the signal configuration
        SignalConfig.add(TAG, "/location/fix", "*", sendMode);
        SignalConfig.add(TAG, "/location/motion/start", "*", sendMode);
        SignalConfig.add(TAG, "/location/motion/stop", "*", sendMode);
        SignalConfig.add(TAG, "/location/motion/waiting", "*", sendMode);

        Logger.log(TAG, Logger.INFO, "started");
    }

    public static void stop() {
        if (providerStarted) {
            providerStarted = false;

            // The listener object is kept after stop; only its location updates are removed.
            locationListener.removeLocationUpdates();

            if (activityProvider != null) {
                activityProvider.stop();
            }

            LoopSDK.onServiceStatusChanged(TAG, "stopped", null);

            SignalConfig.remove(TAG);

            Logger.log(TAG, Logger.INFO, "stopped");
        }
    }
    
    /*******************************************
     * Event callbacks
     *******************************************/

    public interface ILocationProviderCallback {
        public void onLocationChanged(Location location);
        public void onModeChanged(int fromMode, int toMode, Location location);

        public void onKnownLocationEntered(KnownLocation location);
        public void onKnownLocationExited(KnownLocation location);
    }

    public static void registerCallback(String key, @Nullable Looper callbackLooper, final ILocationProviderCallback callback) {
        callbacks.put(key, new LoopCallbackHolder<>(callback, callbackLooper));
    }

    public static void registerCallback(String id, final ILocationProviderCallback callback) {
        registerCallback(id, null, callback);
    }

    public static void removeCallback(String id) {
        callbacks.remove(id);
    }

    /**
     * Each callback's work is wrapped in a Runnable and handed to its holder, along with the
     * looper given at registration.
     */
    public static void onKnownLocationEntered(final KnownLocation location) {
        for (final Map.Entry<String, LoopCallbackHolder<ILocationProviderCallback>> entry : callbacks.entrySet()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    entry.getValue().callback.onKnownLocationEntered(location);
                }
            };

            entry.getValue().execute(runnable);
        }
    }

    public static void onKnownLocationExited(final KnownLocation location) {
        for (final Map.Entry<String, LoopCallbackHolder<ILocationProviderCallback>> entry : callbacks.entrySet()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    entry.getValue().callback.onKnownLocationExited(location);
                }
            };

            entry.getValue().execute(runnable);
        }
    }

    public static void onModeChanged(final int fromMode, final int toMode, final Location location) {
        for (final Map.Entry<String, LoopCallbackHolder<ILocationProviderCallback>> entry : callbacks.entrySet()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    entry.getValue().callback.onModeChanged(fromMode, toMode, location);
                }
            };

            entry.getValue().execute(runnable);
        }
    }

    /**
     * Called by the listener for each fix, including a fresh cached fix delivered at once when
     * updates are requested.
     */
    public static void onLocationChanged(Location location) {
        switch (mode) {
            case MODE_WAITING:
                // The listener weighs fixes (GPS 1, network 3) and reports convergence once the
                // weight reaches 9 and more than 3 minutes have passed since the first compared
                // fix.
                if (locationListener.isConvergedLocation(location)) {
                    setMode(MODE_STILL, location);
                }
                break;
            case MODE_STILL:
                // No signal is sent here, but the fix still reaches callbacks through
                // sendLocationUpdate() below.
                Logger.log(TAG, Logger.ERROR, "Location fixes being generated while in STILL mode");
                break;
            case MODE_MOTION:
                // without motion tracking, shut down location updates
                if (!isMotionTracking()) {
                    // Motion mode with tracking off keeps only activity updates running.
                    stopLocationUpdates();
                    break;
                }

                // send all good location updates in motion mode as they're the most interesting
                sendLocation(location, "fix");

                // drop back to regular motion polling once fast polling is no longer needed
                int currentActivity = LoopActivityProvider.getCurrentActivity().getActivity();

                // Fast polling stays on while the current activity is WALKING. Otherwise the
                // interval drops back to the 2-minute motion rate.
                if (fastLocationPolling && currentActivity != LoopActivity.WALKING) {
                    // Calling this while in motion keeps the 2-minute interval, because the
                    // still-mode override in requestLocationUpdates() does not apply.
                    requestLocationUpdates(MOTION_TIME_BETWEEN_UPDATES, MOTION_DISTANCE_BETWEEN_UPDATES);
                    fastLocationPolling = false;
                }

                break;

            // Reached only when mode holds a value outside the three modes; the machine restarts
            // in waiting.
            default:
                initializeMode();
                break;
        }

        // Every fix reaches the callbacks whatever the mode, so in motion mode a fix that passes
        // isGoodLocationFix() arrives twice, once from sendLocation() and once here.
        sendLocationUpdate(location);
    }

    public static void sendLocationUpdate(final Location location) {
        for (final Map.Entry<String, LoopCallbackHolder<ILocationProviderCallback>> entry : callbacks.entrySet()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    entry.getValue().callback.onLocationChanged(location);
                }
            };

            entry.getValue().execute(runnable);
        }
    }

    /**
     * if we have a decent location fix
     */

    public static boolean hasGoodLocation() {
        return goodLocation;
    }

    public static String getModeAsString(int mode) {
        switch (mode) {
            case MODE_WAITING:
                return "waiting";
            case MODE_STILL:
                return "still";
            case MODE_MOTION:
                return "motion";
            default:
                return "unknown";
        }
    }

    public static boolean isMotionTracking() {
        return motionTracking;
    }

    public static void setMotionTracking(boolean tracking) {
        motionTracking = tracking;
    }

    public static String getModeAsString() {
        return getModeAsString(mode);
    }

    public static int getMode() {
        return mode;
    }

    public static void setMode(int mode) {
        // Uses the listener's best cached fix, which may be null; sendLocation() then tries again
        // and gives up if none exists.
        setMode(mode, locationListener.getLastLocation());
    }

    public static void setMode(int mode, Location location) {
        // Setting the current mode again does nothing, so no callbacks, signals or update changes
        // happen.
        if (LoopLocationProvider.mode == mode) return;

        // when transitioning from still into motion, send a motion start signal
        if (mode == MODE_MOTION && LoopLocationProvider.mode == MODE_STILL) {
            sendLocation(location, "motion/start");
        }

        // Callbacks get the old and the new mode before the field and the saved state change.
        onModeChanged(LoopLocationProvider.mode, mode, location);
        LoopLocationProvider.mode = mode;

        State.set(STATE_CURRENT_STATE, mode);

        switch (mode) {
            case MODE_WAITING:
                // Convergence always starts over when waiting begins, so fixes from an earlier
                // waiting run do not count.
                resetState();
                requestLocationUpdates(WAITING_TIME_BETWEEN_UPDATES, WAITING_DISTANCE_BETWEEN_UPDATES);
                LoopActivityProvider.requestActivityUpdates();
                break;
            case MODE_STILL:
                LoopActivityProvider.requestActivityUpdates();
                stopLocationUpdates();

                // The fix that ended waiting is sent as "fix", which can be blocked by
                // isGoodLocationFix(), and then as "motion/stop", which is not filtered.
                sendLocation(location, "fix");
                sendLocation(location, "motion/stop");
                break;
            case MODE_MOTION:
                if (isMotionTracking()) {
                    // Motion begins at the 1-minute rate; onLocationChanged() lowers it to 2
                    // minutes once fast polling is on and the activity is not walking.
                    requestLocationUpdates(FAST_LOCATION_POLLING_INTERVAL, MOTION_DISTANCE_BETWEEN_UPDATES);
                } else {
                    stopLocationUpdates();
                }
                LoopActivityProvider.requestActivityUpdates();
                break;
           default:
                Logger.log(TAG, Logger.WARNING, "LoopLocationProvider.setMode() called with invalid mode: " + mode);
                break;
        }
    }

    public static void sendLocation(Location location, String action) {
        // A null location falls back to the listener's cached fix; with none at all, nothing is
        // sent and no callback runs.
        if (location == null) location = getLastLocation();
        if (location == null) return;
        // Only "fix" actions are filtered; a "fix" network fix arriving soon after a GPS fix is
        // dropped without reaching callbacks.
        if (action.equals("fix") && !locationListener.isGoodLocationFix(location)) return;

        // notify registered callbacks of the location
        sendLocationUpdate(location);

        Signal signal = makeLocationSignal(location, action);
        LoopSDK.processSignal(signal);
    }

    public static Location getLastLocation() {
        return locationListener.getLastLocation();
    }

    public static Signal makeLocationSignal(Location location, String action) {
        Signal signal = new Signal();

        // The source is built from the provider name, for example "device.gps" or
        // "device.network".
        signal.initialize("/location", action, "device." + location.getProvider());
        signal.put("latDegrees", location.getLatitude());
        signal.put("longDegrees", location.getLongitude());
        signal.put("accuracyMeters", location.getAccuracy());
        signal.put("altitudeMeters", location.getAltitude());
        signal.put("provider", location.getProvider());
        signal.put("fixCreatedAt", LoopDate.getDateStringFromTime(location.getTime()));
        signal.put("speedMetersPerSecond", location.getSpeed());
        signal.put("bearingDegrees", location.getBearing());

        int activity = LoopActivityProvider.getCurrentActivity().getActivity();
        double confidence = LoopActivityProvider.getCurrentActivity().getConfidence();

        signal.put("activityTypeConfidence", confidence);

        // Above MAXIMUM_DRIVING_SPEED while DRIVING, the activity is reported as FLYING.
        if (location.getSpeed() > MAXIMUM_DRIVING_SPEED && activity == LoopActivity.DRIVING) {
            signal.put("activityType", LoopActivity.getActivityAsString(LoopActivity.FLYING));
        } else {
            signal.put("activityType", LoopActivity.getActivityAsString(activity));
        }

        return signal;
    }

    /**
     * Only when mode is still at the time of the call is the interval forced to 1 minute and
     * fastLocationPolling set, whatever time was passed; for example (2 min, 20 m) becomes (1 min,
     * 20 m).
     */
    public static void requestLocationUpdates(long timeBetweenUpdates, float distanceBetweenUpdates) {
        // Android's location changed messages are very delayed, so in still mode we ask for
        // 1 minute updates here for fast location polling as a trip begins
        if (mode == MODE_STILL) {
            fastLocationPolling = true;
            timeBetweenUpdates = FAST_LOCATION_POLLING_INTERVAL;
        }

        locationListener.requestLocationUpdates(timeBetweenUpdates, distanceBetweenUpdates);
    }

    public static void stopLocationUpdates() {
        locationListener.stopLocationUpdates();
    }

    private static void initializeMode() {
        // When the mode actually changes, setMode(MODE_WAITING) resets again; when it is already
        // waiting, setMode returns early and this reset is the only one.
        resetState();
        setMode(MODE_WAITING);
    }

    private static void resetState() {
        // The listener keeps its last compared fix, so the next convergence check seeds the best
        // fix from the incoming fix.
        locationListener.resetState();
    }
}
