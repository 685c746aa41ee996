package ms.loop.loopsdk.profile;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.util.JSONHelper;
import ms.loop.loopsdk.util.LoopDate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stay at one location from startTime to endTime, both in epoch milliseconds.
 */
public class Visit implements Serializable {

	private final static String TAG = Visit.class.getSimpleName();

	public long startTime;
	public long endTime;
	public double latDegrees;
	public double longDegrees;
	public double accuracyMeters;
	public double altitudeMeters;


	/**
	 * Constructor
	 */
	public Visit() {
	}

	/**
	 * Constructor for Visit from JSONObject
	 * @param jsonObject
	 */
	public Visit(JSONObject jsonObject) {
		try {
			Date start = jsonObject.has("startTime") && jsonObject.get("startTime") != null ? LoopDate.parseDateFrom8601(jsonObject.getString("startTime")) : null;
			Date end = jsonObject.has("endTime") && jsonObject.get("endTime") != null ? LoopDate.parseDateFrom8601(jsonObject.getString("endTime")) : null;
			// A missing time, as for a visit still going on, stays 0.
			startTime = start != null ? start.getTime() : 0;
			endTime = end != null ? end.getTime() : 0;
			latDegrees = JSONHelper.safeGetDouble(jsonObject, "latDegrees");
			longDegrees = JSONHelper.safeGetDouble(jsonObject, "longDegrees");
			accuracyMeters = JSONHelper.safeGetDouble(jsonObject, "accuracyMeters");
			altitudeMeters = JSONHelper.safeGetDouble(jsonObject, "altitudeMeters");
		} catch (JSONException ex) {
			Logger.log(TAG, Logger.ERROR, ex.toString());
		}
	}

	/**
	 * Constructor for visit given waypoint
	 * @param origin
	 * @param endTime
     */
	public Visit(GeospatialPoint origin, long endTime) {
		startTime = origin.timeAt;
		this.endTime = endTime;
		latDegrees = origin.latDegrees;
		longDegrees = origin.longDegrees;
		accuracyMeters = origin.accuracyMeters;
		altitudeMeters = origin.altitudeMeters;
	}


	/*
	 *  --------------------------------
	 * Serialization
	 *  --------------------------------
	 */

	/**
	 * Exports Visit to JSONObject
	 * @return
	 */
	public JSONObject toJSONObject() {

		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("startTime", LoopDate.dateToString(startTime));
			jsonObject.put("endTime", LoopDate.dateToString(endTime));
			jsonObject.put("latDegrees", latDegrees);
			jsonObject.put("longDegrees", longDegrees);
			jsonObject.put("accuracyMeters", accuracyMeters);
			jsonObject.put("altitudeMeters", altitudeMeters);
		} catch (JSONException ex) {
			Logger.log(TAG, Logger.INFO, "Unable to convert Visit to JSONObject: " + ex.toString());
		}

		return jsonObject;
	}

	/*
	 *  --------------------------------
	 * Visit analysis methods
	 *  --------------------------------
	 */

	private static final int WORK_WINDOW_START_HOUR = 10;
	private static final int WORK_WINDOW_END_HOUR = 16;
	private static final int HOME_WINDOW_START_HOUR = 0;
	private static final int HOME_WINDOW_END_HOUR = 5;

	/**
	 * Returns number of minutes from visit that occur in the work window
	 * @return
	 */
	public long minutesInWorkWindow() {

		// Iterate through visit one hour at a time
		long hour = 0;
		long totalMinutes = 0;
		long hrInMin;
		// The visit is walked in one-hour slices from startTime, each worth up to 60 minutes. Day
		// and hour are read at the slice start, so the whole slice is counted or skipped. For
		// example, Monday 9:30 to 11:15 gives a 9:30 slice that is skipped and a 10:30 slice worth
		// 45 minutes, for a total of 45. The loop also ends once less than a whole minute remains.
		while((hrInMin = getMinutesInHour(startTime, endTime, hour)) != 0) {
			int dayOfWeek = getDayOfWeek(startTime, hour);
			int hourOfDay = getHourOfDay(startTime, hour);

			// Filter out non-work hours
			if(dayOfWeek < Calendar.MONDAY || dayOfWeek > Calendar.FRIDAY || hourOfDay < WORK_WINDOW_START_HOUR || hourOfDay >= WORK_WINDOW_END_HOUR) {
				hour++;
				continue;
			}

			// Add to total minutes
			totalMinutes += hrInMin;

			// Iterate to next hour
			hour++;
		}

		return totalMinutes;
	}

	/**
	 * Returns number of minutes from visit that occur in the home window
	 * @return
	 */
	public long minutesInHomeWindow() {

		// Iterate through visit one hour at a time
		long hour = 0;
		long totalMinutes = 0;
		long hrInMin;
		while((hrInMin = getMinutesInHour(startTime, endTime, hour)) != 0) {
			int dayOfWeek = getDayOfWeek(startTime, hour);
			int hourOfDay = getHourOfDay(startTime, hour);

			// Filter out non-home hours
			if(dayOfWeek < Calendar.SUNDAY || dayOfWeek > Calendar.SATURDAY || hourOfDay < HOME_WINDOW_START_HOUR || hourOfDay >= HOME_WINDOW_END_HOUR) {
				hour++;
				continue;
			}

			// Add to total minutes
			totalMinutes += hrInMin;

			// Iterate to next hour
			hour++;
		}

		return totalMinutes;
	}

	/**
	 * Returns duration of visit in minutes
	 * @return
	 */
	public long durationInMinutes() {
		// The result is truncated, so 90 seconds is 1 minute.
		return TimeUnit.MILLISECONDS.toMinutes(endTime - startTime);
	}

	/*
	 *  --------------------------------
	 * Helper methods
	 *  --------------------------------
	 */

	/**
	 * Returns number of minutes that fall into the start (hr) hour of the given time window
	 * @param start
	 * @param end
	 * @param hr
	 * @return
	 */
	private static long getMinutesInHour(long start, long end, long hr) {

		// Shift start forward by hr hours
		long hrStart = start + TimeUnit.HOURS.toMillis(hr);

		// Check if we are done - if the new start time is after end, return 0
		if(hrStart > end) {
			return 0;
		}

		// Compute number of minutes from start to end
		long minutes = TimeUnit.MILLISECONDS.toMinutes(end - hrStart);
		// This caps the final, possibly partial slice at a full hour.
		if(minutes > 60) {
			minutes = 60;
		}
		return minutes;
	}

	/**
	 * Returns day of week for visit, offset by number of hours given
	 * @param start
	 * @param hr
	 * @return
     */
	private static int getDayOfWeek(long start, long hr) {

		// Adjust start time to hour hr after start
		long hrStart = start + TimeUnit.HOURS.toMillis(hr);

		// Return day of week
		GregorianCalendar day = new GregorianCalendar();
		day.setTimeInMillis(hrStart);
		return day.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Returns hour of day for visit, offset by number of hours given
	 * @param start
	 * @param hr
	 * @return
     */
	private static int getHourOfDay(long start, long hr) {

		// Adjust start time to hour hr after start
		long hrStart = start + TimeUnit.HOURS.toMillis(hr);

		// Return hour of day
		GregorianCalendar day = new GregorianCalendar();
		day.setTimeInMillis(hrStart);
		return day.get(Calendar.HOUR_OF_DAY);
	}
}
