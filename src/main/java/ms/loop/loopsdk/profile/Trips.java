package ms.loop.loopsdk.profile;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.internal.util.Predicate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ms.loop.loopsdk.api.LoopApiHelper;
import ms.loop.loopsdk.core.ILoopServiceCallback;
import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.util.CollectionsExt;
import ms.loop.loopsdk.util.LoopError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the single list of trips, shared through createAndLoad.
 */
public class Trips extends ItemList<Trip> {

    // Constants
	private static final String TAG = Trips.class.getSimpleName();

	/**
	 * Singleton section
	 */
	protected static ItemList<?> instance = null;

    /**
     * Instances are created through createAndLoad by reflection.
     */
    protected Trips() {
    }

	/**
	 * Factory method to create new instance of Trips and load data
	 */
	public static synchronized <Y extends ItemList> Y createAndLoad(Class listClass, Class itemClass) {

		// If we already have instance, return it
		if(instance != null) {
			// The first successful call fixes the instance, and later calls ignore their class
			// arguments.
			return (Y) instance;
		}

		// Create trips instance
		try {
			Constructor<Y> ctor = listClass.getDeclaredConstructor();
			// If reflection fails, instance stays null and null is returned, so a later call tries
			// again.
			instance = ctor.newInstance();
			instance.itemClass = itemClass;
			instance.initialize();

			// Register to Profile
			Profile.addItemList(instance);
		} catch (NoSuchMethodException ex) {
			Logger.log(TAG, Logger.ERROR, ex.toString());
		} catch (InstantiationException ex) {
			Logger.log(TAG, Logger.ERROR, ex.toString());
		} catch (IllegalAccessException ex) {
			Logger.log(TAG, Logger.ERROR, ex.toString());
		} catch (InvocationTargetException ex) {
			Logger.log(TAG, Logger.ERROR, ex.toString());
		}

		return (Y) instance;
	}

	/**
	 *  --------------------------------
	 * Query methods
	 *  --------------------------------
	 */

	/**
	 * Returns a collection of trips of the given transport mode
	 * @param transportMode
	 * @return
	 */
	public Collection<Trip> byTransportMode(final String transportMode) {
		Predicate<Trip> predicate = new Predicate<Trip>() {
			@Override
			public boolean apply(Trip trip) {
				// A null or empty mode matches no trip.
				return !TextUtils.isEmpty(transportMode) && transportMode.equals(trip.transportMode);
			}
		};
		return CollectionsExt.filter(itemList.values(), predicate);
	}

	/*
	 *  --------------------------------
	 * Downloading from server
	 *  --------------------------------
	 */

	@Override
	public void download(boolean overwrite) {
		download(overwrite, null);
	}

	@Override
	public void download(boolean overwrite, final IProfileDownloadCallback callback) {

		// Create HTTP options (settings)
		Map<String, String> options = new HashMap<>();
		options.put("method", Trip.CREATE_SIGNAL_METHOD);
		options.put("orderBy", "updatedAt asc"); // Process trips oldest to newest

		// Download trips
		LoopApiHelper.downloadProfileItemWithOptions("trips", overwrite, options, new ILoopServiceCallback<JSONArray>() {
			@Override
			public void onSuccess(JSONArray tripsArray) {
				try {
					// Read tripsArray and instantiate items
					if(tripsArray != null && tripsArray.length() > 0) {
						for(int i = 0; i < tripsArray.length(); i++) {
							JSONObject trip = tripsArray.getJSONObject(i);
							createAndAddItem(trip);
						}
					}

					// Invoke completion callback, if applicable
					if(callback != null) {
						// Callbacks run on the AsyncTask thread pool, not on the thread delivering
						// the response.
						AsyncTask.execute(new Runnable() {
							@Override
							public void run() {
								callback.onProfileDownloadComplete(tripsArray == null ? 0 : tripsArray.length());
							}
						});
					}
				} catch (JSONException ex) {
					// Invoke failure callback, if applicable
					if(callback != null) {
						AsyncTask.execute(new Runnable() {
							@Override
							public void run() {
								callback.onProfileDownloadFailed(new LoopError(ex));
							}
						});
					}

					Logger.log(TAG, Logger.ERROR, ex.toString());
				}
			}

			@Override
			public void onError(LoopError error) {
				// Invoke failure callback, if applicable
				if(callback != null) {
					AsyncTask.execute(new Runnable() {
						@Override
						public void run() {
							callback.onProfileDownloadFailed(error);
						}
					});
				}

				Logger.log(TAG, Logger.ERROR, error.toString());
			}
		});
	}

	/*
	 *  --------------------------------
	 * Sorters
	 *  --------------------------------
	 */

	/**
	 * Returns list of trips sorted by start date, with
	 * most recent trips at front of list
	 * @return
	 */
	public List<Trip> sortedByStartedAt() {
		List<Trip> items = new ArrayList<Trip>(itemList.values());
		Collections.sort(items, StartedAtComparator);
		return items;
	}
	private Comparator<Trip> StartedAtComparator = new Comparator<Trip>() {
		@Override
		public int compare(Trip item1, Trip item2) {
			Date startedAt1 = item1.startedAt;
			Date startedAt2 = item2.startedAt;

			if(startedAt1 != null && startedAt2 != null) {
				// The arguments are swapped so that newer start dates sort first.
				return startedAt2.compareTo(startedAt1);
			} else {
				// A trip with no start sorts after one with a start; two without are equal.
				return Boolean.compare(startedAt1 == null, startedAt2 == null);
			}
		}
	};
}
