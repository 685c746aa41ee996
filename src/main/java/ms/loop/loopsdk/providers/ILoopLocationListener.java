/*
 * Declares what a location source offers: requesting and stopping updates by interval and
 * displacement, judging fixes, last location and reset.
 */
package ms.loop.loopsdk.providers;

import android.location.Location;

public interface ILoopLocationListener
{
    //
    // methods
    //
    public void requestLocationUpdates(long interval, float smallestDisplacement);
    public void stopLocationUpdates();
    public void removeLocationUpdates();
    public boolean isGoodLocationFix(Location location);
    public boolean isConvergedLocation(Location location);
    public Location getLastLocation();
    public void resetState();

}   // ILoopLocationListener
