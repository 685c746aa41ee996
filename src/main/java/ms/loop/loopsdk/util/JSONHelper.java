package ms.loop.loopsdk.util;

import org.json.JSONObject;

/**
 * Reads values from a JSONObject without throwing: a missing key, a null value or a value of the
 * wrong kind gives the default.
 */
public class JSONHelper {

    public static String safeGetString(JSONObject obj, String key) {
        if (obj == null || key == null || obj.isNull(key)) {
            return null;
        }
        return obj.optString(key, null);
    }

    public static double safeGetDouble(JSONObject obj, String key) {
        return safeGetDouble(obj, key, 0d);
    }

    public static double safeGetDouble(JSONObject obj, String key, double defaultValue) {
        if (obj == null || key == null) {
            return defaultValue;
        }
        return obj.optDouble(key, defaultValue);
    }

    public static float safeGetFloat(JSONObject obj, String key, float defaultValue) {
        return (float) safeGetDouble(obj, key, defaultValue);
    }

    public static int safeGetInt(JSONObject obj, String key, int defaultValue) {
        if (obj == null || key == null) {
            return defaultValue;
        }
        return obj.optInt(key, defaultValue);
    }
}
