/*
 * Supplies locations from the Google Play fused provider to LoopLocationProvider through the
 * ILoopLocationListener interface. The constructor builds and connects a shared static
 * GoogleApiClient. requestLocationUpdates stores its interval and distance, and if the client is
 * not yet connected it connects and leaves onConnected to repeat the request with the stored
 * values. Each fix is forwarded unchanged to LoopLocationProvider.onLocationChanged, and
 * connection events are reported to LoopSDK as status bundles. Stopping and removing both clear
 * the request flag and unregister this listener while connected.
 */
package ms.loop.loopsdk.providers;

import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.logging.Logger;

public class LoopFusedLocationListener implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        ILoopLocationListener {

    private final static String TAG = LoopFusedLocationListener.class.getSimpleName();
    private static GoogleApiClient googleApiClient;

    /**
     * Provider name written into the status bundles.
     */
    private static final String FUSED_PROVIDER = "fused";
    /**
     * These stay 0 until requestLocationUpdates is called. A connect replays them only while
     * updates are requested, that is, after requestLocationUpdates and before a stop.
     */
    private static long waiting_time_between_updates = 0;
    private static float waiting_distance_between_updates = 0;
    private static boolean updatesRequested = false;

    public LoopFusedLocationListener() {

        // Each instance replaces the static client, and LoopSDK.applicationContext must be set
        // beforehand.
        googleApiClient = new GoogleApiClient.Builder(LoopSDK.applicationContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        googleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        LoopLocationProvider.onLocationChanged(location);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Repeats a request deferred while disconnected, using the stored interval and distance.
        if (updatesRequested)
            requestLocationUpdates(waiting_time_between_updates, waiting_distance_between_updates);

        // The connection hint may be null, so a fresh bundle carries the status instead.
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString(LoopLocationProvider.LOCATION_PROVIDER, FUSED_PROVIDER);
        bundle.putString("status", "enabled");
        LoopSDK.onServiceStatusChanged(TAG, "updated", bundle);
        Logger.log(TAG, Logger.INFO, "onProviderEnabled(%s)", FUSED_PROVIDER);
    }

    @Override
    public void onConnectionSuspended(int i) {
        final Bundle bundle = new Bundle();
        // Unlike the other bundles, this one uses the literal key "provider" and stores the
        // suspension cause as an int status.
        bundle.putString("provider", FUSED_PROVIDER);
        bundle.putInt("status", i);
        LoopSDK.onServiceStatusChanged(TAG, "updated", bundle);
        Logger.log(TAG, Logger.INFO, "onStatusChange(%s, %d)", FUSED_PROVIDER, i);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        // A successful result is ignored, so only a real failure reports the provider as disabled.
        if (connectionResult.isSuccess())
            return;

        final Bundle bundle = new Bundle();
        bundle.putString(LoopLocationProvider.LOCATION_PROVIDER, FUSED_PROVIDER);
        bundle.putString("status", "disabled");
        LoopSDK.onServiceStatusChanged(TAG, "updated", bundle);
        Logger.log(TAG, Logger.INFO, "onProviderDisabled(%s)", FUSED_PROVIDER);
    }

    @Override
    public boolean isGoodLocationFix(Location location) {
        // Every fused fix is accepted as good and converged, and no filtering happens at this
        // level.
        return true;
    }

    @Override
    public boolean isConvergedLocation(Location location) {
        return true;
    }

    @Override
    public Location getLastLocation() {
        // Delegates to the fused API using the shared client.
        return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
    }

    @Override
    public void resetState() {

    }

    @Override
    public void requestLocationUpdates(long time_between_updates, float distance_between_updates) {

        // Stored before the connection check so that onConnected can repeat the request with these
        // values.
        updatesRequested = true;
        waiting_time_between_updates = time_between_updates;
        waiting_distance_between_updates = distance_between_updates;

        // the stored values are used again once the client has connected
        if(!googleApiClient.isConnected()) {
            googleApiClient.connect();
            return;
        }

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Interval in milliseconds and smallest displacement in meters, as LocationRequest defines
        // them, with high-accuracy priority.
        locationRequest.setInterval(time_between_updates);
        locationRequest.setSmallestDisplacement(distance_between_updates);

        try {
            // Fixes are delivered on the main Looper, so onLocationChanged runs on the main
            // thread.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    googleApiClient,
                    locationRequest,
                    this,
                    Looper.getMainLooper());
        } catch (SecurityException se) {
            Logger.log(TAG, Logger.WARNING, se.toString());
        }
    }

    @Override
    public void stopLocationUpdates() {
        // Clearing the flag first means a later onConnected does not resume updates.
        updatesRequested = false;
        try {
            // Removal happens only while connected. Otherwise only the flag is cleared.
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        googleApiClient,
                        this);
            }
            Logger.log(TAG, Logger.INFO, "successfully stopped location updates");
        } catch (SecurityException se) {
            Logger.log(TAG, Logger.WARNING, se.toString());
        }
    }

    @Override
    public void removeLocationUpdates() {
        // Same steps as stopLocationUpdates.
        updatesRequested = false;
        try {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        googleApiClient,
                        this);
            }
            Logger.log(TAG, Logger.INFO, "successfully stopped location updates");
        } catch (SecurityException se) {
            Logger.log(TAG, Logger.WARNING, se.toString());
        }
    }
}
