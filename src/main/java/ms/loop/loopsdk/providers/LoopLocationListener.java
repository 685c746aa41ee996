package ms.loop.loopsdk.providers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.profile.GeospatialPoint;
import ms.loop.loopsdk.util.LoopDate;

/**
 * Receives fixes from the GPS and network providers, forwards each to LoopLocationProvider and
 * decides when a run of fixes has converged. The convergence fields are static, so every instance
 * shares them, including the new listener that LoopLocationProvider.start() creates.
 */
public class LoopLocationListener implements LocationListener, ILoopLocationListener {
    private static final String TAG = LoopLocationListener.class.getSimpleName();

    /**
     * Read once from LoopSDK.applicationContext when the listener is built. getLastLocation()
     * fetches it again if it is null.
     */
    private LocationManager locationManager = (LocationManager) LoopSDK.applicationContext.getSystemService(Context.LOCATION_SERVICE);

    /**
     * Fixes that do not improve accuracy add weight: 1 for GPS, 3 for network. The location counts
     * as converged once the weight reaches 9 and more than 3 minutes have passed since the first
     * compared fix. After a reset to 1, either 8 GPS fixes (1 + 8 = 9) or 3 network fixes (1 + 9 =
     * 10) are needed.
     */
    private static final int CONVERGENCE_THRESHOLD = 9;
    private static final int CONVERGENCE_WEIGHT_GPS = 1;
    private static final int CONVERGENCE_WEIGHT_NETWORK = 3;
    private static final long CONVERGENCE_MINIMUM_ELAPSED_TIME_MILLISECONDS = TimeUnit.MINUTES.toMillis(3);

    private static Location lastLocation = null, lastGpsLocation = null, mostAccurateLocation;
    private static int convergedFixCount;
    private static long startConvergenceAt = 0;

    /**
     * Registers this listener with every provider the device has, GPS and network. Both deliver on
     * the main looper. A SecurityException is only logged and no status is reported.
     */
    public void requestLocationUpdates( long timeBetweenUpdates, float distanceBetweenUpdates) {
        List<String> providers = locationManager.getAllProviders();

        try {
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                // if we have GPS, get high-accuracy updates instead of coarse updates
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, timeBetweenUpdates, distanceBetweenUpdates,
                        this, Looper.getMainLooper());

                Logger.log(TAG, Logger.INFO,
                        "successfully started GPS location updates, at " + timeBetweenUpdates + " seconds and " + distanceBetweenUpdates + " meters");
            }

            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                // always get cellular location updates
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, timeBetweenUpdates, distanceBetweenUpdates,
                        this, Looper.getMainLooper());

                Logger.log(TAG, Logger.INFO,
                        "successfully started Network location updates, at " + timeBetweenUpdates + " seconds and " + distanceBetweenUpdates + " meters");
            }

            /* check to see if we have a very fresh fix, if so, new this up now
             * to avoid delaying the processing of the first updated by the
             * Android location broadcast system
             */
            Location location = getLastLocation();
            // Replays a last known fix younger than LOCATION_FIX_STALE_THRESHOLD seconds (30 s)
            // right away, so processing does not wait for the first provider broadcast.
            if (location != null && (LoopDate.getLocalTime() - location.getTime()) < TimeUnit.SECONDS.toMillis(LoopLocationProvider.LOCATION_FIX_STALE_THRESHOLD)) {
                onLocationChanged(location);
            }

        } catch (SecurityException e) {
            Logger.log(TAG, Logger.WARNING, e.toString());
        }
    }

    public void stopLocationUpdates() {
        try {
            locationManager.removeUpdates(this);
            Logger.log(TAG, Logger.INFO, "successfully stopped location updates");

        } catch (SecurityException e) {
            Logger.log(TAG, Logger.WARNING, e.toString());
        }
    }

    /**
     * Unlike stopLocationUpdates(), a SecurityException here also reports a "failed" service
     * status.
     */
    public void removeLocationUpdates() {
        try {
            locationManager.removeUpdates(this);

        } catch (SecurityException e) {
            Logger.log(TAG, Logger.WARNING, e.toString());
            LoopSDK.onServiceStatusChanged(TAG, "failed", null);
        }
    }

    /**
     * Called when a provider's status changes; reports an 'updated' service status.
     */

    public void onStatusChanged(String provider, int status, Bundle extras) {
        Bundle bundle = new Bundle();
        bundle.putString("provider", provider);
        bundle.putInt("status", status);
        LoopSDK.onServiceStatusChanged(TAG, "updated", bundle);
        Logger.log(TAG, Logger.INFO, "onStatusChange(%s, %d)", provider, status);
    }

    public void onProviderEnabled(String provider) {
        Bundle bundle = new Bundle();
        bundle.putString(LoopLocationProvider.LOCATION_PROVIDER, provider);
        bundle.putString("status", "enabled");
        LoopSDK.onServiceStatusChanged(TAG, "updated", bundle);
        Logger.log(TAG, Logger.INFO, "onProviderEnabled(%s)", provider);
    }

    public void onProviderDisabled(String provider) {
        Bundle bundle = new Bundle();
        bundle.putString(LoopLocationProvider.LOCATION_PROVIDER, provider);
        bundle.putString("status", "disabled");
        LoopSDK.onServiceStatusChanged(TAG, "updated", bundle);
        Logger.log(TAG, Logger.INFO, "onProviderDisabled(%s)", provider);
    }

    /**
     * Passes a new fix to the location provider and remembers the latest GPS fix.
     */
    public void onLocationChanged(Location location) {
        // lastGpsLocation is updated only after forwarding, so checks made while forwarding still
        // see the previous GPS fix.
        LoopLocationProvider.onLocationChanged(location);
        debugLocation(location);
        if (isGPSProvider(location)) {
            lastGpsLocation = location;
        }
    }

    /**
     * The first call after a reset seeds the best and last fixes and returns false. A fix that
     * beats the best by at least 50 m restarts the count at 1. Otherwise the fix adds its provider
     * weight.
     */
    public boolean isConvergedLocation(Location location) {
        if (lastLocation == null || mostAccurateLocation == null) {
            mostAccurateLocation = location;
            lastLocation = location;

            return false;
        }

        // Set here, and cleared by resetState(), so elapsed time is measured from the first fix
        // compared in this run.
        if (startConvergenceAt == 0) {
            startConvergenceAt = location.getTime();
        }

        boolean isLocationMoreAccurate = isLocationMoreAccurate(location);

        // A network fix that beats a GPS best by 50 m or more takes over, and the count restarts.
        if (isGPSProvider(mostAccurateLocation) && isNetworkProvider(location) && isLocationMoreAccurate) {
            mostAccurateLocation = location;
            convergedFixCount = 1;

            lastLocation = location;

            return false;
        }

        // Any GPS fix replaces a network best, whatever its accuracy. lastLocation is not updated
        // on this path.
        if (isNetworkProvider(mostAccurateLocation) && isGPSProvider(location)) {
            mostAccurateLocation = location;
            convergedFixCount = 1;

            return false;
        }

        // if the fix is MORE accurate, reset our converged fix count
        if (isLocationMoreAccurate) {
            lastLocation = location;
            mostAccurateLocation = location;
            convergedFixCount = 1;

            return false;
        }

        // otherwise, accumulate weight
        lastLocation = location;
        // Example: with the count at 1, three less-accurate network fixes bring it to 10. That
        // passes the threshold once 3 minutes have elapsed.
        convergedFixCount += isGPSProvider(location) ? CONVERGENCE_WEIGHT_GPS : CONVERGENCE_WEIGHT_NETWORK;

        if (convergedFixCount >= CONVERGENCE_THRESHOLD
                && location.getTime() - startConvergenceAt > CONVERGENCE_MINIMUM_ELAPSED_TIME_MILLISECONDS) {
            return true;
        }

        return false;
    }

    @Override
    public Location getLastLocation() {
        if (locationManager == null) {
            if (LoopSDK.applicationContext == null) {
                return null;
            }
            locationManager = (LocationManager) LoopSDK.applicationContext.getSystemService(Context.LOCATION_SERVICE);
        }

        // Reached only when the system returned no LocationManager, since the block above ran
        // first.
        if (locationManager == null && lastLocation != null) {
            return lastLocation;
        }


        // android will return us a cached position which may be quite old because early position calls are based on cell
        // tower information and WiFi signals.  here we select the most recent fix, either from gps or network.
        if (locationManager != null) {
            // A provider with no fix keeps 0 and is passed over below.
            long lastNetworkFix = 0, lastGPSFix = 0;
            try {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        lastNetworkFix = location.getTime();
                    }
                }
            } catch (SecurityException e) {
                Logger.log(TAG, Logger.WARNING, e.toString());
            }

            try {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        lastGPSFix = location.getTime();
                    }
                }
            } catch (SecurityException e) {
                Logger.log(TAG, Logger.WARNING, e.toString());
            }

            // more recent than 5 minutes before the last network fix, we will take the gps fix, otherwise network
            if (lastGPSFix > 0 && lastGPSFix > lastNetworkFix - TimeUnit.MINUTES.toMillis(5)) {
                try {
                    return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } catch (SecurityException e) {
                    Logger.log(TAG, Logger.WARNING, e.toString());
                }
            }
            // Fallback order: network, then passive, then the cached lastLocation.
            try {
                if (lastNetworkFix > 0) {
                    return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            } catch (SecurityException e) {
                Logger.log(TAG, Logger.WARNING, e.toString());
            }
            try {
                if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                    return locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }
            } catch (SecurityException e) {
                Logger.log(TAG, Logger.WARNING, e.toString());
            }
            // return the cached location if all else fails
            return lastLocation;
        } else {
            return null;
        }
    }

    /**
     * Clears the best fix, the count and the start of the run. lastLocation stays, so the next
     * isConvergedLocation() call reseeds the best fix.
     */
    public void resetState() {
        mostAccurateLocation = null;
        convergedFixCount = 1;
        startConvergenceAt = 0;
    }

    public void debugLocation(Location location) {
        Logger.log(TAG, Logger.DEBUG, GeospatialPoint.getDebugString(location));
        Logger.log(TAG, Logger.DEBUG, "converged fix: " + convergedFixCount);
    }

    /**
     * Determine if this location is good for placing into the signal table
     */
    public boolean isGoodLocationFix(Location location) {
        if (location == null) {
            return false;
        }

        // if this is a network location and a more recent gps location exists, block the send
        if (isNetworkProvider(location) && lastGpsLocation != null
                && location.getTime() - lastGpsLocation.getTime() < LoopLocationProvider.MOTION_TIME_BETWEEN_UPDATES * 2) {
            Logger.log(TAG, Logger.INFO, "suppressed sendSignal() because network < gps and gps is fresh");
            return false;
        }

        return true;
    }

    /**
     * location must be non-null, because getProvider() is called on it.
     */
    public static boolean isNetworkProvider(Location location) {
        return TextUtils.equals(location.getProvider(), LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isGPSProvider(Location location) {
        return TextUtils.equals(location.getProvider(), LocationManager.GPS_PROVIDER);
    }

    public static boolean isPassiveProvider(Location location) {
        return TextUtils.equals(location.getProvider(), LocationManager.PASSIVE_PROVIDER);
    }

    /**
     * Needs mostAccurateLocation set. Example: best 80 m, new 25 m gives -55, so it counts as more
     * accurate. New 40 m gives -40, so it does not.
     */
    private static boolean isLocationMoreAccurate(Location location) {
        float accuracyDifference = location.getAccuracy() - mostAccurateLocation.getAccuracy();

        // the new location counts as more accurate only if it improves accuracy by at least 50m
        return accuracyDifference <= 0 && (Math.abs(accuracyDifference) >= 50);
    }
}
