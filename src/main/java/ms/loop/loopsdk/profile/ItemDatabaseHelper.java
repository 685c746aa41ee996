package ms.loop.loopsdk.profile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.logging.Logger;

/**
 * There is one helper per item class, and all helpers share the "loop" database file. Each helper
 * creates its class's table when constructed.
 */
public class ItemDatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = ItemDatabaseHelper.class.getSimpleName();

    // name of the database file
    private static final String DATABASE_NAME = "loop";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 3;

    /**
     * Entries are never removed, so each helper lives as long as the process does.
     */
    private static final Map<Class<?>, ItemDatabaseHelper> itemDatabaseHelpers =
            new HashMap<Class<?>, ItemDatabaseHelper>();

    /**
     * This constructor creates the table from the itemClass input parameter.
     * @param context
     * @param itemClass
     */
    public ItemDatabaseHelper(Context context, Class<?> itemClass) {
        // onCreate and onUpgrade are empty, so tables are created only here. Raising
        // DATABASE_VERSION does not alter existing tables.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        try {
            TableUtils.createTableIfNotExists(connectionSource, itemClass);
        } catch (SQLException ex) {
            Logger.log(TAG, Logger.ERROR, ex.toString());
        }
    }

    public void onCreate(SQLiteDatabase database,
                         ConnectionSource connectionSource) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase,
                          ConnectionSource connectionSource,
                          int oldVersion,
                          int newVersion) {
    }

    public static ItemDatabaseHelper getHelper(Class<?> itemClass) {
        ItemDatabaseHelper helper = itemDatabaseHelpers.get(itemClass);
        if (helper != null) {
            return helper;
        }

        // LoopSDK.applicationContext must be set before the first call for any class.
        helper = new ItemDatabaseHelper(LoopSDK.applicationContext, itemClass);
        itemDatabaseHelpers.put(itemClass, helper);
        return helper;
    }

    /**
     * Does nothing; the cached helpers keep the database open.
     */
    public void close() {
    }

    /**
     * This is called to delete all rows of a table (class/item type), without
     * dropping the table.
     */
    public static void clearTable(Class<?> itemClass) {
        // only clear if this type is also in our list of dbHelpers
        if (itemDatabaseHelpers.containsKey(itemClass)) {
            // This does nothing for a class whose helper has not yet been created in this process.
            ItemDatabaseHelper helper = itemDatabaseHelpers.get(itemClass);
            try {
                TableUtils.clearTable(helper.getConnectionSource(), itemClass);
            } catch (SQLException ex) {
                Logger.log(TAG, Logger.ERROR, ex.toString());
            }
        }
    }
}
