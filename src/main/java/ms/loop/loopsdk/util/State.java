/*
 * Stores small values in one private SharedPreferences file through static typed getters and
 * setters keyed by string, and every call reaches the file through getSharedPrefs. On the first
 * such call in a process, if the app's package name matches ECHO_PACKAGE_NAME and the older
 * "preferences" file holds a "userId" key, its entries are copied into the SDK file and the old
 * file is cleared. Getters return 0, false, "" or null when a key is absent.
 * LoopSDK.applicationContext must be set before any method here runs.
 */
package ms.loop.loopsdk.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Map;

import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.logging.Logger;

/**
 * Shared preferences access from different Activities for sharing some states.
 */
public class State {

    private static final String TAG =
            State.class.getSimpleName();

    private static final String OLD_PREFERENCE_FILENAME = "preferences";
    private static final String SDK_PREFERENCE_FILENAME = "LoopSDK_Prefs";
    private static final String ECHO_PACKAGE_NAME = "com.doublelabs.androscreen.echo";

    /**
     * Only the first getSharedPrefs call in a process runs the migration check; later calls go
     * straight to the SDK file.
     */
    private static boolean checkedForMigration = false;

    private static SharedPreferences getSharedPrefs() {

        //If running on Echo, check if we need to migrate old data
        //This check only runs once per process
        if (!checkedForMigration) {
            Logger.log(TAG, Logger.INFO, "Checking SharedPreferences file for migration");

            // Set before the package and key checks, so an app that doesn't match, or an old file
            // without "userId", is not checked again.
            checkedForMigration = true;
            String appPackageName = LoopSDK.applicationContext.getPackageName();

            if (!TextUtils.isEmpty(appPackageName) && appPackageName.equalsIgnoreCase(ECHO_PACKAGE_NAME)) {
                SharedPreferences oldPrefs = LoopSDK.applicationContext.getSharedPreferences(OLD_PREFERENCE_FILENAME,
                                                                Activity.MODE_PRIVATE);

                if (oldPrefs != null) {
                    Logger.log(TAG, Logger.INFO, "Running on Echo and checking for migration data");

                    //Check if file has old data
                    if (oldPrefs.contains("userId")) {
                        return migrateSharedPrefs(oldPrefs);
                    }
                }
            }
        }

        // Both the migration path and this path return the same SDK file, so every getter and
        // setter works on one file.
        return LoopSDK.applicationContext.getSharedPreferences(SDK_PREFERENCE_FILENAME, Activity.MODE_PRIVATE);
    }

    private static SharedPreferences migrateSharedPrefs(SharedPreferences oldPrefs) {

        Logger.log(TAG, Logger.INFO, "Migrating SharedPreferences data from " + OLD_PREFERENCE_FILENAME
                                            + " file to " + SDK_PREFERENCE_FILENAME);

        SharedPreferences newPrefs = LoopSDK.applicationContext.getSharedPreferences(SDK_PREFERENCE_FILENAME,
                                                                    Activity.MODE_PRIVATE);
        SharedPreferences.Editor editorNew = newPrefs.edit();

        Map<String,?> all = oldPrefs.getAll();

        for(Map.Entry<String,?> x : all.entrySet()) {
            Logger.log(TAG, Logger.INFO, "Migrating SharedPreferences key: " + x.getKey());

            // Only Boolean, Float, Integer, Long and String values are copied; a value of any
            // other type matches no branch, yet the clear below still removes it from the old
            // file.
            if (x.getValue().getClass().equals(Boolean.class)) {
                editorNew.putBoolean(x.getKey(), (Boolean) x.getValue());
            } else if (x.getValue().getClass().equals(Float.class)) {
                editorNew.putFloat(x.getKey(), (Float) x.getValue());
            } else if (x.getValue().getClass().equals(Integer.class)) {
                editorNew.putInt(x.getKey(), (Integer) x.getValue());
            } else if (x.getValue().getClass().equals(Long.class)) {
                editorNew.putLong(x.getKey(), (Long) x.getValue());
            } else if (x.getValue().getClass().equals(String.class)) {
                editorNew.putString(x.getKey(), (String) x.getValue());
            }
        }

        Logger.log(TAG, Logger.INFO, "Migrating SharePreferences done - applying changes and clearing old data");

        // The new values are applied before the old file is cleared; apply() updates memory at
        // once and writes to disk later.
        editorNew.apply();
        oldPrefs.edit().clear().apply();

        return newPrefs;
    }

    public static int getInt(String key) {
        return getSharedPrefs().getInt(key, 0);
    }

    public static int getInt(String key, int defValue) {
        return getSharedPrefs().getInt(key, defValue);
    }

    public static float getFloat(String key) {return getSharedPrefs().getFloat(key, 0); }

    public static long getLong(String key) {
        return getSharedPrefs().getLong(key, 0);
    }

    /**
     * Differs from getString only in its default: "" instead of null for a missing key.
     */
    public static String getStringEmpty(String key) {
        return getSharedPrefs().getString(key, "");
    }

    public static String getString(String key) {
        return getSharedPrefs().getString(key, null);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getSharedPrefs().getBoolean(key, defValue);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Each setter fetches the file and applies a one-key edit, so a get right after a set sees the
     * new value even before it reaches disk.
     */
    public static void set(String key, float value) {getSharedPrefs().edit().putFloat(key, value).apply(); }

    public static void set(String key, int value) {
        getSharedPrefs().edit().putInt(key, value).apply();
    }

    public static void set(String key, long value) {
        getSharedPrefs().edit().putLong(key, value).apply();
    }

    public static void set(String key, String value) {
        getSharedPrefs().edit().putString(key, value).apply();
    }

    public static void set(String key, boolean value) {
        getSharedPrefs().edit().putBoolean(key, value).apply();
    }

    public static void remove(String key){
        getSharedPrefs().edit().remove(key).apply();
    }

    public static void clear(){
        // Empties the SDK file only; the old file is cleared solely during migration.
        getSharedPrefs().edit().clear().apply();
    }

}
