/*
 * Keeps the single list of known locations and fills it either from the points-of-interest API or
 * from Android Location fixes. createAndLoad builds that list by reflection and registers it with
 * Profile, and createItem wraps a Location in a KnownLocation and adds it. byEnteredStatus and
 * getLocationByLatLong query the items, the latter through an entity id built from the
 * coordinates. download adds every returned object as an item and switches LoopLocationProvider to
 * waiting mode when any arrive. It reports the outcome to an optional callback through
 * AsyncTask.execute.
 */
package ms.loop.loopsdk.profile;

import android.location.Location;
import android.os.AsyncTask;

import com.android.internal.util.Predicate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ms.loop.loopsdk.api.LoopApiHelper;
import ms.loop.loopsdk.core.ILoopServiceCallback;
import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.providers.LoopLocationProvider;
import ms.loop.loopsdk.util.CollectionsExt;
import ms.loop.loopsdk.util.LoopError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PointsOfInterest inherits from ItemList and it is a collection API
 * for KnownLocations.
 */
public class PointsOfInterest extends ItemList<KnownLocation> {
    private static final String TAG = PointsOfInterest.class.getSimpleName();
    private static final int KNOWN_LOCATION_SCORE_THRESHOLD = 180;

    /**
     * This is a separate field from LoopTestList's field of the same name, so each class keeps its
     * own single list.
     */
    private static ItemList<?> instance = null;

    /**
     * Synchronized so only one list is ever built. If reflection fails, the error is logged, the
     * field stays null and null is returned, so the next call tries again.
     */
    public synchronized static <Y extends ItemList> Y createAndLoad(Class list,
                                                                    Class item) {
        if (instance != null) {
            return (Y) instance;
        }

        try {
            Constructor<Y> ctor = list.getDeclaredConstructor();
            instance = (Y) ctor.newInstance();
            instance.itemClass = item;
            instance.initialize();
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
     * Creates a new Item based on an Android Location.
     *
     * @param othLocation An android location object to create the item from.
     * @return A KnownLocation created from the Location.
     */
    public KnownLocation createItem(Location othLocation) {
        // The new location receives this list as its owner before it is added. itemClass is then
        // set to KnownLocation, overriding whatever createAndLoad was given.
        KnownLocation kl = new KnownLocation(this, othLocation);
        this.add(kl);
        this.itemClass = KnownLocation.class;

        return kl;
    }

    /**
     * Gets a collection of KnownLocations filtered by entered status.
     *
     * @param entered A boolean representing whether the user has entered the region.
     * @return A collection of entered or exited KnownLocations as specified.
     */
    public Collection<KnownLocation> byEnteredStatus(final boolean entered) {
        // Keeps the items whose entered flag equals the argument; the ternary has the same effect
        // as item.entered == entered. Filtering runs over the values held in itemList.
        Predicate<KnownLocation> predicate = new Predicate<KnownLocation>() {
            @Override
            public boolean apply(KnownLocation item) {
                return entered ? item.entered : !item.entered;
            }
        };

        return CollectionsExt.filter(itemList.values(), predicate);
    }


    /**
     * Gets a KnownLocation based on geographic coordinates.
     *
     * @param lat A latitude, specified by degrees.
     * @param lon A longitude, specified by degrees.
     * @return The KnownLocation whose entity id is built from lat and lon.
     */
    public KnownLocation getLocationByLatLong(double lat, double lon) {
        // The coordinates become an entity id that is then looked up, so a point matches only when
        // createEntityId yields the same string for it as for the stored location. byEntityId
        // decides what a miss returns.
        String entityId = KnownLocation.createEntityId(lat, lon);
        return byEntityId(entityId);
    }

    /**
     * Protected, so outside its package and subclasses the list is obtained through createAndLoad,
     * which reaches this constructor with getDeclaredConstructor.
     */
    protected PointsOfInterest() {
    }

    @Override
    public void download(boolean refresh) {
        this.download(refresh, null);
    }

    @Override
    public void download(boolean refresh, final IProfileDownloadCallback callback) {
        Map<String, String> options = new HashMap<>();
        // The options are passed unchanged to LoopApiHelper, and the items are added in the order
        // the returned array holds them.
        options.put("method", "device.processor");
        options.put("orderBy", "updatedAt asc");

        LoopApiHelper.downloadProfileItemWithOptions("locations/pointsofinterest", refresh, options,
                new ILoopServiceCallback<JSONArray>() {
                    @Override
                    public void onSuccess(final JSONArray locationsArray) {
                        try {
                            // A null or empty array adds nothing and leaves the provider mode
                            // unchanged, but the callback still receives a count of 0.
                            if (locationsArray != null && locationsArray.length() > 0) {
                                for (int ix = 0; ix < locationsArray.length(); ix++) {
                                    // A non-object element throws JSONException and stops the
                                    // loop. Items added before it stay in the list, and the
                                    // callback receives a failure rather than a count.
                                    JSONObject knownLocation = locationsArray.getJSONObject(ix);
                                    createAndAddItem(knownLocation);
                                }

                                // This is reached only after every element has been added without
                                // error.
                                LoopLocationProvider.setMode(LoopLocationProvider.MODE_WAITING);
                            }

                            if (callback != null) {
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onProfileDownloadComplete(locationsArray == null ? 0 : locationsArray.length());
                                        }
                                    }
                                });
                            }
                        } catch (JSONException ex) {
                            if (callback != null) {
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onProfileDownloadFailed(new LoopError(ex));
                                        }
                                    }
                                });
                            }

                            Logger.log(TAG, Logger.ERROR, ex.toString());
                        }
                    }

                    @Override
                    public void onError(final LoopError error) {
                        // An API error goes to the callback through a background task and is
                        // logged whether or not a callback was given.
                        if (callback != null) {
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onProfileDownloadFailed(error);
                                    }
                                }
                            });
                        }

                        Logger.log(TAG, Logger.ERROR, error.toString());
                    }
                });
    }
}
