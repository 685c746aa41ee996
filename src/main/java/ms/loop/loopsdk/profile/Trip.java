package ms.loop.loopsdk.profile;

import android.location.Location;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ms.loop.loopsdk.core.ILoopServiceCallback;
import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.util.JSONHelper;
import ms.loop.loopsdk.util.LoopDate;
import ms.loop.loopsdk.util.LoopError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A persisted trip built up from accepted waypoints. It counts as valid only with at least 3
 * points, a duration over 3.5 minutes and a route distance over 0.2 km.
 */
@DatabaseTable
public class Trip extends Item {

	// Public fields
	@DatabaseField public String transportMode = "unknown";
	@DatabaseField public String startLocation;
	@DatabaseField public String endLocation;
	@DatabaseField(dataType = DataType.SERIALIZABLE) public LoopLocale startLocale = new LoopLocale();
	@DatabaseField(dataType = DataType.SERIALIZABLE) public LoopLocale endLocale = new LoopLocale();
	@DatabaseField public java.util.Date startedAt = new Date();
	/**
	 * This shares the startedAt instance, so a new trip has zero duration until a waypoint sets
	 * endedAt.
	 */
	@DatabaseField public java.util.Date endedAt = startedAt;
	@DatabaseField public double distanceTraveledInKilometers = 0;
	@DatabaseField(dataType = DataType.SERIALIZABLE) public Path path = new Path();


	// Public contants
	public static final String CREATE_SIGNAL_NAME = "/trip/update";
	public static final String CREATE_SIGNAL_NAMESPACE = "/loop/inference";
	public static final String CREATE_SIGNAL_METHOD = "device.processor";

	// Logging
	private static final String TAG = Trip.class.getSimpleName();

	// Private constants
	private static final double TRIP_SEPARATION_MINUTES = 15;			// Number of minutes between trip waypoints before we treat them as separate trips
	private static final int MINIMAL_TRIP_PATH_LENGTH = 3;				// 3 waypoints minimal for a route
	private static final double MINIMAL_TRIP_DURATION_MINUTES = 3.5;	// In minutes
	private static final double MINIMUM_TRIP_DISPLACEMENT_KILOMETERS = 0.2;	// In kilometers
	/**
	 * The route distance sum skips points at or above this radius, while isWaypointAccurate
	 * accepts points up to and including it.
	 */
	private static final double DISPLACEMENT_ACCURACY_METERS_CUTOFF = 200;	// Accuracy cut-off to be used for route distance computation, distance traveled
	private static final double KILOMETERS_PER_METER = 0.001;
	private static final double MILES_PER_KM = 0.62137119;

	/**
	 * Default constructor
	 */
	public Trip() {
		// Set itemClass
		itemClass = Trip.class;
	}

	/**
	 * Constructor
	 */
	public Trip(ItemList parentItemList) {
		super(parentItemList);

		// Set itemClass
		itemClass = Trip.class;
	}

	/**
	 * Constructor for Trip from JSON data
	 * JSON data may contain startedAt, endedAt, transportMode, distanceTraveledInKilometers, startLocation, endLocation, startLocale, endLocale, path
	 */
	public Trip(ItemList parentItemList, JSONObject trip) {

		// Initialize parent
		super(parentItemList, trip);

		// Parse data
		try {
			// A missing startedAt or endedAt key sets the field to null, replacing the field
			// default.
			this.startedAt = (trip.has("startedAt") && trip.get("startedAt") != null) ? LoopDate.parseDateFrom8601(trip.getString("startedAt")) : null;
			this.endedAt = (trip.has("endedAt") && trip.get("endedAt") != null) ? LoopDate.parseDateFrom8601(trip.getString("endedAt")) : null;
			// If a JSONException is thrown, parsing stops at that field. Fields already read keep
			// their parsed values, later ones keep their defaults, and itemClass is still set
			// afterwards.
			this.transportMode = JSONHelper.safeGetString(trip, "transportMode");
			this.distanceTraveledInKilometers = JSONHelper.safeGetDouble(trip, "distanceTraveledInKilometers");
			this.startLocation = JSONHelper.safeGetString(trip, "startLocation");
			this.endLocation = JSONHelper.safeGetString(trip, "endLocation");

			// Parse start and end locales
			if(trip.has("startLocale")) {
				// A startLocale that is not an object throws here, so endLocale and path are then
				// left at their defaults.
				JSONObject startLocaleJSON = trip.getJSONObject("startLocale");
				this.startLocale = new LoopLocale(startLocaleJSON);
			}
			if(trip.has("endLocale")) {
				JSONObject endLocaleJSON = trip.getJSONObject("endLocale");
				this.endLocale = new LoopLocale(endLocaleJSON);
			}

			// Parse path (array of points)
			if(trip.has("path") && !trip.isNull("path") && trip.get("path") instanceof JSONArray) {
				JSONArray jsonPath = trip.getJSONArray("path");
				for(int i = 0; i < jsonPath.length(); i++) {
					// A non-object element throws and stops the loop, but points added before it
					// stay in the path.
					JSONObject point = jsonPath.getJSONObject(i);
					this.path.points.add(new GeospatialPoint(point));
				}
			}
		} catch (JSONException ex) {
			Logger.log(TAG, Logger.INFO, "unable to initialize Trip from JSONObject: " + ex.toString());
		}

		// Set itemClass
		itemClass = Trip.class;
	}

	/*
	 *  --------------------------------
	 * Operations
	 *  --------------------------------
	 */

	/**
	 * Returns duration of trip in minutes
	 * @return
	 */
	public double getDurationMinutes() {
		return LoopDate.getDifferenceMinutes(startedAt, endedAt);
	}

	/**
	 * Returns absolute displacement between start
	 * and finish points
	 * @return
	 */
	public double getAbsoluteDistanceKilometers() {
		// This is the straight-line distance from the first point to the last. Accuracy is
		// ignored, and fewer than two points gives 0.
		double distanceKilometers = 0;

		// Return 0 if not enough points to compute distances
		if(path == null || path.size() < 2) {
			return distanceKilometers;
		}

		// Get start and end points
		GeospatialPoint[] pathList = path.points.toArray(new GeospatialPoint[path.size()]);
		GeospatialPoint firstPoint = pathList[0];
		GeospatialPoint lastPoint = pathList[path.size()-1];

		// Compute distance
		float[] distance = new float[] { 0 };
		// distanceBetween writes the result in meters into distance[0].
		Location.distanceBetween(firstPoint.latDegrees, firstPoint.longDegrees, lastPoint.latDegrees, lastPoint.longDegrees, distance);
		// For example, 1500 m * 0.001 = 1.5 km.
		distanceKilometers = distance[0] * KILOMETERS_PER_METER;

		// Return distance
		return distanceKilometers;
	}

	/**
	 * Returns route distance in kilometers
	 * @return
	 */
	public double getRouteDistanceInKilometers() {

		// Filter out all waypoints on the trip with accuracy over DISPLACEMENT_ACCURACY_METERS_CUTOFF
		List<GeospatialPoint> validPoints = new ArrayList<GeospatialPoint>();
		// Inaccurate points are dropped before summing, so their neighbours get joined directly.
		// With A, B and C where B is inaccurate, the result is the distance from A to C.
		for(GeospatialPoint point : path.points) {
			if(point.accuracyMeters < DISPLACEMENT_ACCURACY_METERS_CUTOFF) {
				validPoints.add(point);
			}
		}

		// Iterate once through path, summing point distances
		double distanceMeters = 0;
		// The first valid point adds nothing, so fewer than two valid points gives 0.
		GeospatialPoint lastPoint = null;
		for(GeospatialPoint point : validPoints) {
			if(lastPoint != null) {
				float[] distance = new float[] { 0 };
				Location.distanceBetween(point.latDegrees, point.longDegrees, lastPoint.latDegrees, lastPoint.longDegrees, distance);
				distanceMeters += distance[0];
			}
			lastPoint = point;
		}

		// Return distance
		double distanceKilometers = distanceMeters / 1000;
		return distanceKilometers;
	}

	/**
	 * Returns route distance in miles
	 * @return
	 */
	public double getRouteDistanceInMiles() {
		double distanceKilometers = getRouteDistanceInKilometers();
		// For example, 10 km * 0.62137119 is about 6.21 miles.
		double distanceMiles = distanceKilometers * MILES_PER_KM;
		return distanceMiles;
	}

	/*
	 *  --------------------------------
	 * generateCreateSignal - Build signal describing this trip
	 *  --------------------------------
	 */

	@Override
	protected Signal generateCreateSignal() {

		// Initialize signal
		Signal signal = super.generateCreateSignal();
		// Name, method and namespace overwrite what the base signal set. The data keys below match
		// the ones the JSON constructor reads back.
		signal.initialize(CREATE_SIGNAL_NAME, CREATE_SIGNAL_METHOD);
		signal.namespace = CREATE_SIGNAL_NAMESPACE;

		// Load trip data and distances into signal data
		signal.put("distanceTraveledInKilometers", distanceTraveledInKilometers);
		signal.put("endLocale", endLocale.toJSONObject());
		signal.put("endLocation", endLocation);
		signal.put("endedAt", LoopDate.dateToString(endedAt));

		// Add waypoints to trip
		JSONArray pathArray = new JSONArray();
		for(GeospatialPoint point : path.points) {
			pathArray.put(point.toJSONObject());
		}
		signal.put("path", pathArray);

		// Continue loading trip
		signal.put("startLocale", startLocale.toJSONObject());
		signal.put("startLocation", startLocation);
		signal.put("startedAt", LoopDate.dateToString(startedAt));
		signal.put("transportMode", transportMode);

		return signal;
	}

	/**
	 * Appends new waypoint to trip path and updates required trip data
	 * @param signal
	 */
	public void addWaypoint(Signal signal) {

		// Check signal validity
		if(!isWaypointGood(signal)) {
			// A rejected waypoint leaves the trip untouched and skips the database write.
			return;
		}

		// Read signal data
		Date fixCreatedAt = LoopDate.parseDateFrom8601(signal.safeGetString("fixCreatedAt"));

		// Update modification date and trip type
		endedAt = fixCreatedAt;
		// Every waypoint overwrites the mode, so the trip carries the activity type of the latest
		// waypoint.
		transportMode = signal.safeGetString("activityType");
		path.points.add(new GeospatialPoint(signal));

		// Recompute trip distance
		this.distanceTraveledInKilometers = this.getRouteDistanceInKilometers();

		// Update start location on the first waypoint,
		// or end location once the trip is valid
		if(path.size() == 1) {
			// The start location is looked up only for the first accepted waypoint. The end
			// location is refreshed on every later waypoint once the trip is valid, so it follows
			// the latest point.
			updateStartLocation(signal);
		} else if (isValid()) {
			updateEndLocation(signal);
		}

		// Write trip data to DB
		update();
	}

	/*
	 *  --------------------------------
	 * isValid - Check if trip is valid
	 *  --------------------------------
	 */

	@Override
	public boolean isValid() {

		// Check if trip path is long enough to be valid
		if(path.size() < MINIMAL_TRIP_PATH_LENGTH) {
			return false;
		}

		// Check if duration exceeds acceptable minimum trip time
		if(getDurationMinutes() <= MINIMAL_TRIP_DURATION_MINUTES) {
			return false;
		}

		// Check if distance is far enough to be counted as valid trip
		if(getRouteDistanceInKilometers() <= MINIMUM_TRIP_DISPLACEMENT_KILOMETERS) {
			return false;
		}

		return true;
	}

	/**
	 * Given new signal, check if signal is still "recent" and should be added to this trip;
	 * We want to make sure we split up trips based on some time separation
	 * @param signal
	 * @return
	 */
	public boolean isRecent(Signal signal) {

		// Check if signal is valid
		if(signal == null) {
			// A null signal is never recent.
			return false;
		}

		// Check that the time between trip end and signal creation is less than threshold
		Date sigDate = LoopDate.parseDateFrom8601(signal.safeGetString("fixCreatedAt"));
		// The limit is strict: a gap of exactly 15 minutes is not recent.
		return LoopDate.getDifferenceMinutes(this.endedAt, sigDate) < TRIP_SEPARATION_MINUTES;
	}

	/*
	 *  --------------------------------
	 * Debug
	 *  --------------------------------
	 */

	/**
	 * Returns string describing trip
	 * @return
	 */
	@Override
	public String getDebugString() {
		// entityId must have at least 5 characters, or substring throws.
		String id = entityId.substring(0, 5);
		// The date shows only the day of the month, not the month or year.
		SimpleDateFormat format = new SimpleDateFormat("dd HH:mm:ss", Locale.US);
		String start = format.format(startedAt);
		String end = format.format(endedAt);
		Double dur = getDurationMinutes();
		Double dist = getRouteDistanceInKilometers();

		String desc = String.format(Locale.US, "Trip:%s - start: %s, end: %s, dur: %.2f, dist: %.2f, %s", id, start, end, dur, dist, startLocale.getFriendlyName());

		return desc;
	}

	/*
	 *  --------------------------------
	 * Locale manipulation
	 *  --------------------------------
	 */

	/**
	 * Update locale for trip
	 */
	public void updateLocale() {

		// Ignore trips that are not valid
		if(!isValid()) {
			// The validity check guarantees at least 3 points, so both the first and last index
			// exist below.
			return;
		}

		// Update end locale of trip
		GeospatialPoint point = path.points.get(path.size()-1);
		// The end locale is looked up first, and the start lookup runs only after it succeeds. The
		// save and signal happen only in the inner callbacks, so they follow both lookups. If the
		// end lookup fails, nothing is saved or sent.
		GeoCoder.Instance.getLocale(point.latDegrees, point.longDegrees, new ILoopServiceCallback<LoopLocale>() {
			@Override
			public void onSuccess(LoopLocale loopLocale) {
				endLocale = loopLocale;

				// Update start locale for trip
				GeospatialPoint point = path.points.get(0);
				GeoCoder.Instance.getLocale(point.latDegrees, point.longDegrees, new ILoopServiceCallback<LoopLocale>() {
					@Override
					public void onSuccess(LoopLocale loopLocale) {
						startLocale = loopLocale;
						update();
						sendCreateSignal();
					}

					@Override
					public void onError(LoopError error) {
						Logger.log(TAG, Logger.ERROR, "Failed geo-coding startLocale: " + error.toString());

						// Just send signal with unknown locales
						update();
						// The start locale stays at its previous value.
						sendCreateSignal();
					}
				});
			}

			@Override
			public void onError(LoopError error) {
				Logger.log(TAG, Logger.ERROR, "Failed geo-coding endLocale: " + error.toString());
			}
		});
	}

	/**
	 * Updates end locale for trip, so long as it's valid
	 */
	public void updateEndLocale() {

		// Ignore trips that are not valid
		if(path == null || path.points == null || !isValid()) {
			return;
		}

		// If we already have an end location, we are done
		if(!endLocale.getFriendlyName().equals("unknown")) {
			// A friendly name of "unknown" marks a locale that was never resolved. An already
			// resolved end locale means no lookup and no signal.
			return;
		}

		// Update end locale of trip
		GeospatialPoint point = path.points.get(path.size()-1);
		GeoCoder.Instance.getLocale(point.latDegrees, point.longDegrees, new ILoopServiceCallback<LoopLocale>() {
			@Override
			public void onSuccess(LoopLocale loopLocale) {
				endLocale = loopLocale;
				update();
				sendCreateSignal();
			}

			// The signal is still sent, with the end locale unresolved, and the save is skipped
			// because nothing changed.
			@Override
			public void onError(LoopError error) {
				// No data to update, so just send signal
				sendCreateSignal();
			}
		});
	}

	/**
	 * Update start location for trip
	 */
	public void updateStartLocale() {

		// If we already have a start location, we are done
		if(!startLocale.getFriendlyName().equals("unknown")) {
			// There is no validity check here, and the path needs at least one point. On success
			// the trip is saved but no signal is sent.
			return;
		}

		// Update start locale for trip
		GeospatialPoint point = path.points.get(0);
		GeoCoder.Instance.getLocale(point.latDegrees, point.longDegrees, new ILoopServiceCallback<LoopLocale>() {
			@Override
			public void onSuccess(LoopLocale loopLocale) {
				startLocale = loopLocale;
				update();
			}

			@Override
			public void onError(LoopError error) {
				// No data to update...
			}
		});
	}

	/*
	 *  --------------------------------
	 * Quality assurance
	 *  --------------------------------
	 */

	/**
	 * Check if a new waypoint is useful enough to
	 * merit adding to the trip
	 * @param signal
	 * @return
	 */
	protected boolean isWaypointGood(Signal signal) {

		// If waypoint is not sufficiently accurate, toss it
		if(!isWaypointAccurate(signal)) {
			// Accuracy is the only criterion applied.
			return false;
		}

		return true;
	}

	/**
	 * Check if a new waypoint's accuracy is sufficiently low
	 * @param signal
	 * @return
	 */
	protected boolean isWaypointAccurate(Signal signal) {

		// Check if location accuracy is less than acceptable threshold
		Double accuracyMeters = signal.safeGetDouble("accuracyMeters", Double.MAX_VALUE);
		return accuracyMeters <= DISPLACEMENT_ACCURACY_METERS_CUTOFF;
	}

	/**
	 * Updates location specific data for trip
	 * This should be called whenever we have a valid trip object
	 * @param signal
	 */
	public void updateEndLocation(Signal signal) {

		// Update end location for trip
		Locations locations = Locations.createAndLoad(Locations.class, KnownLocation.class);
		KnownLocation knownLocation = locations.getLocationByLatLong(
				signal.safeGetDouble("latDegrees"),
				signal.safeGetDouble("longDegrees"));

		// Update end location if we have a valid location for this trip
		if(knownLocation != null) {
			// With no known location the previous value stays. Nothing is saved here, because
			// addWaypoint calls update afterwards.
			endLocation = knownLocation.entityId;
		}
	}

	/**
	 * Updates location specific data for trip
	 * This should be called whenver we get a new waypoint that needs to be put into a trip
	 * @param signal
	 */
	public void updateStartLocation(Signal signal) {

		// Update start location for trip
		Locations locations = Locations.createAndLoad(Locations.class, KnownLocation.class);
		KnownLocation knownLocation = locations.getLocationByLatLong(
				signal.safeGetDouble("latDegrees"),
				signal.safeGetDouble("longDegrees"));

		// Update start location if we have a valid location for this trip
		if(knownLocation != null) {
			startLocation = knownLocation.entityId;
		}
	}
}
