/*
 * Stores an ordered list of Visit records and derives totals from it: the summed visit minutes and
 * a duration-weighted mean position. The mean turns each visit into a unit vector, weights it by
 * its minutes, averages the vectors and converts the result back to latitude and longitude.
 */
package ms.loop.loopsdk.profile;

import android.location.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ms.loop.loopsdk.logging.Logger;

public class Visits implements Serializable {
	
	private final static String TAG = Visits.class.getSimpleName();

	public ArrayList<Visit> visits;
	
	public Visits() {
		visits = new ArrayList<Visit>();
	}

	public void add(Visit v) {
		visits.add(v);
	}
	
	public List<Visit> getVisits() {
		return visits;
	}

	public void clear() {
		visits.clear();
	}
	
	public int size() {
		return visits.size();
	}
	
	/**
	 * Each visit's minutes are truncated before summing, so two 90-second visits total 2, not 3.
	 */
	public long durationInMinutes() {
		long len = 0;
		for(Visit v : visits) {
			len += v.durationInMinutes();
		}
		return len;
	}
	
	
	/*
	 * Duration-weighted average of the visit locations,
	 * computed through 3D Cartesian coordinates on the unit sphere
	 */
	public Location getAverageVisitLocation() {
		long total = 0;
		double X = 0.0;
		double Y = 0.0;
		double Z = 0.0;

		Location location = new Location("computed");
		
		for(Visit visit: visits) {
			long duration = visit.durationInMinutes();

			// Zero-minute visits are skipped so that they add no weight to the mean.
			if(duration == 0) { // If duration is 0 let us not compute the impact of this visit
				continue;
			}
			total += duration;
			double lat = Math.toRadians(visit.latDegrees);
			double lon = Math.toRadians(visit.longDegrees);
			double x = Math.cos(lat) * Math.cos(lon);
			double y = Math.cos(lat) * Math.sin(lon);
			double z = Math.sin(lat);
			X += x*duration;
			Y += y*duration;
			Z += z*duration;
		}

		X = X / total;
		Y = Y / total;
		Z = Z / total;

		double Lon;
		double Hyp;
		double Lat;
		double latDeg;
		double LonDeg;
		
		// A near-zero mean vector means the weighted points cancel out, for example two equal
		// visits at antipodes, so no direction exists; this is only logged.
		if (Math.abs(X) < Math.pow(10, -9) && Math.abs(Y) < Math.pow(10, -9)
				&& Math.abs(Z) < Math.pow(10, -9)) { 
			Logger.event(TAG, Logger.CRITICAL,
					"User has dug a perfectly straight hole through the earth and then slid through it. WOW!", "Success");
		}

		// Example: one visit at latitude 0, longitude 90 gives (0,1,0), so Lon = atan2(1,0) = 90°,
		// Hyp = 1 and Lat = atan2(0,1) = 0°.
		Lon = Math.atan2(Y, X);
		Hyp = Math.sqrt(Math.pow(X, 2) + Math.pow(Y, 2));
		Lat = Math.atan2(Z, Hyp);

		latDeg = Math.toDegrees(Lat);
		LonDeg = Math.toDegrees(Lon);

		location.setLatitude(latDeg);
		location.setLongitude(LonDeg);
		return location;
	}
	
}
