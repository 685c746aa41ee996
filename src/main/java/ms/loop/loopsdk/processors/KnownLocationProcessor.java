/*
 * Tracks entry into and exit from known locations and points of interest, and learns new known
 * locations where the device stops. Every fix is checked against both stored collections. A
 * location the fix falls inside, and that was not yet entered, gets a visit, plus an enter signal
 * if it is valid. An entered location that the fix falls outside builds up an outside count until
 * OUTSIDE_COUNT_THRESHOLD is reached, which can complete the visit and send an exit signal. A
 * motion stop checks known locations only, then records a visit at a matching location, at the
 * best-scoring adjacent one after widening its radius, or at a newly created location.
 */
package ms.loop.loopsdk.processors;

import android.location.Location;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import ms.loop.loopsdk.core.ISignalProcessor;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.core.LoopServiceManager;
import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.profile.GeospatialPoint;
import ms.loop.loopsdk.profile.KnownLocation;
import ms.loop.loopsdk.profile.Label;
import ms.loop.loopsdk.profile.Locations;
import ms.loop.loopsdk.profile.PointsOfInterest;
import ms.loop.loopsdk.providers.LoopLocationProvider;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.signal.SignalConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KnownLocationProcessor implements ISignalProcessor {

    private static final String TAG = KnownLocationProcessor.class.getSimpleName();
    private static final String PROCESSOR_NAME = "device.processor.knownLocation";
    /**
     * This is the number of out-of-radius fixes an entered location must collect before its visit
     * is completed: with 2, the first outside fix only raises the count, and the second can
     * trigger the exit.
     */
    private static final int OUTSIDE_COUNT_THRESHOLD = 2;

    /**
     * Both collections load when the processor is constructed. Points of interest hold
     * KnownLocation items too, but only fixes check them; stops never do.
     */
    private Locations locations = Locations.createAndLoad(Locations.class, KnownLocation.class);
    private PointsOfInterest pointsOfInterest = PointsOfInterest.createAndLoad(PointsOfInterest.class, KnownLocation.class);

    @Override
    public void initialize() {
        SignalConfig.add(PROCESSOR_NAME, "/loop/inference", "/location/place/update", "device.processor", 20);
        SignalConfig.add(PROCESSOR_NAME, "/loop/inference", "/location/enter", "device.processor", 20);
        SignalConfig.add(PROCESSOR_NAME, "/loop/inference", "/location/exit", "device.processor", 20);
        SignalConfig.add(PROCESSOR_NAME, "/loop/inference", "/location/dwell", "device.processor", 20);

        if (LoopLocationProvider.providerStarted == false) {
            LoopServiceManager.startLocationProvider(20);
        }

        LoopLocationProvider.setMotionTracking(true);
        // The pattern takes any /location/ signal with any method; only fix and motion/stop are
        // acted on, and the rest are logged as unused.
        LoopSDK.registerSignalProcessor(PROCESSOR_NAME, "/loop/runtime|/location/*|*", this);
        Logger.log(TAG, Logger.INFO, "initialized");
    }

    /**
     * There is no processor state to clear; the entered flags and outside counts live on the
     * KnownLocation objects.
     */
    @Override
    public void reset() {}

    @Override
    public void processSignal(Signal signal) {
        switch(signal.getSignatureWithoutMethod()) {
            case "/loop/runtime|/location/fix": {
                Location currentLocation = GeospatialPoint.createLocationFromSignal(signal);

                processFix(locations.getItems(), currentLocation);
                processFix(pointsOfInterest.getItems(), currentLocation);
            } break;
            case "/loop/runtime|/location/motion/stop": {
                Location currentLocation = GeospatialPoint.createLocationFromSignal(signal);

                // A stop first runs the ordinary fix checks on known locations, which can emit
                // enter or exit signals, before the stop-specific visit handling.
                processFix(locations.getItems(), currentLocation);
                processStop(currentLocation);
            } break;
            default:
                Logger.log(TAG, Logger.WARNING, "KnownLocationProcessor received unused signal: " + signal.getSignature());
        }
    }

    private void processStop(Location location) {
        // Any location that byLocation returns gets a visit, and a single match skips the adjacent
        // and new-location steps.
        Collection<KnownLocation> knownLocations = locations.byLocation(location);
        boolean existingKnownLocationEntered = false;

        // create visits to exisiting locations
        for(KnownLocation kl : knownLocations) {
            kl.createVisit(location);
            existingKnownLocationEntered = true;
        }

        // if not in existing location, see if user is adjacent to any existing locations
        if (existingKnownLocationEntered == false) {
            boolean adjacentKnownLocationEntered = false;
            // Only the first location, in score order, whose next-increment radius holds the stop
            // is used. Its radius grows, and an enter signal is sent for it, without the isValid
            // check used on fixes.
            List<KnownLocation> sortedLocations = locations.sortedByScore();

            for (KnownLocation kl : sortedLocations) {
                double adjacentInnerRadius = kl.getComputedRadiusNextIncrement();

                if (kl.isLocationInsideRadius(location, adjacentInnerRadius)) {
                    kl.createVisit(location);
                    kl.increaseRadiusToNextIncrement();
                    adjacentKnownLocationEntered = true;
                    sendKnownLocationEnterSignal(kl, location);
                    break;
                }
            }

            // only create new location if not entered to existing or adjacent locations
            if (adjacentKnownLocationEntered == false) {
                // A stop near no known location becomes a new KnownLocation with its first visit;
                // no enter signal is sent for it here.
                KnownLocation kl = locations.createItem(location);
                kl.createVisit(location);
            }
        }
    }

    private void processKnownLocationEnter(KnownLocation location, Location currentLocation) {

    }

    private void processKnownLocationExit(KnownLocation location, Location currentLocation) {
        location.outsideCount++;

        if (location.outsideCount >= OUTSIDE_COUNT_THRESHOLD) {
            // At the threshold, the exit signal and the provider notice go out only when
            // completeVisit returns true.
            if (location.completeVisit(currentLocation) == true) {
                Signal signal = generateKnownLocationChangedSignal("exit", location, currentLocation);
                LoopSDK.processSignal(signal);
                LoopLocationProvider.onKnownLocationExited(location);
                Logger.log(TAG, Logger.INFO, "user exited known location");
            }
        } else {
            // Below the threshold, the raised outside count is persisted through update.
            location.update();

            double probabilityOutside = location.getProbabilityLocationOutsideRadius(currentLocation);

            // This is debug output only; 0.001 filters out near-zero probabilities, and
            // substring(0, 5) requires an entityId of at least five characters.
            if (probabilityOutside > 0.001f) {
                LoopSDK.onDebug(String.format(Locale.US, "%s:outside: %.03f - count: %d", location.entityId.substring(0, 5), probabilityOutside, location.outsideCount));
            }
        }
    }

    public void processFix(List<KnownLocation> knownLocations, Location currentLocation) {
        for(KnownLocation kl : knownLocations) {
            processFix(kl, currentLocation);
        }
    }

    public void processFix(KnownLocation kl, Location currentLocation) {
        // The entered flag picks the direction: an entered location is tested for exit, any other
        // for entry.
        if (kl.entered == true) {
            if (kl.isLocationOutsideRadius(currentLocation) == true) {
                processKnownLocationExit(kl, currentLocation);
            }

            double probabilityOutside = kl.getProbabilityLocationOutsideRadius(currentLocation);

            if (probabilityOutside > 0.001f) {
                LoopSDK.onDebug(String.format(Locale.US, "%s:outside: %.03f - count: %d", kl.entityId.substring(0,5), probabilityOutside, kl.outsideCount));
            }
        } else {
            if (kl.isLocationInsideRadius(currentLocation) == true) {
                kl.createVisit(currentLocation);
                // A visit is recorded even for an invalid location, but the enter signal goes out
                // only once isValid holds.
                if (kl.isValid()) {
                    sendKnownLocationEnterSignal(kl, currentLocation);
                }
            }

            double probabilityInside = kl.getProbabilityLocationInsideRadius(currentLocation);

            if (probabilityInside > 0.001f) {
                LoopSDK.onDebug(String.format(Locale.US, "%s:inside: %.03f", kl.entityId.substring(0,5), probabilityInside));
            }
        }
    }

    public void sendKnownLocationEnterSignal(KnownLocation location, Location currentLocation) {
        Signal signal = generateKnownLocationChangedSignal("enter", location, currentLocation);
        LoopSDK.processSignal(signal);
        // The enter signal is processed first, then the location provider is told which location
        // was entered.
        LoopLocationProvider.onKnownLocationEntered(location);
        Logger.log(TAG, Logger.INFO, "user entered known location");
    }

    private Signal generateKnownLocationChangedSignal(String action, KnownLocation location, Location currentLocation) {
        Signal signal = new Signal();
        // The namespace is then overwritten to /loop/inference, the namespace used by the
        // SignalConfig entries registered in initialize.
        signal.initialize("/location", action, "device.processor");
        signal.namespace = "/loop/inference";
        signal.addLocation(currentLocation);
        signal.put("knownLocationEntityId", location.entityId);

        JSONArray labelsArray = new JSONArray();

        // Each label becomes an object with name and score; a label whose put fails is left out,
        // and the others are kept.
        for(Label label : location.labels.getLabels()) {
            JSONObject o = new JSONObject();

            try {
                o.put("name", label.name);
                o.put("score", label.score);
                labelsArray.put(o);
            } catch (JSONException ex) {
                Logger.log(TAG, Logger.ERROR, ex.toString());
            }
        }

        signal.put("labels", labelsArray);

        return signal;
    }
}
