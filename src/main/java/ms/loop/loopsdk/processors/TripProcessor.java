/*
 * Builds stored Trip records from location-fix signals and keeps one open trip, which each fix
 * extends with a waypoint. initialize loads the saved trips, registers the /trip/update output and
 * the fix subscription, and starts the location provider and motion tracking if needed. When the
 * open trip, or the most recent stored one, is not recent for a fix, it is kept and announced if
 * valid or deleted otherwise, and a new trip starts at that fix.
 */
package ms.loop.loopsdk.processors;

import ms.loop.loopsdk.core.ISignalProcessor;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.core.LoopServiceManager;
import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.profile.Trip;
import ms.loop.loopsdk.profile.Trips;
import ms.loop.loopsdk.providers.LoopLocationProvider;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.signal.SignalConfig;
import ms.loop.loopsdk.util.LoopDate;

public class TripProcessor implements ISignalProcessor {

    private static final String TAG = TripProcessor.class.getSimpleName();
    private static final String PROCESSOR_NAME = "device.processor.trip";

    public static double AVERAGE_DRIVING_SPEED_THRESHOLD_KPH = 215.0;
    /**
     * Converts km/h to m/s: 215 * 1000 / 3600 ≈ 59.72. The value is computed once at class load,
     * so a later change to the KPH field does not update it.
     */
    public static double AVERAGE_DRIVING_SPEED_THRESHOLD_MPS = AVERAGE_DRIVING_SPEED_THRESHOLD_KPH * 1000.0 / 3600.0;
    public static double ONFOOT_TO_DRIVING_LOOKBACK_TIME_MINUTES = 3.5;
    public static double OFFSET_METERS_EXIT = 150.0;
    public static double OFFSET_METERS_MOTION = 500.0;

    private Trip activeTrip = null;
    /**
     * Loaded when the processor is constructed, not in initialize.
     */
    private Trips trips = Trips.createAndLoad(Trips.class, Trip.class);

    @Override
    public void initialize() {
        activeTrip = null;

        SignalConfig.add(PROCESSOR_NAME, "/loop/inference", "/trip/update", "device.processor", 20);

        LoopSDK.registerSignalProcessor(PROCESSOR_NAME, "/loop/runtime|/location/fix|*", this);

        if (LoopLocationProvider.providerStarted == false) {
            LoopServiceManager.startLocationProvider(20);
        }

        LoopLocationProvider.setMotionTracking(true);
        Logger.log(TAG, Logger.INFO, "initialized");
    }

    @Override
    public void processSignal(Signal signal) {
        switch(signal.getSignatureWithoutMethod()) {
            case "/loop/runtime|/location/fix":
                activeTrip = getActiveTrip(signal);

                if (activeTrip != null) {
                    activeTrip.addWaypoint(signal);
                }
            break;
            default:
                Logger.log(TAG, Logger.WARNING, "TripProcessor received unused signal: " + signal.getSignature());
        }
    }

    @Override
    public void reset() {
        if (activeTrip == null) return;

        // The create signal is sent before the validity check, so it goes out even for a trip that
        // is then deleted.
        activeTrip.sendCreateSignal();

        if (activeTrip.isValid()) {
            activeTrip.updateLocale();
        } else {
            activeTrip.delete();
        }

        activeTrip = null;
    }

    private Trip getActiveTrip(Signal signal) {
        Trip trip = activeTrip;

        // After a restart or reset, the latest stored trip is resumed, so a recent fix keeps
        // adding waypoints to it.
        if (trip == null) {
            trip = trips.getMostRecentItem();
        }

        // Recency is the only rollover test here: a valid stale trip is kept and announced, an
        // invalid one is deleted, and a new trip is created below.
        if (trip != null && trip.isRecent(signal) == false){
            if (trip.isValid()) {
                trip.updateLocale();
                trip.sendCreateSignal(); // send signal
            } else {
                trip.delete();
            }

            trip = null;
        }

        if (trip == null) {
            trip = createActiveTrip(signal);
        }

        return trip;
    }

    private Trip createActiveTrip(Signal signal) {
        Trip trip;

        trip = trips.createAndAddItem();
        // Start and end both take the fix's fixCreatedAt, giving a zero-length trip that update
        // persists before its first waypoint is added.
        trip.startedAt = LoopDate.parseDateFrom8601(signal.safeGetString("fixCreatedAt"));
        trip.endedAt = trip.startedAt;
        trip.update();

        return trip;
    }
}
