package ms.loop.loopsdk.profile;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.util.LoopDate;

import org.json.JSONObject;

/**
 * Represents a drive the user has taken.
 *
 */
@DatabaseTable
public class Drive extends Trip
{
	/**
	 * Tag used for logging.
	 */
    private static final String TAG = Drive.class.getSimpleName();

	/**
	 * Number of minutes before creating a new drive when we switch
	 * to a non-driving transport mode.
	 */
	private static final double DRIVE_SEPARATION_MINUTES = 10.0;

	/**
	 * Drive must have at least this many locations to be valid.
	 */
	private static final int MINIMAL_DRIVE_PATH_LENGTH = 3;
	
	/**
	 * Drive must have a length of at least this long to be valid (in minutes).
	 */
	private static final double MINIMAL_DRIVE_DURATION_MINUTES = 3.5;
	
	/**
	 * Drive must have a displacement of at least this (in kilometers) to be valid.
	 */
	private static final double MINIMUM_DRIVE_DISPLACEMENT_KILOMETERS = 0.2;
	
	/**
	 * Number of non-driving waypoints received before the drive is cutoff.
	 */
	private static final int DRIVE_CUTOFF_THRESHOLD = 2;
	
	/**
	 * Maximum number of waypoints recorded before we receive the first 'driving' reading.
	 */
	private static final int MINIMUM_NON_DRIVING_STARTING_POINTS = 2;
	
    /**
     * Number of consecutive non-driving waypoints received.
     */
    @DatabaseField
    private int cutoffThreshold = 0;
    
    /**
     * Whether or not this trip was terminated by a cutoff.
     */
    @DatabaseField
    public boolean completedByCutoff = false;
    
    /**
     * After detecting the first 'driving' motion reading, don't ever delete the
     * drive path again unless the threshold is hit.
     */
    @DatabaseField
    public boolean receivedDrivingMotion = false;

	/**
	 * Debugging information why we created this object 
	 */
	@DatabaseField
    public String newDriveReason;

	/**
	 * Constructor.
	 * 
	 */
    public Drive()
    {
        super();
        this.itemClass = Drive.class;
    }

	/**
	 * Constructor.
	 * 
	 * @param parentItemList Parent ItemList this object belongs to.
	 */
    public Drive(ItemList parentItemList)
    {
        super(parentItemList);
        this.itemClass = Drive.class;
    }

	/**
	 * Constructor.
	 * 
	 * @param parentItemList Parent ItemList this object belongs to.
	 * @param serviceItem JSONObject from the web service that represents
	 *    an object this class can process.
	 */
    public Drive(ItemList parentItemList, JSONObject serviceItem)
    {
        super(parentItemList, serviceItem);
        this.itemClass = Drive.class;
    }

	public static final String CREATE_SIGNAL_NAME = "/trip/drive/update";
	public static final String CREATE_SIGNAL_NAMESPACE = "/loop/inference";
	public static final String CREATE_SIGNAL_METHOD = "device.processor";
	
	/**
	 * Generates the create signal point for this Object. 
	 * 
     * Called when the Trip is complete, or the Profile needs to save
     * creation of the object to the server.
	 */
	@Override
	protected Signal generateCreateSignal()
	{
		// The base signal is built first so its payload is kept; only name, method and namespace
		// are overridden, and the transport mode is pinned to "driving".
		Signal s = super.generateCreateSignal();
        s.initialize(CREATE_SIGNAL_NAME, CREATE_SIGNAL_METHOD);
        s.namespace = CREATE_SIGNAL_NAMESPACE;
        s.put("transportMode", "driving");

        return s;
	}

    /**
     * Called when a 'fix' signal is received for this object.
     * 
     * @param signal The signal to process.
     */
    public void processFixSignal(Signal signal)
    {
        String activityType = signal.safeGetString("activityType");

        // check if the user is still driving
        if (activityType.equals("driving") && isWaypointAccurate(signal))
        {
        	// After the first accurate driving fix, the path is never trimmed again and any
        	// non-driving run must reach the cutoff to end the drive. Driving fixes that fail the
        	// accuracy check match no branch and are dropped without touching the counter.
        	this.receivedDrivingMotion = true;
        	this.cutoffThreshold = 0;
            super.addWaypoint(signal);
        }
        else if (!activityType.equals("driving") && !this.receivedDrivingMotion && isWaypointAccurate(signal))
        {
        	// threw away some inaccurate points, so set the time of the trip to
        	// start from the first accurate points.
        	if (this.path.size() == 0)
        	{
        		// When earlier fixes were discarded, the start time moves to this first accurate
        		// fix.
        		this.startedAt = LoopDate.parseDateFrom8601(signal.safeGetString("fixCreatedAt"));
        	}
        	
        	// not ready yet to determine if the user has stopped driving, so keep waiting
        	this.cutoffThreshold = 0;
            // The fix is added before trimming, so the newest fix always survives the trim.
            super.addWaypoint(signal);
            
            // now remove all but the MINIMUM_NON_DRIVING_STARTING_POINTS
            // count of driving points (working from oldest).
            deleteDrivePath();
        }
        else if (!activityType.equals("driving") && isWaypointAccurate(signal) && this.cutoffThreshold >= DRIVE_CUTOFF_THRESHOLD)
        {
        	// cutoff this drive
        	this.completedByCutoff = true;
            // Reached only when two non-driving fixes have already been counted, so the third one
            // closes the drive. This fix is kept as the final waypoint before the create signal
            // goes out.
            super.addWaypoint(signal);
            this.sendCreateSignal();
        }
        else if (!activityType.equals("driving"))
        {
            // stop collecting this non-driving data
        	this.cutoffThreshold += 1;
            // Inaccurate non-driving fixes also land here and raise the counter, even before any
            // driving motion has been seen. Any accurate driving fix resets it to zero.
            super.addWaypoint(signal);
        }
    }
    
    /**
     * Called to determine if this object is valid and should be saved & transmitted.
     * 
     * @return True if valid, otherwise false.
     */
    @Override
    public boolean isValid()
    {
    	// drive is valid if it has at least the minimum number of traces,
    	// and the minimum length and displacement.

		int drivePoints = 0;
		for (GeospatialPoint point : this.path)
		{
			if (!TextUtils.isEmpty(point.transportMode) &&
					point.transportMode.equals("driving"))
			{
				drivePoints++;
			}
		}
		
        // Only points tagged "driving" count toward the three-point minimum. Duration and distance
        // must strictly exceed their limits, so a drive of exactly 3.5 minutes fails.
        return 
                drivePoints >= MINIMAL_DRIVE_PATH_LENGTH &&
                getDurationMinutes() > MINIMAL_DRIVE_DURATION_MINUTES && 
                getRouteDistanceInKilometers() > MINIMUM_DRIVE_DISPLACEMENT_KILOMETERS;
    }
    
    /**
     * Called when this trip is loaded from the cache, to determine if we should continue to add the waypoint
     * to this Trip (if it's "recent") or terminate the trip to avoid a large gap.
     * 
     * @param signal The signal about to be processed (or null).
     */
    @Override
    public boolean isRecent(Signal signal)
    {
    	if (signal== null)
    		return false;
    	
    	Date sigDate = LoopDate.parseDateFrom8601(signal.safeGetString("fixCreatedAt"));
    	// The gap is measured from the end of the drive to the new fix. A fix 9.9 minutes later
    	// continues the drive, while one 10 minutes later does not.
    	double durationMinutes = LoopDate.getDifferenceMinutes(this.endedAt, sigDate);    	
    	
    	return (durationMinutes < DRIVE_SEPARATION_MINUTES);
    }
    
    /**
     * Gets a debug string describing this object.
     */
    @Override
    public String getDebugString()
    {
    	// The entity id must be at least five characters long, or this call throws.
    	String id = this.entityId.substring(0,5);
    	SimpleDateFormat dateFormat = new SimpleDateFormat("dd HH:mm:ss", Locale.US);
    	String start = dateFormat.format(this.startedAt);
    	String end = dateFormat.format(this.endedAt);
    	Double dur = this.getDurationMinutes();
    	Double dist = this.getRouteDistanceInKilometers();
    	
	   	String str = String.format(Locale.US, "Drive:%s - start: %s, end: %s, dur: %.2f, dist: %.2f, %s",
    			id, start, end, dur, dist, this.startLocale.getFriendlyName());    	
	   	return str;
    }
    
	/**
	 * Deletes the path on this drive leaving just the last two, and updates the start time accordingly
	 */
	private void deleteDrivePath()
	{
		// early out
		if (this.path.size() <= MINIMUM_NON_DRIVING_STARTING_POINTS)
		{
			return;
		}
			
		// Works from the highest index down so lower indices stay valid while removing. With 5
		// points, i runs 2, 1, 0, leaving the last two.
		for (int i = this.path.size() - MINIMUM_NON_DRIVING_STARTING_POINTS - 1; i >= 0; --i)
		{
			this.path.points.remove(i);
		}
		
		// The start time follows the oldest point that is kept.
		this.startedAt = new Date(this.path.points.get(0).timeAt);
	}    
}
