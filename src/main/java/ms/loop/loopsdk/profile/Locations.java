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

public class Locations extends ItemList<KnownLocation> {
    private final static String TAG = Locations.class.getSimpleName();

    private final static int KNOWN_LOCATION_SCORE_THRESHOLD = 180;

    /**
     * One static field serves every class passed to createAndLoad. The first successful call fixes
     * the list class, and later calls return that instance whatever their arguments.
     */
    private static ItemList<?> instance = null;

    public synchronized static <Y extends ItemList> Y createAndLoad(Class listClass, Class itemClass) {
        if (instance != null) {
            return (Y) instance;
        }

        try {
            Constructor<Y> ctor = listClass.getDeclaredConstructor();
            instance = ctor.newInstance();
            instance.itemClass = itemClass;
            instance.initialize();
            Profile.addItemList(instance);
        } catch (NoSuchMethodException e) {
            // On any reflection failure, instance stays null, so null is returned and the next
            // call tries again.
            Logger.log(TAG, Logger.ERROR, e.toString());
        } catch (InstantiationException e) {
            Logger.log(TAG, Logger.ERROR, e.toString());
        } catch (IllegalAccessException e) {
            Logger.log(TAG, Logger.ERROR, e.toString());
        } catch (InvocationTargetException e) {
            Logger.log(TAG, Logger.ERROR, e.toString());
        }

        return (Y) instance;
    }

    public KnownLocation createItem(Location location) {
        KnownLocation item = new KnownLocation(this, location);
        this.add(item);
        itemClass = KnownLocation.class;
        return item;
    }

    public Collection<KnownLocation> byEnteredStatus(final boolean entered) {
        Predicate<KnownLocation> predicate = new Predicate<KnownLocation>() {
            @Override
            public boolean apply(KnownLocation item) {
                // Keeps only the items whose entered flag equals the requested value.
                return entered ? item.entered == true : item.entered == false;
            }
        };
        return CollectionsExt.filter(itemList.values(), predicate);
    }

    public KnownLocation getLocationByLatLong(double latDegrees, double longDegrees) {
        return byEntityId(KnownLocation.createEntityId(latDegrees, longDegrees));
    }

    public Collection<KnownLocation> byLocation(final Location location) {
        Predicate<KnownLocation> predicate = new Predicate<KnownLocation>() {
            @Override
            public boolean apply(KnownLocation item) {
                // Each item is tested against its own radiusMeters, with the 0.9 probability
                // threshold.
                return item.isLocationInsideRadius(location);
            }
        };
        return CollectionsExt.filter(itemList.values(), predicate);

    }

    protected Locations() {}

    @Override
    public void download(boolean mergeWithExisting) {
        download(mergeWithExisting, null);
    }

    @Override
    public void download(boolean mergeWithExisting, final IProfileDownloadCallback callback) {
       // With ascending updatedAt order, the most recently updated place is added last.
       Map<String, String> options = new HashMap<String, String>();
       options.put("method", "device.processor");
       options.put("orderBy", "updatedAt asc");

        LoopApiHelper.downloadProfileItemWithOptions("locations/places", mergeWithExisting, options, new ILoopServiceCallback<JSONArray>() {
            @Override
            public void onSuccess(final JSONArray locationsArray) {
                try {
                    if (locationsArray != null && locationsArray.length() > 0) {
                        for (int i = 0; i < locationsArray.length(); i++) {
                            JSONObject knownLocation = locationsArray.getJSONObject(i);
                            createAndAddItem(knownLocation);
                        }

                        // The mode is set only when at least one place arrived.
                        LoopLocationProvider.setMode(LoopLocationProvider.MODE_WAITING);
                    }

                    if (callback != null) {
                        // The callback runs on AsyncTask's executor, not the caller's thread. A
                        // null array is reported as 0 places.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onProfileDownloadComplete(locationsArray == null ? 0 : locationsArray.length());
                                }
                            }
                        });
                    }
                }
                catch (final JSONException ex) {
                    // Places added before the malformed element remain in the list, and setMode is
                    // skipped.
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
