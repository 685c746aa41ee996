/*
 * Keeps one list of test items and refreshes it through LoopApiHelper. createAndLoad builds that
 * list by reflection, sets its item class, initializes it and registers it with Profile, and later
 * calls return the same list. download requests the "test" profile items and turns only the first
 * returned object into an item. It then reports either the count or the error to an optional
 * callback through AsyncTask.execute.
 */
package ms.loop.loopsdk.profile;

import android.os.AsyncTask;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import ms.loop.loopsdk.api.LoopApiHelper;
import ms.loop.loopsdk.core.ILoopServiceCallback;
import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.util.LoopError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LoopTestList holds a collection of LoopTestItems in memory.
 */

public class LoopTestList extends ItemList<LoopTestItem> {
    private static final String TAG = LoopTestList.class.getSimpleName();

    /**
     * Shared by every createAndLoad call in this class; it stays null if construction fails, so a
     * later call tries again.
     */
    private static ItemList<?> instance = null;

    /**
     * Synchronized so two threads cannot both see a null instance and each build a list. The list
     * class needs a no-argument constructor; if reflection fails, the error is logged and null is
     * returned.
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
            // The list is registered only after initialize returns, which lets
            // Profile.deleteAllItemLists reach it later.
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

    @Override
    public void download(boolean refresh) {
        // With a null callback, the download runs without reporting its outcome to anyone.
        this.download(refresh, null);
    }

    @Override
    public void download(boolean refresh,
                         final IProfileDownloadCallback callback) {
        // Both option keys are present but hold null values, unlike the values PointsOfInterest
        // sets.
        Map<String, String> options = new HashMap<>();
        options.put("method", null);
        options.put("orderBy", null);

        LoopApiHelper.downloadProfileItemWithOptions("test", refresh, options,
                new ILoopServiceCallback<JSONArray>() {
                    @Override
                    public void onSuccess(final JSONArray test) {
                        try {
                            // Only the first element becomes an item, yet the callback receives
                            // the full array length; for example, 3 objects give one item and a
                            // count of 3.
                            if (test != null && test.length() > 0) {
                                JSONObject obj = test.getJSONObject(0);

                                if (obj != null) {
                                    createAndAddItem(obj);
                                }
                            }

                            if (callback != null) {
                                // The callback runs through AsyncTask.execute, so it is not called
                                // on the thread that delivered the API response.
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onProfileDownloadComplete(test == null ? 0 : test.length());
                                    }
                                });
                            }
                        } catch (JSONException ex) {
                            // getJSONObject(0) throws when the first element is not an object, and
                            // the callback then receives the failure instead of a count.
                            if (callback != null) {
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
                    public void onError(final LoopError error) {
                        if (callback != null) {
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
}
