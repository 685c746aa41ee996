/*
 * Stores the names of a place's administrative areas, from country down to neighbourhood, as
 * public strings. The JSON constructor reads each field from the key of the same name, and
 * toJSONObject writes the non-null fields back under those same keys. getFriendlyName picks the
 * most specific non-empty name for display and adds a County or Parish suffix to county names.
 */
package ms.loop.loopsdk.profile;

import android.text.TextUtils;

import java.io.Serializable;

import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.util.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LoopLocale holds the administrative areas of a location, such as its
 * country, region and locality.
 */

public class LoopLocale implements Serializable {
    private static final String TAG = LoopLocale.class.getSimpleName();

    public boolean updated = false;

    public String country;
    public String region;
    public String macrocounty;
    public String county;
    public String metroarea;
    public String locality;
    public String localadmin;
    public String macrohood;
    public String neighbourhood;

    public LoopLocale() {
    }

    /**
     * Constructs a LoopLocale object from a JSON serialization.
     *
     * @param loopLocale
     *            The serialized representation a LoopLocale.
     */

    public LoopLocale(JSONObject loopLocale) {
        // Each key matches its field name and is the same key toJSONObject writes, so that
        // method's output can be passed back into this constructor.
        country = JSONHelper.safeGetString(loopLocale, "country");
        region = JSONHelper.safeGetString(loopLocale, "region");
        macrocounty = JSONHelper.safeGetString(loopLocale, "macrocounty");
        county = JSONHelper.safeGetString(loopLocale, "county");
        metroarea = JSONHelper.safeGetString(loopLocale, "metroarea");
        locality = JSONHelper.safeGetString(loopLocale, "locality");
        localadmin = JSONHelper.safeGetString(loopLocale, "localadmin");
        macrohood = JSONHelper.safeGetString(loopLocale, "macrohood");
        neighbourhood = JSONHelper.safeGetString(loopLocale, "neighbourhood");
    }

    /**
     * Checks neighbourhood, macrohood, localadmin, locality, metroarea, county, macrocounty,
     * region and country in that order, and returns the first one that is neither null nor empty,
     * or "unknown" when all of them are.
     */
    public String getFriendlyName() {
        String friendlyName = "unknown";

        if (!TextUtils.isEmpty(neighbourhood))
            friendlyName = neighbourhood;
        else if (!TextUtils.isEmpty(macrohood))
            friendlyName = macrohood;
        else if (!TextUtils.isEmpty(localadmin))
            friendlyName = localadmin;
        else if (!TextUtils.isEmpty(locality))
            friendlyName = locality;
        else if (!TextUtils.isEmpty(metroarea))
            friendlyName = metroarea;
        else if (!TextUtils.isEmpty(county)) {
            // The region picks the county's suffix: no region or any other region gives "County",
            // Alaska gives the bare name, and Louisiana gives "Parish". The match ignores case, so
            // county Orleans with region "louisiana" gives "Orleans Parish", and county Kern with
            // region California gives "Kern County".
            if (TextUtils.isEmpty(region)) {
                friendlyName = String.format("%s County", county);
            } else if (region.equalsIgnoreCase("Alaska")) {
                friendlyName = county;
            } else if (region.equalsIgnoreCase("Louisiana")) {
                friendlyName = String.format("%s Parish", county);
            } else {
                friendlyName = String.format("%s County", county);
            }
        } else if (!TextUtils.isEmpty(macrocounty))
            friendlyName = macrocounty;
        else if (!TextUtils.isEmpty(region))
            friendlyName = region;
        else if (!TextUtils.isEmpty(country))
            friendlyName = country;

        return friendlyName;
    }

    /**
     * Serializes to JSON.
     *
     * @return A JSON representation of the location.
     */

    public JSONObject toJSONObject() {
        // Null fields are left out, so the object has only the keys that were set; empty strings
        // are still written.
        JSONObject loopLocale = new JSONObject();

        try {
            if (country != null)
                loopLocale.put("country", country);

            if (region != null)
                loopLocale.put("region", region);

            if (macrocounty != null)
                loopLocale.put("macrocounty", macrocounty);

            if (county != null)
                loopLocale.put("county", county);

            if (metroarea != null)
                loopLocale.put("metroarea", metroarea);

            if (locality != null)
                loopLocale.put("locality", locality);

            if (localadmin != null)
                loopLocale.put("localadmin", localadmin);

            if (macrohood != null)
                loopLocale.put("macrohood", macrohood);

            if (neighbourhood != null)
                loopLocale.put("neighbourhood", neighbourhood);
        } catch (JSONException ex) {
            // On failure the error is logged and the partly filled object is still returned, so
            // callers never get null.
            Logger.log(TAG, Logger.INFO,
                    "unable to cast LoopLocale to JSONObject: " + ex.toString());
        }

        return loopLocale;
    }
}
