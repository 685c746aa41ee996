package ms.loop.loopsdk.signal;

import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import ms.loop.loopsdk.api.LoopApiHelper;
import ms.loop.loopsdk.core.ILoopServiceCallback;
import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.profile.ItemDatabaseHelper;
import ms.loop.loopsdk.providers.LoopLocationProvider;
import ms.loop.loopsdk.util.JSONHelper;
import ms.loop.loopsdk.util.JSONObjectOrmLitePersister;
import ms.loop.loopsdk.util.LoopDate;
import ms.loop.loopsdk.util.LoopError;
import ms.loop.loopsdk.util.PropertyNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Signal is identified by its namespace, name and method and carries JSON data.
 * Each Signal may have a variety of keys associated with it.
 */
@DatabaseTable()
public class Signal {
    private static final String TAG = Signal.class.getSimpleName();
    /**
     * Signatures join their parts with this character. isPathMatch splits on both "|" and "/", so
     * each signature part and each name segment counts as one path level.
     */
    private static final String SIGNAL_SEPARATOR_CHARACTER = "|";

    /**
     * entity Id which consists of uuid to uniquely identity signal in the queue
     */
    @DatabaseField(id = true)
    public String entityId;

    /**
     * Historical signals are left out when the next signals are read from the queue.
     */
    @DatabaseField
    public boolean historical = false;

    /**
     * The namespace of the signal, /loop/runtime by default.
     */
    @DatabaseField
    public String namespace = "/loop/runtime";

    /**
     * The name of the signal.
     */
    @DatabaseField
    public String name;

    /**
     * The method invoked for this signal
     */
    @DatabaseField
    public String method;

    /**
     * The date this signal was created.
     */
    @DatabaseField
    public String createdAt;

    /**
     * The JSON data stored with the signal.
     */
    @DatabaseField(persisterClass = JSONObjectOrmLitePersister.class)
    public JSONObject data;

    /**
     * Construct an empty signal in the /loop/runtime namespace.
     */
    public Signal() {
        this.namespace = "/loop/runtime";
        this.data = new JSONObject();
        this.createdAt = LoopDate.getCurrentDateString();

        // A fresh random UUID is the table's primary key. createOrUpdate and delete match rows by
        // it, so every new instance is a distinct queue row.
        this.entityId = generateEntityId();
    }

    /**
     * Construct a signal from its JSON form.
     * @param rawSignal The JSONObject initializing the signal
     */
    public Signal(JSONObject rawSignal) {
        try {
            // The id is always generated and never read from the JSON, so parsing the same
            // serialized signal twice gives two separate queue rows.
            this.entityId = generateEntityId();
            this.name = JSONHelper.safeGetString(rawSignal, "name");
            this.namespace = JSONHelper.safeGetString(rawSignal, "namespace");
            this.method = JSONHelper.safeGetString(rawSignal, "method");
            this.createdAt = JSONHelper.safeGetString(rawSignal, "createdAt");
            // If "data" is missing or not an object, the exception is logged and data stays null.
            // Fields assigned before this line keep their values.
            this.data = rawSignal.getJSONObject("data");
        } catch (JSONException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString(), rawSignal);
        }
    }

    /**
     * Construct a signal with /loop/runtime as the namespace.
     *
     * @param name The name term of the signal.
     * @param method The method term of the signal.
     */
    public Signal(String name, String method) {
        this.namespace = "/loop/runtime";
        this.data = new JSONObject();
        this.createdAt = LoopDate.getCurrentDateString();
        this.entityId = generateEntityId();

        // initialize(name, method) reuses this.namespace, so namespace must already be set by this
        // point.
        initialize(name, method);
    }

    /**
     * Construct the signal with a specified namespace
     *
     * @param namespace The namespace for the signal.
     * @param name The name term of the signal.
     * @param method The method term of the signal.
     */
    public Signal(String namespace, String name, String method) {
        this.data = new JSONObject();
        this.createdAt = LoopDate.getCurrentDateString();
        this.entityId = generateEntityId();
        // This must come before initialize(), which reads this.namespace and writes it back.
        this.namespace = namespace;

        initialize(name, method);
    }

    /**
     * Clones the signal, including a new JSONObject for data.
     *
     * @return The clone of this signal.
     */
    @Override
    public Signal clone() {
        // The clone comes from the no-arg constructor, so it gets its own entityId and historical
        // is false. Only name, namespace, method, createdAt and data are copied.
        Signal signalClone = new Signal();
        signalClone.name = this.name;
        signalClone.namespace = this.namespace;
        signalClone.method = this.method;
        signalClone.createdAt = this.createdAt;
        try {
            // The string round trip gives the clone its own data object, so changes to one
            // signal's data never show in the other. On failure the method returns null, not a
            // partial clone.
            signalClone.data = new JSONObject(this.data.toString());
        } catch (JSONException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString(), data);
            return null;
        }

        return signalClone;
    }

    /**
     * The date this signal was created at.
     *
     * @return Date object for the date this signal was created.
     */
    public Date getCreatedAt() {
        // createdAt is stored as an ISO 8601 string and parsed on each call.
        return LoopDate.parseDateFrom8601(this.createdAt);
    }

    /**
     * Initialize the signal.
     *
     * @param name The name term of the signal
     * @param method The method term of the signal.
     */
    public void initialize(String name, String method) {
        this.initialize(this.namespace, name, null, method);
    }

    /**
     * Initialize the signal.
     *
     * @param name The name term of the signal
     * @param action The action term of the signal
     * @param method The method term of the signal.
     */
    public void initialize(String name, String action, String method) {
        this.initialize(this.namespace, name, action, method);
    }

    /**
     * A non-empty action is appended as an extra path level. For example, name "social" with
     * action "post" gives "social/post". A null or empty action leaves the name unchanged.
     */
    protected void initialize(String namespace, String name, String action, String method) {
        this.namespace = namespace;
        this.method = method;

        if (TextUtils.isEmpty(action)) {
            this.name = name;
        } else {
            this.name = name + "/" + action;
        }
    }

    /*
     * Generate and assign entity Id to a signal
     * @return entity Id string
    */
    protected String generateEntityId() {
        return UUID.randomUUID().toString();
    }

    /*
    * Create a signature from namespace, name and method.
    */
    public static String createSignature(String namespace, String name, String method) {
        // For example, ("/loop/runtime", "location", "update") gives
        // "/loop/runtime|location|update". A null part is formatted as the text "null".
        return String.format("%s%s%s%s%s", namespace, SIGNAL_SEPARATOR_CHARACTER, name, SIGNAL_SEPARATOR_CHARACTER, method);
    }

    /**
     * The signature string used to identify the signal.
     *
     * @return The signature string for this signal.
     */
    public String getSignature() {
        return String.format("%s%s%s%s%s", this.namespace, SIGNAL_SEPARATOR_CHARACTER, this.name, SIGNAL_SEPARATOR_CHARACTER, this.method);
    }

    /**
     * The signature string used to identify the signal without its method.
     *
     * @return The signature string without method.
     */
    public String getSignatureWithoutMethod() {
        return String.format("%s%s%s", this.namespace, SIGNAL_SEPARATOR_CHARACTER, this.name);
    }

    /**
     * Check if the property exists in the signal.
     *
     * @param propertyName The name of the property.
     * @return Returns true if it exists otherwise false.
     */
    public boolean hasProperty(String propertyName) {
        // A null or empty key always reports false, even if data holds such a key.
        return !TextUtils.isEmpty(propertyName) && this.data.has(propertyName);
    }

    /**
     * Put a key value into the signal.
     *
     * @param key The key to call the value.
     * @param value The value to be inserted for this key.
     */
    public void put(String key, JSONArray value) {
        // Empty arrays are dropped so the key is never stored without values. value must be
        // non-null, because length() is called on it.
        if (TextUtils.isEmpty(key) || value.length() == 0) {
            Logger.log(TAG, Logger.WARNING, "Tried to put property (%s) with null/empty key or empty array value", key);
            return;
        }

        try {
            this.data.put(key, value);
        } catch (JSONException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        }
    }

    /**
     * Any JSON-compatible value is accepted. With org.json, a null value removes the key, and a
     * NaN or infinite number throws JSONException, which is logged here.
     */
    public void put(String key, Object value) {
        if (TextUtils.isEmpty(key)) {
            Logger.log(TAG, Logger.WARNING, "Tried to put property (%s) with null or empty key", key);
            return;
        }

        try {
            this.data.put(key, value);
        } catch (JSONException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        }
    }

    /**
     * Safely retrieve the value under the key from the signal.
     *
     * @param key The name of the key to retrieve the value from.
     * @return The string value if exists, otherwise returns empty String.
     */
    public String safeGetString(String key) {
        String value = JSONHelper.safeGetString(data, key);

        // A missing key, a null value and an empty string all come back as "".
        return TextUtils.isEmpty(value) ? "" : value;
    }

    /**
     * Safely retrieve the value under the key from the signal.
     *
     * @param key The name of the key to retrieve the value from.
     * @return The double value if exists, otherwise returns zero.
     */
    public double safeGetDouble(String key) {
        return safeGetDouble(key, 0d);
    }

    /**
     * Safely retrieve the value under the key from the signal.
     *
     * @param key The name of the key to retrieve the value from.
     * @param defaultValue The value to return if it does not exist under the key.
     * @return The double value if exists, otherwise returns the default value.
     */
    public double safeGetDouble(String key, Double defaultValue) {
        return JSONHelper.safeGetDouble(data, key, defaultValue);
    }

    /**
     * Safely retrieve the value under the key from the signal.
     *
     * @param name The name of the key to retrieve the value from.
     * @return The float value if exists, otherwise returns zero.
     */
    public float safeGetFloat(String name) {
        return JSONHelper.safeGetFloat(data, name, 0);
    }

    /**
     * Safely retrieve the value under the key from the signal.
     *
     * @param name The name of the key to retrieve the value from.
     * @param defaultValue The value to return if it does not exist under the key.
     * @return The float value if exists, otherwise returns the default value.
     */
    public float safeGetFloat(String name, float defaultValue) {
        return JSONHelper.safeGetFloat(data, name, defaultValue);
    }

    /**
     * Safely retrieve the value under the key from the signal.
     *
     * @param key The name of the key to retrieve the value from.
     * @return The value if it exists under the specified key.
     * @throws PropertyNotFoundException thrown when the value does not exist for specified key.
     */
    public String getString(String key) throws PropertyNotFoundException {
        try {
            // Every typed getter follows one rule: an empty key, a missing key or a value that
            // cannot be converted raises PropertyNotFoundException. Values are never returned as
            // null for a missing key.
            if (TextUtils.isEmpty(key)) throwPropertyNotFound(key);
            else {
                return data.getString(key);
            }
        } catch (JSONException ex) {
            throwPropertyNotFound(key);
        }

        // Reached only if an override of throwPropertyNotFound returns without throwing.
        return null;
    }

    /**
     * Safely retrieve the value under the key from the signal.
     *
     * @param key The name of the key to retrieve the value from.
     * @return The value if it exists under the specified key.
     * @throws PropertyNotFoundException thrown when the value does not exist for specified key.
     */
    public Double getDouble(String key) throws PropertyNotFoundException {
        try {
            if (TextUtils.isEmpty(key)) throwPropertyNotFound(key);
            else {
                return data.getDouble(key);
            }
        } catch (JSONException ex) {
            throwPropertyNotFound(key);
        }

        return null;
    }

    /**
     * Safely retrieve the value under the key from the signal.
     *
     * @param key The name of the key to retrieve the value from.
     * @return The value if it exists under the specified key.
     * @throws PropertyNotFoundException thrown when the value does not exist for specified key.
     */
    public Float getFloat(String key) throws PropertyNotFoundException {
        try {
            if (TextUtils.isEmpty(key)) throwPropertyNotFound(key);
            else {
                // The value is read as a double and then narrowed, so precision beyond float range
                // or digits is lost.
                return (float)data.getDouble(key);
            }
        } catch (JSONException ex) {
            throwPropertyNotFound(key);
        }

        return null;
    }

    /**
     * Safely retrieve the value under the key from the signal.
     *
     * @param key The name of the key to retrieve the value from.
     * @return The value if it exists under the specified key.
     * @throws PropertyNotFoundException thrown when the value does not exist for specified key.
     */
    public Integer getInt(String key) throws PropertyNotFoundException {
        try {
            if (TextUtils.isEmpty(key)) throwPropertyNotFound(key);
            else {
                // org.json converts numeric values and numeric strings here. A fractional value
                // such as 2.7 comes back as 2.
                return data.getInt(key);
            }
        } catch (JSONException ex) {
            throwPropertyNotFound(key);
        }

        return null;
    }

    /**
     * Safely retrieve the value under the key from the signal.
     *
     * @param key The name of the key to retrieve the value from.
     * @return The value if it exists under the specified key.
     * @throws PropertyNotFoundException thrown when the value does not exist for specified key.
     */
    public Boolean getBoolean(String key) throws PropertyNotFoundException {
        try {
            if (TextUtils.isEmpty(key)) throwPropertyNotFound(key);
            else {
                return data.getBoolean(key);
            }
        } catch (JSONException ex) {
            throwPropertyNotFound(key);
        }

        return null;
    }

    /**
     * Safely retrieve the value under the key from the signal.
     *
     * @param key The name of the key to retrieve the value from.
     * @return The value if it exists under the specified key.
     * @throws PropertyNotFoundException thrown when the value does not exist for specified key.
     */
    public JSONArray getJSONArray(String key) throws PropertyNotFoundException {
        try {
            if (!TextUtils.isEmpty(key)) return data.getJSONArray(key);
            else throwPropertyNotFound(key);
        } catch (JSONException ex) {
            throwPropertyNotFound(key);
        }

        // As with the null returns in the other getters, this is reached only if
        // throwPropertyNotFound does not throw.
        return new JSONArray();
    }

    /**
     * Safely retrieve the value under the key from the signal.
     *
     * @param key The name of the key to retrieve the value from.
     * @return The value if it exists under the specified key.
     * @throws PropertyNotFoundException thrown when the value does not exist for specified key.
     */
    public JSONObject getJSONObject(String key) throws PropertyNotFoundException {
        try {
            if (!TextUtils.isEmpty(key)) return data.getJSONObject(key);
            else throwPropertyNotFound(key);
        } catch (JSONException ex) {
            throwPropertyNotFound(key);
        }

        return new JSONObject();
    }

    /**
     * Safely retrieve the value under the key from the signal.
     *
     * @param key The name of the key to retrieve the value from.
     * @return The value if it exists under the specified key.
     * @throws PropertyNotFoundException thrown when the value does not exist for specified key.
     */
    public Long getLong(String key) throws PropertyNotFoundException {
        try {
            if (TextUtils.isEmpty(key)) throwPropertyNotFound(key);
            else {
                return data.getLong(key);
            }
        } catch (JSONException ex) {
            throwPropertyNotFound(key);
        }

        return null;
    }

    /**
     * Safely retrieve the value under the key from the signal.
     *
     * @param key The name of the key to retrieve the value from.
     * @return The value if it exists under the specified key.
     * @throws PropertyNotFoundException thrown when the value does not exist for specified key.
     */
    public Object get(String key) throws PropertyNotFoundException {
        try {
            if (TextUtils.isEmpty(key)) throwPropertyNotFound(key);
            else {
                return data.get(key);
            }
        } catch (JSONException ex) {
            throwPropertyNotFound(key);
        }

        return null;
    }

    /**
     * Adds the specified location to the "location" key. Uses the following keys:
     * - latDegrees
     * - longDegrees
     * - accuracyMeters
     * - altitudeMeters
     * - speedMetersPerSecond
     * - createdAt
     *
     * @param location The location to add to the signal.
     */
    public void addLocation(Location location) {
        // A null location is ignored. A non-null one replaces any existing "location" entry as a
        // whole.
        if (location != null) {
            try {
                JSONObject locationJSONObject = new JSONObject();
                locationJSONObject.put("latDegrees", location.getLatitude());
                locationJSONObject.put("longDegrees", location.getLongitude());
                locationJSONObject.put("accuracyMeters", location.getAccuracy());
                locationJSONObject.put("altitudeMeters", location.getAltitude());
                locationJSONObject.put("speedMetersPerSecond", location.getSpeed());
                // This timestamp is the time of the location fix, not the signal's createdAt.
                locationJSONObject.put("createdAt", LoopDate.dateToString(location.getTime()));
                this.data.put("location", locationJSONObject);
            } catch (JSONException ex) {
                Logger.log(TAG, Logger.ERROR, ex.toString());
            }
        }
    }

    /**
     * Add the last location known to the LoopLocationProvider.
     */
    public void addLocation() {
        // If no location is known yet, addLocation(null) adds nothing.
        Location location = LoopLocationProvider.getLastLocation();
        addLocation(location);
    }

    public void putIntFromIntent(Intent intent, String extraName) {
        if (intent != null && !TextUtils.isEmpty(extraName) && intent.hasExtra(extraName)) {
            // hasExtra is checked first, so the -1 default is stored only when the extra exists
            // but is not an int.
            put(extraName, intent.getIntExtra(extraName, -1));
        }
    }

    public void putStringFromIntent(Intent intent, String extraName) {
        if (intent != null && !TextUtils.isEmpty(extraName) && intent.hasExtra(extraName)) {
            String str = intent.getStringExtra(extraName);
            // Empty or null string extras are skipped rather than stored as empty values.
            if (!TextUtils.isEmpty(str)) put(extraName, str);
        }
    }

    /**
     * entityId and historical are not serialized. Reading the result back through
     * Signal(JSONObject) therefore produces a new id.
     */
    public JSONObject serialize() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", this.name);
            obj.put("namespace", this.namespace);
            obj.put("method", this.method);
            obj.put("createdAt", this.createdAt);
            obj.put("data", this.data);
        } catch (JSONException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        }

        return obj;
    }

    public String getDebugString() {
        return this.getSignature();
    }

    protected void throwPropertyNotFound(String key) throws PropertyNotFoundException {
        throw new PropertyNotFoundException("No property named: " + key);
    }

    /**
     * Rows are matched by entityId. Returns false both when no row matched and when the database
     * call failed.
     */
    public boolean delete() {
        int rowsAffected = 0;
        try {
            ItemDatabaseHelper databaseHelper = ItemDatabaseHelper.getHelper(Signal.class);
            Dao<Signal, String> dao = databaseHelper.getDao(Signal.class);
            rowsAffected = dao.delete(this);
        } catch (java.sql.SQLException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        }

        return rowsAffected > 0;
    }

    public static long getSignalCount() {
        long result = 0;
        try {
            ItemDatabaseHelper databaseHelper = ItemDatabaseHelper.getHelper(Signal.class);
            Dao<Signal, String> dao = databaseHelper.getDao(Signal.class);
            result = dao.countOf();
        } catch (java.sql.SQLException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        }

        return result;
    }

    /**
     * Returns the oldest non-historical signals first, at most limit of them. An empty list means
     * either nothing is queued or the query failed.
     */
    public static List<Signal> getNextSignals(long limit){
        List<Signal> signals = new ArrayList<Signal>();
        try {
            ItemDatabaseHelper databaseHelper = ItemDatabaseHelper.getHelper(Signal.class);
            Dao<Signal, String> dao = databaseHelper.getDao(Signal.class);
            QueryBuilder<Signal, String> queryBuilder = dao.queryBuilder();
            queryBuilder.limit(limit);

            Where<Signal, String> where = queryBuilder.where();
            where.eq("historical", false);

            queryBuilder.orderBy("createdAt", true);

            PreparedQuery<Signal> preparedQuery = queryBuilder.prepare();

            signals = dao.query(preparedQuery);

        } catch (java.sql.SQLException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        }

        return signals;
    }

    public void insertToQueue() {
        try {
            ItemDatabaseHelper databaseHelper = ItemDatabaseHelper.getHelper(Signal.class);
            Dao<Signal, String> signalDao = databaseHelper.getDao(Signal.class);
            // createOrUpdate keys on entityId, so queueing the same instance twice updates one row
            // instead of adding a duplicate.
            signalDao.createOrUpdate(this);
        } catch (java.sql.SQLException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        }
    }

    public void send() {
        List<Signal> sendingSignals = new ArrayList<Signal>();
        sendingSignals.add(this);

        // Nothing is stored when the upload succeeds. Only a failed realtime upload puts this
        // signal in the queue.
        LoopApiHelper.postSignals(sendingSignals, LoopApiHelper.Requestor.Realtime, new ILoopServiceCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {}

            @Override
            public void onError(LoopError error) {
                Logger.log(TAG, Logger.WARNING, "Failed to upload signal: " + Signal.this.getSignature() + ", inserting into queue" );
                Signal.this.insertToQueue();
            }
        });
    }

    public static int deleteNextSignals(Collection<Signal> collection) {
        int rowsDeleted = 0;
        try {
            ItemDatabaseHelper databaseHelper = ItemDatabaseHelper.getHelper(Signal.class);
            Dao<Signal, String> signalDao = databaseHelper.getDao(Signal.class);
            // Rows are matched by each signal's entityId. Returns 0 when the delete throws.
            rowsDeleted = signalDao.delete(collection);
        } catch (java.sql.SQLException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        }

        return rowsDeleted;
    }

    public static void deleteAllSignals() {
        ItemDatabaseHelper.clearTable(Signal.class);
    }

    public static long deleteNextSignals(long limit) {
        // This deletes the same selection getNextSignals(limit) returns: the oldest non-historical
        // rows.
        List<Signal> signals = getNextSignals(limit);
        return deleteNextSignals(signals);
    }

    /*
        Check for wildcard matches
    */
    public static boolean isPathMatch(String actualPath, String comparePath) {
        // A path matches only if both sides are non-empty. Without "*" the match is exact string
        // equality.
        if (TextUtils.isEmpty(actualPath) || TextUtils.isEmpty(comparePath)) return false;

        if (comparePath.contains("*")) {
            // check for wildcard at root
            if (comparePath.equals("*")) return true;

            // A leading "/" yields an empty first token. For example, "/social/facebook" splits
            // into ["", "social", "facebook"], so both paths need the same leading form to line
            // up.
            String[] actualPathTokens = actualPath.split("[|/]"); // /social/facebook
            String[] comparePathTokens = comparePath.split("[|/]"); // /social/*/test

            // check for overall level match
            if (!comparePathTokens[comparePathTokens.length - 1].equals("*") && actualPathTokens.length != comparePathTokens.length) return false;

            for (int i=0; i<actualPathTokens.length; ++i) {
                // a level matches either 1 to 1 or by a wildcard
                if (!actualPathTokens[i].equals(comparePathTokens[i]) && !comparePathTokens[i].equals("*")) return false;

                // a trailing * matches any children below this node
                if (comparePathTokens[i].equals("*") && comparePathTokens.length - 1 == i) return true;
            }

            // every level matched, with wildcards standing for single levels
            return actualPathTokens.length == comparePathTokens.length;
        } else {
            return actualPath.equals(comparePath);
        }
    }
}
