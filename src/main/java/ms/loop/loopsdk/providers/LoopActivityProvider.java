/*
 * Turns activity-recognition results from Google Play services into filtered activity changes for
 * the SDK. The constructor builds and connects a shared GoogleApiClient, and once it is connected,
 * requestActivityUpdates registers a PendingIntent that delivers results about every 10 seconds to
 * the nested ActivityDetectionListener service. That service picks the most probable activity, may
 * replace ON_FOOT by the runner-up, applies per-activity confidence thresholds and passes what
 * remains to onActivityChanged, which suppresses small confidence changes. Accepted changes
 * replace the shared static currentActivity, switch the location provider's mode and go to every
 * registered callback through its holder. All state is static, so a second provider instance
 * replaces the client of the first.
 */
package ms.loop.loopsdk.providers;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.util.LoopCallbackHolder;

public class LoopActivityProvider extends LoopServiceProvider
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private final static String TAG = LoopActivityProvider.class.getSimpleName();

    /**
     * Detection interval in milliseconds passed to requestActivityUpdates, so results arrive
     * roughly every 10 seconds.
     */
    private static final int ACTIVITY_RECOGNITION_INTERVAL = 10000;

    /**
     * Minimum confidence, on the 0..1 scale, that the second-ranked activity needs to replace an
     * ON_FOOT result. These thresholds are not final because fixNexus5Thresholds may overwrite
     * them during construction.
     */
    private static float UNPACK_ON_FOOT_ACTIVITY_THRESHOLD = 0.4f;
    /**
     * At 1.0 an ON_FOOT result passes only at full confidence, 100 from the API. The vehicle and
     * bicycle defaults below work the same way.
     */
    private static float ON_FOOT_ACTIVITY_THRESHOLD = 1.0f;
    private static float RUNNING_ACTIVITY_THRESHOLD = 0.8f;
    private static float WALKING_ACTIVITY_THRESHOLD = 0.85f;
    private static float VEHICLE_ACTIVITY_THRESHOLD = 1.0f;
    private static float BICYCLE_ACTIVITY_THRESHOLD = 1.0f;
    private static float STILL_ACTIVITY_THRESHOLD = 0.75f;
    /**
     * Smallest confidence change that is reported when the activity type stays the same. For
     * example, 0.60 to 0.90 gives 0.30 and is reported, while 0.60 to 0.80 gives 0.20 and is
     * suppressed.
     */
    private static float CONFIDENCE_CHANGE_REPORTING_THRESHOLD = 0.25f;

    private static IActivityProviderCallback activityCallback = null;
    private static GoogleApiClient googleApiClient;
    /**
     * Set when requestActivityUpdates finds the client disconnected, so onConnected repeats the
     * request. It stays set, so every later connect requests updates again.
     */
    private static boolean updates = false;
    /**
     * Any non-zero value turns on the debug output sent through LoopSDK.onDebug.
     */
    private static int debug = 0;

    /**
     * Keyed by a caller-chosen name, so registering an existing key replaces the earlier holder. A
     * concurrent map lets registration proceed while processActivityChanged iterates it from the
     * listener service's worker thread.
     */
    private static final Map<String, LoopCallbackHolder<IActivityProviderCallback>> callbacks =
            new ConcurrentHashMap<String, LoopCallbackHolder<IActivityProviderCallback>>();

    /**
     * Last accepted activity. processActivityChanged replaces it with a new object, while reset()
     * changes it in place.
     */
    public static LoopActivity currentActivity = new LoopActivity();

    public static interface IActivityProviderCallback {
        void onActivityChanged(LoopActivity previous, LoopActivity newActivity);
    }

    public LoopActivityProvider() {

        // Uses LoopSDK.applicationContext, so the SDK must be set up before construction. The
        // static field is overwritten by each new instance.
        googleApiClient = new GoogleApiClient.Builder(LoopSDK.applicationContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(ActivityRecognition.API)
                .build();

        googleApiClient.connect();

        // Runs on every construction but changes thresholds only on the two device model and
        // manufacturer pairs it checks.
        fixNexus5Thresholds();
    }

    /**
     * Removes the update PendingIntent before disconnecting, because the removal call needs the
     * client. Any exception is logged, not thrown.
     */
    public void stop() {
        try {
            removeActivityUpdates();
            if (googleApiClient != null && googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
            Logger.log(TAG, Logger.INFO, "stopped");
        } catch (Exception e) {
            Logger.log(TAG, Logger.ERROR, e.toString());
        }
    }

    public static void registerCallback(String key, @Nullable Looper handler,
                                        IActivityProviderCallback callback) {
        // The Looper is stored with the callback in the holder, and the holder's execute later
        // runs the notification.
        callbacks.put(key, new LoopCallbackHolder<IActivityProviderCallback>(callback, handler));
    }

    public static void registerCallback(String key, IActivityProviderCallback callback) {
        registerCallback(key, null, callback);
    }

    public static void removeCallback(String key) {
        callbacks.remove(key);
    }

    /*
        Util methods
     */

    private static void processActivityChanged(final LoopActivity newActivity) {
        // Captured before currentActivity is replaced, so callbacks receive the previous activity
        // alongside the new one.
        final LoopActivity activityToSend = currentActivity;

        // Every branch stores the new activity. Only moving activities switch the location
        // provider to MODE_MOTION, and only STILL switches it to MODE_WAITING. TILTING and UNKNOWN
        // leave the mode as it is.
        if (newActivity.getActivity() != DetectedActivity.TILTING &&
                newActivity.getActivity() != DetectedActivity.UNKNOWN &&
                newActivity.getActivity() != DetectedActivity.STILL) {
            currentActivity = newActivity;
            LoopLocationProvider.setMode(LoopLocationProvider.MODE_MOTION);

        } else if (newActivity.getActivity() == DetectedActivity.STILL) {
            currentActivity = newActivity;
            LoopLocationProvider.setMode(LoopLocationProvider.MODE_WAITING);
        } else {
            currentActivity = newActivity;
        }

        // Map order, so callbacks run in no fixed order. Each one runs through its holder's
        // execute.
        for (final Map.Entry<String, LoopCallbackHolder<IActivityProviderCallback>> entry : callbacks.entrySet()) {
            // Each callback is wrapped in its own Runnable so that its holder's execute decides
            // where the call runs.
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    entry.getValue().callback.onActivityChanged(activityToSend, newActivity);
                }
            };
            entry.getValue().execute(r);
        }
    }

    /**
     * Decides whether a filtered result counts as a change. A type change is always processed.
     * Current WALKING 0.90 to new WALKING 1.0 passes the full-confidence test, while WALKING 1.0
     * to WALKING 0.90 has a delta of 0.10 and is suppressed.
     */
    public static void onActivityChanged(LoopActivity newActivity) {
        double deltaConfidence = Math.abs(newActivity.getConfidence() - currentActivity.getConfidence());

        // Runs before the filtering, so suppressed updates still appear in the debug output.
        debugActivityUpdate(newActivity);

        if (currentActivity.getActivity() != newActivity.getActivity()) {
            processActivityChanged(newActivity);
        } else if (currentActivity.getConfidence() != 1.0f && newActivity.getConfidence() == 1.0f) {
            // confidence just reached 100, always process
            processActivityChanged(newActivity);
        } else if (deltaConfidence > CONFIDENCE_CHANGE_REPORTING_THRESHOLD) {
            // confidence changed enough to report
            processActivityChanged(newActivity);
        } else {
            if (debug > 0) {
                LoopSDK.onDebug("suppressed onActivityChange because difference too small");
            }
        }
    }

    /**
     * Shows a result after ON_FOOT unpacking but before the thresholds. It prints nothing when
     * debug is 0.
     */
    private static void rawDebug(LoopActivity l) {
        if (debug == 0)
            return;

        LoopSDK.onDebug("raw: " + l.getDebugString());
    }

    /**
     * Overriding values as HACK to work around Nexus 5X/Nexus 6P activity callback.
     */
    private static void fixNexus5Thresholds() {
        // Compares the exact Build model and manufacturer strings, and any other device keeps the
        // defaults. The new values lower ON_FOOT, vehicle and bicycle below 1.0, so results short
        // of full confidence can pass.
        if ((Build.MODEL.equals("Nexus 5X") && Build.MANUFACTURER.equals("LGE"))
                || (Build.MODEL.equals("Nexus 6P") && Build.MANUFACTURER.equals("Huawei"))) {

            UNPACK_ON_FOOT_ACTIVITY_THRESHOLD = 0.80f;
            ON_FOOT_ACTIVITY_THRESHOLD = 0.80f;
            RUNNING_ACTIVITY_THRESHOLD = 0.75f;
            WALKING_ACTIVITY_THRESHOLD = 0.75f;
            VEHICLE_ACTIVITY_THRESHOLD = 0.75f;
            BICYCLE_ACTIVITY_THRESHOLD = 0.75f;
            STILL_ACTIVITY_THRESHOLD = 0.75f;

            Logger.log(TAG, Logger.INFO, "HACK: Nexus 5x ActivityRecognition sensors is returning fixed values for thresholds. Hack in place!");
        }
    }

    public static void setDebug(int i) {
        debug = i;
    }
    
    /**
     * Receives the activity-recognition PendingIntent. IntentService runs onHandleIntent on a
     * worker thread, one intent at a time, and the no-argument constructor lets the system create
     * the service.
     */
    public static class ActivityDetectionListener extends IntentService {
        private static final String TAG = ActivityDetectionListener.class.getSimpleName();

        public ActivityDetectionListener() {
            super("ActivityDetectionListener");
        }

        private boolean isLocationMode(int mode) {
            return LoopLocationProvider.getMode() == mode;
        }

        @Override
        public void onHandleIntent(Intent intent) {

            // Drops results that arrive before the SDK is initialized.
            if (!LoopSDK.isInitialized())
                return;

            if (ActivityRecognitionResult.hasResult(intent)) {
                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                DetectedActivity mostProbableActivity = result.getMostProbableActivity();
                // The API reports confidence as 0 to 100. Dividing by 100 gives the 0..1 scale the
                // thresholds use, so 85 becomes 0.85.
                LoopActivity activity = new LoopActivity(
                        mostProbableActivity.getType(),
                        (float) mostProbableActivity.getConfidence() / 100);

                int activityType = activity.getActivity();
                float confidenceLevel = activity.getConfidence();

                // WALKING and RUNNING have no case of their own, so they are handled only when
                // ON_FOOT is unpacked into them. Only moving and STILL results can reach
                // onActivityChanged.
                switch (activityType) {
                    case DetectedActivity.IN_VEHICLE:
                    case DetectedActivity.ON_BICYCLE:
                    case DetectedActivity.ON_FOOT:
                        // unpack ON_FOOT into the second most probable activity
                        // An ON_FOOT listed alone has no runner-up and stays ON_FOOT.
                        if (activityType == DetectedActivity.ON_FOOT && result.getProbableActivities().size() > 1) {

                            // check for other possible activities
                            DetectedActivity secondActivity = result.getProbableActivities().get(1);
                            // Example: ON_FOOT 0.90 with WALKING second at 0.50 becomes WALKING
                            // 0.50 under the default 0.4 threshold. It then fails the 0.85 walking
                            // threshold and is dropped.
                            float secondActivityConfidence = (float) secondActivity.getConfidence() / 100;

                            Logger.log(TAG, Logger.INFO, "second: " + LoopActivity.getActivityAsString(secondActivity.getType())
                                    + " : " + secondActivityConfidence);

                            if (secondActivityConfidence > UNPACK_ON_FOOT_ACTIVITY_THRESHOLD
                                    && secondActivity.getType() != DetectedActivity.UNKNOWN) {

                                // process this as second
                                activityType = secondActivity.getType();
                                confidenceLevel = secondActivityConfidence;
                                activity.setConfidence(confidenceLevel);
                                activity.setActivity(activityType);
                            }
                        }

                        rawDebug(activity);

                        // An ON_FOOT result that was not unpacked is reported as WALKING, but only
                        // at or above ON_FOOT_ACTIVITY_THRESHOLD, which is 1.0 by default.
                        if (activityType == DetectedActivity.ON_FOOT && confidenceLevel >= ON_FOOT_ACTIVITY_THRESHOLD) {
                            activity.setActivity(DetectedActivity.WALKING);
                            LoopActivityProvider.onActivityChanged(activity);
                        }
                        
                        else if (activityType == DetectedActivity.WALKING && confidenceLevel >= WALKING_ACTIVITY_THRESHOLD) {
                            LoopActivityProvider.onActivityChanged(activity);
                        }
                        
                        else if (activityType == DetectedActivity.RUNNING && confidenceLevel >= RUNNING_ACTIVITY_THRESHOLD) {
                            LoopActivityProvider.onActivityChanged(activity);
                        }
                        
                        else if (activityType == DetectedActivity.IN_VEHICLE && confidenceLevel >= VEHICLE_ACTIVITY_THRESHOLD) {
                            LoopActivityProvider.onActivityChanged(activity);
                        }
                        
                        else if (activityType == DetectedActivity.ON_BICYCLE && confidenceLevel >= BICYCLE_ACTIVITY_THRESHOLD) {
                            LoopActivityProvider.onActivityChanged(activity);
                        }
                        
                        // Dropped here: results below their threshold, and ON_FOOT unpacked into a
                        // type with no branch above, such as STILL.
                        break;

                    case DetectedActivity.STILL:
                        // STILL is reported only while the location mode is neither STILL nor WAITING,
                        // and only when it differs from the current activity according to isEqual.
                        if (confidenceLevel >= STILL_ACTIVITY_THRESHOLD
                                && !isLocationMode(LoopLocationProvider.MODE_STILL)
                                && !isLocationMode(LoopLocationProvider.MODE_WAITING)
                                && !currentActivity.isEqual(activity)) {

                            rawDebug(activity);
                            LoopActivityProvider.onActivityChanged(activity);
                        }
                        break;

                    // TILTING, UNKNOWN and any other type never reach onActivityChanged from this
                    // service.
                    case DetectedActivity.TILTING:
                    case DetectedActivity.UNKNOWN:
                    default:
                        break;
                }
            }
        }
    }

    private static void debugActivityUpdate(LoopActivity newActivity) {
        double deltaConfidence = Math.abs(newActivity.getConfidence() - currentActivity.getConfidence());

        if (debug == 0)
            return;

        // The US locale keeps a dot as the decimal separator. The line shows the current and new
        // type-confidence pairs and their difference, e.g. "c: <type>-0.90,n: <type>-0.80,d:
        // 0.10".
        LoopSDK.onDebug(String.format(Locale.US, "c: %s-%.2f," +
                        "n: %s-%.02f," +
                        "d: %.2f",
                LoopActivity.getActivityAsString(currentActivity.getActivity()),
                currentActivity.getConfidence(),
                LoopActivity.getActivityAsString(newActivity.getActivity()),
                newActivity.getConfidence(),
                deltaConfidence));

        Logger.log(TAG, Logger.DEBUG, newActivity.getDebugString());
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Reports a failed status to the SDK. No reconnect is attempted here.
        LoopSDK.onServiceStatusChanged(TAG, "failed", null);
        Logger.log(TAG, Logger.ERROR, "GoogleApi connection failed: %s", connectionResult.toString());
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (googleApiClient != null && !googleApiClient.isConnected())
            return;

        LoopSDK.onServiceStatusChanged(TAG, "started", null);

        // Repeats a request that requestActivityUpdates deferred while the client was
        // disconnected.
        if (updates) {
            requestActivityUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only reports and logs. Updates are requested again only on a later onConnected with the
        // updates flag set.
        LoopSDK.onServiceStatusChanged(TAG, "suspended", null);
        Logger.log(TAG, Logger.ERROR, "GoogleApi connection suspended: %d", cause);
    }

    public static LoopActivity getCurrentActivity() {
        return currentActivity;
    }

    public static void reset() {
        // Changes the shared object in place, so any caller still holding the object from
        // getCurrentActivity sees the reset.
        currentActivity.reset();
    }

    /*
        Activity Updates
     */
    public static void requestActivityUpdates() {
        if (googleApiClient == null)
            return;

        // The request is deferred while disconnected: the flag makes onConnected call this method
        // again once the connection completes.
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
            updates = true;
            return;
        }

        try {
            Context context = googleApiClient.getContext();
            Intent serviceIntent = new Intent(
                    context,
                    ActivityDetectionListener.class);

            // Request code 1 and the same service target must match removeActivityUpdates, so that
            // both refer to the same PendingIntent. FLAG_UPDATE_CURRENT keeps an existing one.
            PendingIntent pending = PendingIntent.getService(context, 1,
                    serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingResult<Status> pendingResult = ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                    googleApiClient,
                    ACTIVITY_RECOGNITION_INTERVAL,
                    pending);

            // The request completes asynchronously, and its outcome is only logged.
            pendingResult.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    if (!status.isSuccess()) {
                        Logger.log(TAG, Logger.ERROR, status.getStatusMessage());
                    } else {
                        Logger.log(TAG, Logger.INFO, "successfully requested activity updates");
                    }
                }
            });
        } catch (SecurityException se) {
            // A missing activity-recognition permission surfaces as a SecurityException, which is
            // logged as a warning.
            Logger.log(TAG, Logger.WARNING, se.toString());
        }
    }

    private static void removeActivityUpdates() {

        if (googleApiClient == null)
            return;

        try {
            Context context = googleApiClient.getContext();
            Intent serviceIntent = new Intent(
                    context,
                    ActivityDetectionListener.class);

            // Uses the same request code and target as requestActivityUpdates. FLAG_CANCEL_CURRENT
            // cancels any existing matching PendingIntent before creating this one.
            PendingIntent pending = PendingIntent.getService(context, 1,
                    serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            // The result of the removal is not awaited, so the log line that follows reports the
            // call, not its completion.
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
                    googleApiClient,
                    pending);
            Logger.log(TAG, Logger.INFO, "Activity updates stopped");
        } catch (SecurityException se) {
            Logger.log(TAG, Logger.WARNING, se.toString());
        }
    }
}
