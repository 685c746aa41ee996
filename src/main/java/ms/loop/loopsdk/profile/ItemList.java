package ms.loop.loopsdk.profile;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.j256.ormlite.dao.Dao;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.util.CollectionsExt;
import ms.loop.loopsdk.util.LoopError;

import org.json.JSONObject;

/**
 * This class manages a collection of items via a Data Access Object (DAO).
 * <p/>
 *
 * This class provides filter methods, such as byAnnotation(),
 * byDate(), and byEntityId() for retrieving specific items from the list.
 */
public class ItemList<T extends Item> implements Iterable<T> {
    private static final String TAG = ItemList.class.getSimpleName();
    /**
     * One shared instance per list class. After the first success for a class, createAndLoad
     * returns that class's list.
     */
    private static Map<Class, ItemList<?>> instances = new ConcurrentHashMap<Class, ItemList<?>>();

    protected Map<String, IProfileItemChangedCallback> callbacks =
            new ConcurrentHashMap<String, IProfileItemChangedCallback>();

    // Database Helper
    protected ItemDatabaseHelper helper = null;

    // This is the class that is used when deserializing JSON data
    protected Class<T> itemClass = null;
    protected Dao<T, String> itemDao = null;

    /**
     * Keyed by entityId. ConcurrentHashMap rejects null keys, so an item with a null entityId
     * throws NullPointerException on put. Its iterators tolerate removal, which deleteAll()
     * depends on.
     */
    public Map<String,T> itemList = new ConcurrentHashMap<String,T>();


    /**
     * itemClass must be set first. load() reads through itemDao, so the DAO has to exist before
     * loading.
     */
    public void initialize() {
        // initialize database - must occur before load()!
        helper = ItemDatabaseHelper.getHelper(itemClass);

        try {
            itemDao = helper.getDao(itemClass);
        } catch (SQLException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        }

        // load all persisted items
        load();
    }

    /**
     * If reflection fails, the error is logged, null is returned and no instance is kept, so a
     * later call tries again. listClass needs a no-argument constructor.
     */
    synchronized public static <Y extends ItemList> Y createAndLoad(Class listClass, Class itemClass) {
        ItemList<?> instance = instances.get(listClass);
        if (instance != null) {
            return (Y) instance;
        }

        try {
            Constructor<Y> ctor =
                    listClass.getDeclaredConstructor();
            instance = ctor.newInstance();
            instances.put(listClass, instance);
            // Set before initialize(), because the helper, table and DAO are all chosen by item
            // class.
            instance.itemClass = itemClass;
            instance.initialize();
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
     * Load all items from the local persistent storage.
     */
    public void load() {
        try {
            // This replaces memory with the database contents. Setting the parent lets each loaded
            // item reach the DAO in update() and delete().
            itemList.clear();
            // Without a DAO, as when initialize() could not get one, there is nothing to load.
            if (itemDao == null) return;
            for (T item : itemDao.queryForAll()) {
                itemList.put(item.entityId, item);
                item.setParentItemList(this);
            }
        } catch (SQLException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        }
    }

    public String getName() { return this.getClass().getSimpleName(); }

    /**
     * Download items. Not implemented here.
     * @param overwrite
     */
    public void download(boolean overwrite) {
        download(overwrite, null);
    }

    /**
     * Download items with a callback. Not implemented here; the callback
     * is told that the download failed.
     * @param overwrite
     * @param callback
     */
    public void download(boolean overwrite, final IProfileDownloadCallback callback) {
        // Without a callback nothing happens. With one, the failure is reported in the background
        // after this method returns.
        if(callback != null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onProfileDownloadFailed(new LoopError("Download method not implemented!"));
                }
            });
        }
    }

    /**
     * Add a new item initialized from the information in the JSONObject, and automatically
     * update the data.
     * @param item
     */
    public T createAndAddItem(JSONObject item) {
        T result = null;
        try {
            // The item class needs an (ItemList, JSONObject) constructor. If it has none, the
            // error is logged and null is returned.
            Constructor<T> ctor =
                    itemClass.getDeclaredConstructor(new Class[]{ItemList.class, JSONObject.class});
            result = ctor.newInstance(this, item);
            // A known id replaces the map entry, and a new id gets add(), which fires onItemAdded.
            // Either way update() then persists the item and fires onItemChanged.
            if (itemList.containsKey(result.entityId)) {
                update(result);
            } else {
                add(result);
            }
            result.update();
        } catch (NoSuchMethodException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        } catch (InstantiationException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        } catch (IllegalAccessException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        } catch (InvocationTargetException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        }
        return result;
    }

    /**
     * Add a new item but do not update the data, so it is up to the caller to
     * call Item.update() after making any changes to the item.
     * @return
     */
    public T createAndAddItem() {
        T result = null;
        try {
            // This needs an (ItemList) constructor. Nothing is persisted until the caller runs
            // update().
            Constructor<T> ctor =
                    itemClass.getDeclaredConstructor(new Class[]{ItemList.class});
            result = ctor.newInstance(this);
            add(result);
        } catch (NoSuchMethodException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        } catch (InstantiationException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        } catch (IllegalAccessException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        } catch (InvocationTargetException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        }
        return result;
    }

    public Dao<T, String> getItemDao() {
        return itemDao;
    }

    /**
     * Only the in-memory entry changes; no row is written and no callback fires.
     */
    public void update(Item changedItem) {
        changedItem.setParentItemList(this);
        ((Map) itemList).put(changedItem.entityId, changedItem);
    }

    /**
     * The item is registered with Profile and onItemAdded fires, but no database row is written.
     */
    public void add(Item newItem) {
        newItem.setParentItemList(this);
        ((Map) itemList).put(newItem.entityId, newItem);
        Profile.addItem(newItem);
        onItemAdded(newItem.entityId);
    }

    public void registerItemChangedCallback(String name, IProfileItemChangedCallback callback) {
        callbacks.put(name, callback);
    }

    public void deregisterItemChangedCallback(String name) {
        callbacks.remove(name);
    }

    public void onItemChanged(final String entityId) {
        // Callbacks run as background tasks after this returns. A callback registered later does
        // not see earlier events.
        for (final IProfileItemChangedCallback callback : callbacks.values()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onItemChanged(entityId);
                }
            });
        }
    }

    public void onItemAdded(final String entityId) {
        for (final IProfileItemChangedCallback callback : callbacks.values()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onItemAdded(entityId);
                }
            });
        }
    }

    public void onItemRemoved(final String entityId) {
        for (final IProfileItemChangedCallback callback : callbacks.values()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onItemRemoved(entityId);
                }
            });
        }
    }

    @Override
    public Iterator<T> iterator() {
        return itemList.values().iterator();
    }

    public int size() {
        return itemList.size();
    }

    public void deleteAll() {
        // item.delete() removes entries from this map while it is being iterated, which the
        // concurrent map allows.
        for(T item : itemList.values()) {
            // item.delete() also removes the item from the database and from this list
            item.delete();
        }
    }

    /**
     * Remove any objects matching the given entityId, if they exist. This is used
     * by item.delete() to remove the item from the list
     * @param entityId - entity ID of item you wish to remove from the list
     */
    public void deleteByEntityId(String entityId) {
        itemList.remove(entityId);
    }

    /**
     * Get items from the list that was added between these two dates
     * @param fromDate
     * @param toDate
     * @return
     */
    public Collection<T> byDate(final Date fromDate, final Date toDate) {
        // filter by date
        Predicate<T> p = new Predicate<T>() {
            @Override
            public boolean apply(T item) {
                // Both bounds are exclusive, so an item created exactly at fromDate or toDate is
                // excluded.
                return item.createdAt != null &&
                        item.createdAt.after(fromDate) &&
                        item.createdAt.before(toDate);
            }
        };
        return CollectionsExt.filter(itemList.values(), p);
    }

    /**
     * Get items from the list that match the given annotation
     * @param key
     * @param value
     * @return
     */
    public Collection<T> byAnnotation(final String key, final Object value) {
        // filter by annotation
        Predicate<T> p = new Predicate<T>() {
            @Override
            public boolean apply(T item) {
                return item.hasMatchingAnnotation(key, value);
            }
        };
        return CollectionsExt.filter(itemList.values(), p);
    }

    /**
     * Get items from the list that match any of the given annotation entries
     * @param byAnnotations The annotations you want to use to match items with
     * @return
     */
    public Collection<T> byAnnotations(final Map<String, Object> byAnnotations) {

        // filter by annotations
        Predicate<T> p = new Predicate<T>() {
            @Override
            public boolean apply(T item) {
                // Matching any one entry is enough. An empty map matches no item.
                for (Map.Entry<String, Object> annotation: byAnnotations.entrySet()) {
                    if(item.hasMatchingAnnotation(annotation)) {
                        return true;
                    }
                }
                return false;
            }
        };
        return CollectionsExt.filter(itemList.values(), p);
    }

    /**
     * Get the item with the given ID. If it does not exist, null is returned.
     * @param entityId - the id of the item you wish to retrieve. Used as a key.
     * @return all the contents of the item once found, or null if not found
     */
    public T byEntityId(String entityId) {
        // A null or empty id returns null without scanning.
        if (TextUtils.isEmpty(entityId)) {
            return null;
        }
        for (T i : itemList.values()) {
            if (entityId.equals(i.entityId)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Retrieve the most recently-created item from the database.
     * @return
     */
    public T getMostRecentItem() {
        T result = null;
        try {
            // This reads the database, not memory, taking the newest createdAt. A row missing from
            // the list is added, which registers it with Profile and fires onItemAdded.
            result = itemDao.queryBuilder().orderBy("createdAt", false).queryForFirst();
            if (result != null) {
                if (!itemList.containsKey(result.entityId)) {
                    this.add(result);
                }
                result.setParentItemList(this);
            }
        } catch (SQLException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        }
        return result;
    }

    /** Get Items
     * Returns the list of Items found in itemList.
     * Maps are non-indexable, so this function converts the concurrent
     * map to a list. You can also use the iterator
     * to search directly through the items list if needed.
     * @return a list of the ItemList's items
     */
    public List< T > getItems() {
        // The result is a copy, so changes to it leave the list untouched.
        List< T > items = new ArrayList<T>(itemList.values());
        return items;
    }

    /**
     * Get a list of items sorted by their update times. Most recently updated first.
     * @return
     */
    public List< T > sortedByUpdatedAt() {
        List< T > items = new ArrayList< T >(itemList.values());
        Collections.sort(items, UpdatedAtComparator);
        return items;
    }

    /**
     * Get a list of items sorted by their scores.  The most highly rated items are first.
     * @return
     */
    public List< T > sortedByScore() {
        List< T > items = new ArrayList< T >(itemList.values());
        Collections.sort(items, ScoreComparator);
        return items;
    }

    /**
     * Comparator for sorting Items by their score, highest first.
     */
    private Comparator<T> ScoreComparator = new Comparator<T>() {
        @Override
        public int compare( T item1, T item2 ) {
            // Boxed so Double.compareTo can be used. Swapping the arguments gives descending
            // order, for example 0.9, 0.2, -1, where -1 is the default for JSON with no score.
            Double score1 = item1.score;
            Double score2 = item2.score;

            return score2.compareTo(score1);
        }} ;


    /**
     * Comparator for sorting items by update time, most recent first.
     * Items missing an update time are sorted after the others, and equal among themselves.
     */
    private Comparator<T> UpdatedAtComparator = new Comparator<T>() {
        @Override
        public int compare( T item1, T item2 ) {
            // Despite their names, these variables hold updatedAt.
            Date createdAt1 = item1.updatedAt;
            Date createdAt2 = item2.updatedAt;
            if (createdAt1 != null && createdAt2 != null) {
                return createdAt2.compareTo(createdAt1);
            } else {
                return Boolean.compare(createdAt1 == null, createdAt2 == null);
            }
        }} ;

}
