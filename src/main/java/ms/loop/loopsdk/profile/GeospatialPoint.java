package ms.loop.loopsdk.profile;

import android.location.Location;

import java.io.Serializable;
import java.text.DecimalFormat;

import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.util.JSONHelper;
import ms.loop.loopsdk.util.LoopDate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a single geospatial (lat/long) point with a transport type and timestamp
 *
 */
public class GeospatialPoint implements Serializable
{
	private static final String TAG = GeospatialPoint.class.getSimpleName();

	/**
	 * Flag value used when altitudeMeters is unknown.
	 */
	private static final double DEFAULT_ALTITUDE_METERS = -1000.0;
	
	/**
	 * Flag value used when accuracyMeters is unknown.
	 */
	private static final double DEFAULT_ACCURACY_METERS = 0.0;

    /**
     * Type of transportation associated with the geospatial location.
     */
    public String transportMode;
    
    /**
     * Method/source that generated the location.
     */
    public String method;
    
    /**
     * Latitude of location in degrees.
     */
    public double latDegrees;
    
    /**
     * Longitude of location in degrees. 
     */
    public double longDegrees;
    
    /**
     * Altitude of location in meters.
     */
    public double altitudeMeters;
    
    /**
     * Horizontal accuracy of GeoSpatialFix in meters.
     */
    public double accuracyMeters;
    
    /**
     * When the location was created.
     */
    public long timeAt;    

    /**
     * Constructor
     */
    public GeospatialPoint()
    {
    }

    /**
     * Constructor
     * 
     * @param location Android Location.
     */
    public GeospatialPoint(Location location)
    {
        // Transport mode stays null here. Android reports 0.0 for a missing accuracy or altitude,
        // not the -1000 flag used for JSON.
        this.latDegrees = location.getLatitude();
        this.longDegrees = location.getLongitude();
        this.timeAt = location.getTime();
        this.accuracyMeters = location.getAccuracy();
        this.altitudeMeters = location.getAltitude();
        this.method = location.getProvider();
    }

    /**
     * Constructor
     * 
     * @param location Android Location.
     * @param transportMode String describing the transport mode for this point.
     */
    public GeospatialPoint(Location location, String transportMode)
    {
        this.latDegrees = location.getLatitude();
        this.longDegrees = location.getLongitude();
        this.timeAt = location.getTime();
        this.accuracyMeters = location.getAccuracy();
        this.altitudeMeters = location.getAltitude();
        this.method = location.getProvider();
        this.transportMode = transportMode;
    }

    /**
     * Constructor
     * 
     * @param signal Signal to create the point from.
     */
    public GeospatialPoint(Signal signal)
    {
		// Signals use the keys "activityType" and "fixCreatedAt", while JSON points use
		// "transportMode" and "timeAt".
		this.transportMode = signal.safeGetString("activityType");
		this.method = signal.method;		
		this.latDegrees = signal.safeGetDouble("latDegrees");
		this.longDegrees = signal.safeGetDouble("longDegrees");
		this.accuracyMeters = signal.safeGetDouble("accuracyMeters");
		this.altitudeMeters = signal.safeGetDouble("altitudeMeters");
    	this.timeAt = LoopDate.parseLongFrom8601(signal.safeGetString("fixCreatedAt"));
    }

    /**
     * Constructor
     * 
     * @param latDegrees Latitude of location in degrees.
     * @param longDegrees Longitude of location in degrees. 
     * @param accuracyMeters Horizontal accuracy of GeoSpatialFix in meters.
     * @param altitudeMeters Altitude of location in meters.
     * @param timeAt When the location was created.
     * @param transportMode String describing the transport mode for this point.
     * @param method Method/source that generated the location.
     */
    public GeospatialPoint(double latDegrees, double longDegrees, double accuracyMeters, double altitudeMeters, String timeAt, String transportMode, String method)
    {
		this.transportMode = transportMode;
		this.method = method;		
		this.latDegrees = latDegrees;
		this.longDegrees = longDegrees;
		this.accuracyMeters = accuracyMeters;
		this.altitudeMeters = altitudeMeters;
    	this.timeAt = LoopDate.parseLongFrom8601(timeAt);
    }

    /**
     * Constructor
     * 
     * @param latDegrees Latitude of location in degrees.
     * @param longDegrees Longitude of location in degrees. 
     * @param accuracyMeters Horizontal accuracy of GeoSpatialFix in meters.
     * @param altitudeMeters Altitude of location in meters.
     * @param timeAt When the location was created.
     */
    public GeospatialPoint(double latDegrees, double longDegrees, double accuracyMeters, double altitudeMeters, String timeAt)
    {
		// Transport mode and method stay null with this constructor.
		this.latDegrees = latDegrees;
		this.longDegrees = longDegrees;
		this.accuracyMeters = accuracyMeters;
		this.altitudeMeters = altitudeMeters;
    	this.timeAt = LoopDate.parseLongFrom8601(timeAt);
    }

    /**
     * Constructor
     * 
     * @param latDegrees Latitude of location in degrees.
     * @param longDegrees Longitude of location in degrees. 
     * @param accuracyMeters Horizontal accuracy of GeoSpatialFix in meters.
     * @param altitudeMeters Altitude of location in meters.
     * @param timeAt When the location was created.
     */
    public GeospatialPoint(double latDegrees, double longDegrees, double accuracyMeters, double altitudeMeters, long timeAt)
    {
		this.latDegrees = latDegrees;
		this.longDegrees = longDegrees;
		this.accuracyMeters = accuracyMeters;
		this.altitudeMeters = altitudeMeters;
    	this.timeAt = timeAt;
    }

    public GeospatialPoint(JSONObject jsonPoint)
    {
		this.transportMode = JSONHelper.safeGetString(jsonPoint, "transportMode");
		this.method = JSONHelper.safeGetString(jsonPoint, "method");		

		// get lat/long and other vital data
		this.latDegrees = JSONHelper.safeGetDouble(jsonPoint, "latDegrees", Double.MAX_VALUE);
		// A missing latitude or longitude becomes Double.MAX_VALUE, which no real coordinate can
		// equal.
		this.longDegrees = JSONHelper.safeGetDouble(jsonPoint, "longDegrees", Double.MAX_VALUE);
    	this.timeAt = LoopDate.parseLongFrom8601(JSONHelper.safeGetString(jsonPoint, "timeAt"));
    	this.accuracyMeters = JSONHelper.safeGetDouble(jsonPoint, "accuracyMeters", DEFAULT_ACCURACY_METERS);
    	// An absent altitude gets the -1000 flag. An absent accuracy gets 0.0, which a Location
    	// also yields when it has no accuracy.
    	this.altitudeMeters = JSONHelper.safeGetDouble(jsonPoint, "altitudeMeters", DEFAULT_ALTITUDE_METERS);
    }

    /**
     * Converts this geospatial point into a JSONObject for the server. 
     */
    public JSONObject toJSONObject()
    {
    	// Writes the same keys the JSONObject constructor reads. A NaN or infinite coordinate
    	// makes put throw, so the keys after it are skipped and a partly filled object is
    	// returned. Putting a null transport mode or method leaves that key out.
    	JSONObject result = new JSONObject();
    	
    	try
    	{
    		// set the point data
			result.put("longDegrees", this.longDegrees);
			result.put("latDegrees", this.latDegrees);
			result.put("accuracyMeters", this.accuracyMeters);
			result.put("altitudeMeters", this.altitudeMeters);
			result.put("transportMode", this.transportMode);
			result.put("method", this.method);
			result.put("timeAt", LoopDate.dateToString(this.timeAt));
			
		}
    	catch (JSONException ex)
    	{
			Logger.log(TAG, Logger.ERROR, "Unable to serialize() GeospatialPoint to JSONObject: " + ex.toString());
    	}
    	
		// done
		return result;
    }

	/**
	 * Create an Android Location from a Signal.  
	 * 
	 * @param signal Signal to create the Android Location from.
	 * @return The Android Location created from the Signal.
	 */
	public static Location createLocationFromSignal(Signal signal)
	{
		// The signal's method becomes the Location provider. Accuracy is read as a float because
		// setAccuracy takes one.
		Location result = new Location(signal.method);
        result.setLatitude(signal.safeGetDouble("latDegrees"));
        result.setLongitude(signal.safeGetDouble("longDegrees"));
        result.setAccuracy(signal.safeGetFloat("accuracyMeters"));
        result.setAltitude(signal.safeGetDouble("altitudeMeters"));
        result.setTime(LoopDate.parseLongFrom8601(signal.safeGetString("fixCreatedAt")));		
		return result;
	}
	
    /**
     * Gets a debug string describing the given location.
     * 
     * @param location Location to get a debug string on.
     * 
     * @return The debug string describing the given location. 
     */
    public static String getDebugString(Location location)
    {	
        // Uses the default locale, so the decimal separator can vary. Values under 1 drop the
        // leading zero: 0.5 gives ".500", and 47.6062 gives "47.606".
        DecimalFormat degreeFormat =  new DecimalFormat("#.000");
    	String latitude =  degreeFormat.format(location.getLatitude());
    	String longitude = degreeFormat.format(location.getLongitude());
    	
        DecimalFormat metersFormat =  new DecimalFormat("#.0");
    	String accuracy =  metersFormat.format(location.getAccuracy());
    	
    	return String.format("%s : %s : %s/%s", location.getProvider(), accuracy, latitude, longitude);
    }
}
