package ms.loop.loopsdk.profile;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.util.JSONHelper;
import ms.loop.loopsdk.util.JSONObjectOrmLitePersister;
import ms.loop.loopsdk.util.LoopDate;
import ms.loop.loopsdk.util.PropertyNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A persisted profile item whose primary key is entityId. T is the concrete subclass, so DAO calls
 * can cast this item to the DAO's own type.
 */
@DatabaseTable
public class Item<T extends Item> {
    private static final String TAG = "Item";

    private static final String CREATE_SIGNAL_NAME = "/item/update";
    private static final String CREATE_SIGNAL_NAMESPACE = "/loop/inference";
    private static final String CREATE_SIGNAL_METHOD = "device.processor";

    /**
     * Every constructor shown sets this to Item.class, whatever the runtime subclass is.
     */
    protected Class<?> itemClass;

    private WeakReference<ItemList> parentItemList = null;

    private ItemDatabaseHelper helper;
    private Dao<T, String> dao;

    @DatabaseField
    protected boolean annotationsChanged = false;

    @DatabaseField(persisterClass = JSONObjectOrmLitePersister.class)
    protected JSONObject annotations = new JSONObject();

    @DatabaseField
    public Date createdAt = new Date();

    /**
     * changedAt and updatedAt start as the same Date object as createdAt. refreshUpdatedAt()
     * replaces both with a new Date and leaves createdAt alone.
     */
    @DatabaseField
    public Date changedAt = createdAt;

    @DatabaseField
    public Date updatedAt = createdAt;

    // set the "id" field as the entityId
    @DatabaseField(id = true, columnName = "entityId")
    public String entityId;
    public static final String FIELD_entityId = "entityId";

    @DatabaseField(columnName = "score")
    public double score = 0d;
    public static final String FIELD_score = "score";

    public Item() {
        // A fresh UUID is assigned so the item can be stored before any id is given.
        entityId = generateEntityId();
        itemClass = Item.class;
    }

    public Item(ItemList parentItemList) {
        setParentItemList(parentItemList);

        entityId = generateEntityId();
        itemClass = Item.class;
    }

    /**
     * Missing fields get defaults: entityId becomes a new UUID, score becomes -1 and createdAt
     * becomes null, which byDate() then skips. Without an updatedAt key, updatedAt and changedAt
     * keep the construction time. A JSONException is logged and the fields set so far are kept.
     */
    public Item(ItemList parentItemList, JSONObject item) {
        try {
            setParentItemList(parentItemList);

            entityId = JSONHelper.safeGetString(item, "entityId");
            score = JSONHelper.safeGetDouble(item, "score", -1);

            createdAt = (item.has("createdAt")) ? LoopDate.parseDateFrom8601(item.getString("createdAt")) : null;
            if (item.has("updatedAt")) {
                refreshUpdatedAt(LoopDate.parseDateFrom8601(item.getString("updatedAt")));
            }

            // An absent key is written into the caller's JSON object, not into this item. A null
            // or non-object value also leaves the default empty annotations.
            if (!item.has("annotations")) {
                item.put("annotations", new JSONObject());
            } else if (!item.isNull("annotations"))
            if (item.get("annotations") instanceof JSONObject) {
                annotations = item.getJSONObject("annotations");
            }
            // An empty string is treated like a missing id.
            if (TextUtils.isEmpty(entityId)) {
                entityId = generateEntityId();
            }
        } catch (JSONException ex) {
            Logger.log(TAG, Logger.ERROR, "unable to initialize Item from JSONObject: " + ex.toString());
        }
        itemClass = Item.class;
    }

    public void refreshUpdatedAt() {
        refreshUpdatedAt(new Date());
    }

    public void refreshUpdatedAt(Date date) {
        updatedAt = date;
        changedAt = date;
    }

    public static String createEntityId () {
        return UUID.randomUUID().toString();
    }

    protected String generateEntityId() {
        return createEntityId();
    }

    /**
     * The order matters: the item is registered with Profile, then stamped, then written, so the
     * stored row carries the new updatedAt. The annotate signal goes out only when annotations
     * changed, and the flag is cleared before the write, so neither a repeated update() nor the
     * reloaded row resends it.
     */
    public void update() {
        addToProfile();
        refreshUpdatedAt();
        if (annotationsChanged) {
            Signal signal = new Signal();
            signal.initialize("/profile/annotate", "manual.user");
            signal.namespace = CREATE_SIGNAL_NAMESPACE;
            signal.put("annotations", serializeAnnotations());
            // This keeps the signal from ever carrying an empty entityId.
            if (TextUtils.isEmpty(entityId)) {
                entityId = generateEntityId();
            }
            signal.put("entityId", entityId);
            LoopSDK.processSignal(signal);
            annotationsChanged = false;
        }
        createOrUpdateRow();

        // The parent is held weakly. If it has been collected, no change callback fires.
        if (parentItemList != null) {
            ItemList refItemList = parentItemList.get();
            if (refItemList != null) {
                refItemList.onItemChanged(entityId);
            }
        }
    }

    /**
     * With no live parent, getDao() returns null and the row is left in the database. Profile
     * removal still happens.
     */
    public void delete() {
        deleteRow();
        Profile.deleteItem(this);

        if (parentItemList != null) {
            ItemList refItemList = parentItemList.get();
            if (refItemList != null) {
                refItemList.onItemRemoved(entityId);
                refItemList.deleteByEntityId(entityId);
            }
        }
    }

    public void setParentItemList(ItemList itemList) {
        // The weak reference keeps an item from holding its list alive. Passing null acts like
        // having no parent for every DAO call.
        WeakReference<ItemList> refItemList = new WeakReference<ItemList>(itemList);
        parentItemList = refItemList;
    }

    private void addToProfile() {
        if (!Profile.hasItem(this.entityId)) {
            Profile.addItem(this);
        }
    }

    /* Stores the annotation, marks the annotations as changed and updates the item,
       which sends an annotate signal.
     */

    public void addAnnotation(String key, Object value) {
        // An empty key or a null value is ignored, with no write and no signal.
        if (TextUtils.isEmpty(key)) { return; }
        if (value == null) { return; }
        try {
            // Every successful call writes the row and sends an annotate signal through update().
            annotations.put(key, value);
            annotationsChanged = true;
            refreshUpdatedAt();
            update();
        } catch (JSONException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        }
    }

    /**
     * Check to see if annotations matches specified key and value
     * @param key the key to check for
     * @param value the value said key will be checked against
     * @return true if key matches and value is the same, false if otherwise
     */
    public boolean hasMatchingAnnotation(String key, Object value) {
        boolean match = false;
        if (hasAnnotation(key)) {
            try {
                // This compares with equals() on the stored object, so the types must match. For
                // example, a stored Integer 1 does not equal a Long 1L or a Double 1.0.
                match = annotations.get(key).equals(value);
            } catch (JSONException ex) {
                Logger.log(TAG, Logger.ERROR, ex.toString());
            }
        }
        return match;
    }

    /**
     * Check to see if annotations matches specified key and value
     * @param annotation the key and value you wish to check for
     * @return true if key matches and value is the same, false if otherwise
     */
    public boolean hasMatchingAnnotation(Map.Entry<String, Object> annotation) {
        return hasMatchingAnnotation(annotation.getKey(), annotation.getValue());
    }


    public boolean hasAnnotation(String key) {
        return annotations.has(key);
    }

    /**
     * The cast is unchecked, so a type mismatch surfaces as a ClassCastException where the caller
     * assigns the result. The exception is thrown only when the key is absent.
     */
    public <T> T getAnnotation(String key) throws PropertyNotFoundException {
        if (hasAnnotation(key)) {
            Object result = null;
            try {
                result = annotations.get(key);
            } catch (JSONException ex) {
                Logger.log(TAG, Logger.ERROR, ex.toString());
            }
            return (T) result;
        }
        throw new PropertyNotFoundException("key: " + key + " doesn't exist or is invalid type");
    }

    protected JSONObject serializeAnnotations() {
        return annotations;
    }

    /**
     * The caller's object is stored as given. The next update() sends it as an annotate signal.
     */
    public void createAnnotations(JSONObject annotations ) {
        this.annotations = annotations;
        annotationsChanged = true;
    }

    public String getName() { return getClass().getSimpleName(); }

    /**
     * The signal carries every persisted field, with dates formatted by LoopDate.
     */
    protected Signal generateCreateSignal() {
        Signal signal = new Signal();
        signal.initialize(CREATE_SIGNAL_NAME, CREATE_SIGNAL_METHOD);
        signal.namespace = CREATE_SIGNAL_NAMESPACE;
        signal.put("annotations", annotations);
        signal.put("changedAt", LoopDate.dateToString(changedAt));
        signal.put("createdAt", LoopDate.dateToString(createdAt));
        signal.put("updatedAt", LoopDate.dateToString(updatedAt));
        signal.put("entityId", entityId);
        signal.put("score", score);
        return signal;
    }

    public void sendCreateSignal() {
        // Subclasses override isValid() to stop incomplete items from being sent.
        if (isValid()) {
            Signal signal = generateCreateSignal();
            LoopSDK.processSignal(signal);
            Logger.log(TAG, Logger.INFO, "sending create signal: " + signal.getSignature());
        }
    }

    /**
     * Check if the Item is valid.
     * Default implementation just returns true.
     * @return
     */
    public boolean isValid() {
        return true; // by default, everything is valid
    }

    /**
     * Get the DAO for the ItemList to which this Item was added.
     * Note: An Item must have a parentItemList, otherwise null is returned.
     * Null is also returned if the parent list is no longer referenced.
     * @return
     */
    public Dao<T, String> getDao() {
        // Every row method treats a null DAO as "do nothing", so an item with no live parent is
        // never read from or written to the database.
        if (parentItemList == null) {
            Logger.log(TAG, Logger.WARNING, "null parentItemList");
            return null;
        }

        ItemList refItemList = parentItemList.get();
        if (refItemList != null) {
            return (Dao<T, String>) refItemList.getItemDao();
        }
        return null;
    }


    /**
     * Refresh this item by getting DAO for this class, then calling
     * the DAO.refresh(Item) function, which updates this instance with
     * the values from the database.
     */
    public void refresh() {
        try {
            Dao<T, String> dao = getDao();
            if (dao != null)
                dao.refresh((T) this);
        }
        catch (SQLException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        }
    }

    /**
     * Update our sqlite database.
     */
    private void updateRow() {
        try {
            Dao<T, String> dao = getDao();
            if (dao != null)
                dao.update((T) this);
        }
        catch (SQLException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        }
    }

    /**
     * Add or Update a row in our sqlite database. This is the default method
     * to call upon creation or edit, as the primary key of the item
     * determines whether this is an update to an existing item or
     * an entirely new item.
     */
    private void createOrUpdateRow() {
        try {
            Dao<T, String> dao = getDao();
            // The row is matched on the entityId id column, so the same id overwrites instead of
            // adding a row.
            if (dao != null)
                dao.createOrUpdate((T) this);
        }
        catch (SQLException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        }
    }

    /**
     * Delete a row in our sqlite database.
     */
    private void deleteRow() {
        try {
            Dao<T, String> dao = getDao();
            if (dao != null)
                dao.deleteById(entityId);
        }
        catch (SQLException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        }
    }

    /**
     * Return a short debug string.
     * @return
     */
    public String getDebugString() {
        // 5 characters of the ID and the tag
        String id = entityId.substring(0, 5);

        // id is the first five characters of entityId, for example "3f2a9" from a 36-character
        // UUID. An entityId shorter than five characters throws StringIndexOutOfBoundsException.
        return String.format("%s - %s", id, TAG);
    }
}
