package ms.loop.loopsdk.profile;

import android.location.Location;
import android.util.Base64;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.providers.LoopLocationProvider;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.util.JSONHelper;
import ms.loop.loopsdk.util.LoopDate;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class that represents a "Known Location" in the Profile.
 * It is a composite of truncated geographic location coordinates,
 * Visits (dwell events), labels and a score based on the number
 * and duration of the Visits. A KnownLocation whose score exceeds
 * VALID_KNOWN_LOCATION_SCORE_THRESHOLD is valid.
 */
@DatabaseTable
public class KnownLocation extends Item {
    private final static String TAG = KnownLocation.class.getSimpleName();

    /**
     * Stored as a double but built from a float literal, so its value is the float nearest 0.8.
     */
    private final static double DEFAULT_CONFIRMED_LOCATION_SCORE = 0.8f;
    private final static int DEFAULT_NUMBER_OF_VISITS_TO_KEEP = 4 * 7; // 4 weeks * 7 days = 28
    private final static int DEFAULT_SIGNIFICANT_DIGITS_LOCATION = 3;
    private final static float DEFAULT_SIGNIFICANT_DIGITS_INCREMENT = 0.001f;
    //  7 minutes for a valid trip threshold
    private final static long MINUTES_FOR_VALID_TRIP_THRESHOLD = 7;
    /**
     * One visit alone gives a score of 0.4 / 28, about 0.014, which is above this threshold. So
     * any location with at least one visit or any label counts as valid.
     */
    private final static double VALID_KNOWN_LOCATION_SCORE_THRESHOLD = 0.001f;
    /*
    Nominal maximum number of minutes spent at a work or home location,
    used to normalise the work and home label scores
     */
    private final static long MAX_MINUTES_IN_WORK_LOCATION = TimeUnit.HOURS.toMinutes(60);
    private final static long MAX_MINUTES_IN_HOME_LOCATION = TimeUnit.HOURS.toMinutes(70);
    //  28 visits/locations max
    private final static long MAX_VISITS = DEFAULT_NUMBER_OF_VISITS_TO_KEEP;
    // Hours that must be exceeded in a work or home window before the label is added
    private final static int WORK_CLASSIFICATION_THRESHOLD_HOURS = 0;
    /**
     * With both thresholds at 0, any positive number of minutes in the window adds the label.
     */
    private final static int HOME_CLASSIFICATION_THRESHOLD_HOURS = 0;

    public static final long DEFAULT_RADIUS_IN_METERS = 50;
    /**
     * Each increment above 1 adds 10 m to the base radius, as computed in getComputedRadius.
     */
    public static final long DEFAULT_RADIUS_INCREMENT_IN_METERS = 10;

    public static final String CREATE_SIGNAL_NAME = "/location/place/update";
    public static final String CREATE_SIGNAL_NAMESPACE = "/loop/inference";
    public static final String CREATE_SIGNAL_METHOD = "device.processor";

    @DatabaseField public int outsideCount = 0;
    @DatabaseField public boolean entered = false;
    /**
     * -1 means no entry is open. createVisit opens a visit only while this is -1.
     */
    @DatabaseField public long lastEnteredAt = -1;
    @DatabaseField public long lastExitedAt = -1;
    @DatabaseField public int increment = 1;

    @DatabaseField public double latDegrees = 0;
    @DatabaseField public double longDegrees = 0;
    @DatabaseField public double radiusMeters = DEFAULT_RADIUS_IN_METERS;
    @DatabaseField(dataType = DataType.SERIALIZABLE) public Visits visits = new Visits();
    @DatabaseField(dataType = DataType.SERIALIZABLE) public Labels labels = new Labels();
    @DatabaseField(dataType = DataType.SERIALIZABLE) public GeospatialPoint lastEnteredPoint;
    @DatabaseField public double averageVisitLat;
    @DatabaseField public double averageVisitLong;

    public KnownLocation() {
        this.itemClass = KnownLocation.class;
    }

    public KnownLocation(ItemList parentItemList) {
        super(parentItemList);
        itemClass = KnownLocation.class;
    }

    public KnownLocation(ItemList parentItemList, JSONObject location) {
        super(parentItemList, location);

        // Coordinates must be truncated before generateEntityId below, because it reads these
        // fields.
        latDegrees = truncate(JSONHelper.safeGetDouble(location, "latDegrees"), DEFAULT_SIGNIFICANT_DIGITS_LOCATION);
        longDegrees = truncate(JSONHelper.safeGetDouble(location, "longDegrees"), DEFAULT_SIGNIFICANT_DIGITS_LOCATION);
        radiusMeters = JSONHelper.safeGetDouble(location, "radiusMeters");
        this.increment = JSONHelper.safeGetInt(location, "increment", 1);
        this.entityId = generateEntityId();

        try {
            JSONArray jsonPath;

            if (location.has("labels") &&               // has labels?
                    !location.isNull("labels") &&       // not null?
                    location.get("labels") instanceof JSONArray) {

                // classifyKnownLocation clears the labels at the end of this constructor, so
                // labels read here are replaced by ones derived from the visits.
                jsonPath = location.getJSONArray("labels");
                for (int i = 0; i < jsonPath.length(); i++)
                {
                    JSONObject label = jsonPath.getJSONObject(i);
                    labels.add(new Label(label));
                }
            }

            if (location.has("visits") &&               // has visits?
                    !location.isNull("visits") &&       // not null?
                    location.get("visits") instanceof JSONArray) {

                jsonPath = location.getJSONArray("visits");
                for (int i = 0; i < jsonPath.length(); i++)
                {
                    JSONObject visit = jsonPath.getJSONObject(i);
                    visits.add(new Visit(visit));
                }
            }

            if (location.has("averageVisitPoint") &&           // has avg visit point?
                    !location.isNull("averageVisitPoint") &&   // not null?
                    location.get("averageVisitPoint") instanceof JSONObject) {

                JSONObject averageVisitPointJSON = location.getJSONObject("averageVisitPoint");
                // This is overwritten by classifyKnownLocation whenever the visits yield an
                // average location.
                averageVisitLat = JSONHelper.safeGetDouble(averageVisitPointJSON,"latDegrees");
                averageVisitLong = JSONHelper.safeGetDouble(averageVisitPointJSON,"longDegrees");
            }
        }
        catch (JSONException e) {
            // If an element is malformed, parsing stops here. Labels, visits and fields read
            // before the error are kept.
            Logger.log(TAG, Logger.ERROR, e.toString());
        }

        // classify for anything not included in data from server
        classifyKnownLocation();

        itemClass = KnownLocation.class;
    }

    public KnownLocation(ItemList parentItemList, Location location) {
        super(parentItemList);

        latDegrees = truncate(location.getLatitude(), DEFAULT_SIGNIFICANT_DIGITS_LOCATION);
        longDegrees = truncate(location.getLongitude(), DEFAULT_SIGNIFICANT_DIGITS_LOCATION);
        // Increment 1 gives the base radius of the truncated cell with no increment added.
        setRadius(1);
        this.entityId = generateEntityId();

        classifyKnownLocation();

        itemClass = KnownLocation.class;
    }

    @Override
    protected String generateEntityId() {
        return createEntityId(latDegrees, longDegrees);
    }

    @Override
    public void update() {
        // 0,0 is treated as unset coordinates. Such an item is neither reclassified nor persisted.
        if (0 != latDegrees || 0 != longDegrees) {
            classifyKnownLocation();
            super.update();
        }
    }

    public boolean hasLabels() {
        return labels.size() > 0;
    }

    public boolean hasVisits() {
        return visits.size() > 0;
    }

    @Override
    protected Signal generateCreateSignal() {
        Signal signal = super.generateCreateSignal();
        signal.initialize(CREATE_SIGNAL_NAME, CREATE_SIGNAL_METHOD);
        signal.namespace = CREATE_SIGNAL_NAMESPACE;
        signal.put("latDegrees", this.latDegrees);
        signal.put("longDegrees", this.longDegrees);
        signal.put("radiusMeters", this.radiusMeters);
        signal.put("increment", this.increment);

        JSONArray labelArray = new JSONArray();

        for (Label label : this.labels.getLabels()) {
            labelArray.put(label.toJSONObject());
        }

        signal.put("labels", labelArray);

        JSONArray visitArray = new JSONArray();

        for (Visit visit : this.visits.getVisits()) {
            visitArray.put(visit.toJSONObject());
        }

        signal.put("visits", visitArray);

        // This is always sent, as 0,0 when no average visit point has been computed.
        JSONObject averageVisitPointJSON = new JSONObject();
        try {
            averageVisitPointJSON.put("latDegrees", this.averageVisitLat);
            averageVisitPointJSON.put("longDegrees", this.averageVisitLong);
        }
        catch (JSONException e) {
            Logger.log(TAG, Logger.ERROR, e.toString());
        }

        signal.put("averageVisitPoint", averageVisitPointJSON);

        return (signal);
    }

    public Location getLocation() {
        Location location = new Location("loop");
        location.setLatitude(latDegrees);
        location.setLongitude(longDegrees);
        return location;
    }

    public boolean isLocationInsideRadius(Location compared, double radius) {

        return getProbabilityLocationInsideRadius(compared, radius) > 0.9f;
    }

    public boolean isLocationInsideRadius(Location compared) {

        return isLocationInsideRadius(compared, radiusMeters);
    }

    public double getProbabilityLocationInsideRadius(Location compared) {

        return getProbabilityLocationInsideRadius(compared, radiusMeters);
    }

    public double getProbabilityLocationInsideRadius(Location compared, double radius) {

        // asymptotic normal distribution
        float[] distanceAndAccuracyMeters = getDistanceFromBoundaryToPoint(compared, radius);
        // a zero accuracy gives no usable distribution
        if (distanceAndAccuracyMeters[1] == 0) {
            // Returning 0 here makes the outside probability 1 for a fix that reports no accuracy.
            return 0;
        } else {
            // The distance to the boundary is modelled as normal, with mean (distance - radius)
            // and standard deviation equal to the accuracy. P(X <= 0) is the chance that the true
            // point lies inside. Example: 60 m away, radius 50, accuracy 20 gives mean 10, so P =
            // Phi(-0.5), about 0.31, which is not inside.
            NormalDistribution normalDistribution = new NormalDistribution(distanceAndAccuracyMeters[0], distanceAndAccuracyMeters[1]);
            try {
                return normalDistribution.cumulativeProbability(0);
            } catch (Exception e) {
                Logger.log(TAG, Logger.ERROR, e.toString());
                return 0;
            }
        }
    }

    public boolean isLocationOutsideRadius(Location compared) {
        return getProbabilityLocationOutsideRadius(compared) > 0.9f;
    }

    public double getProbabilityLocationOutsideRadius(Location compared) {
        return 1.0 - getProbabilityLocationInsideRadius(compared);
    }

    // compares one location against this one
    private float[] getDistanceFromBoundaryToPoint(Location compared) {

        // simple distance between two points minus the radius
        return getDistanceFromBoundaryToPoint(compared, radiusMeters);
    }

    private float[] getDistanceFromBoundaryToPoint(Location compared, double radius) {
        float[] distanceAndAccuracyMeters = new float[2];
        float[] distanceResults = new float[2];
        Location.distanceBetween(latDegrees, longDegrees, compared.getLatitude(), compared.getLongitude(), distanceResults);
        // distanceBetween writes the distance in metres to results[0]. The difference is negative
        // when the point lies within the radius.
        distanceAndAccuracyMeters[0] = (float) (distanceResults[0] - radius);
        double comparedLocationAccuracyMeters = compared.getAccuracy();
        distanceAndAccuracyMeters[1] = (float) comparedLocationAccuracyMeters;
        return distanceAndAccuracyMeters;
    }

    public boolean completeVisit(Location location) {

        boolean validVisit = false;

        // only a stay longer than MINUTES_FOR_VALID_TRIP_THRESHOLD counts as a visit
        if (location.getTime() - this.lastEnteredAt > TimeUnit.MINUTES.toMillis(MINUTES_FOR_VALID_TRIP_THRESHOLD) && this.lastEnteredPoint != null) {
            this.visits.add(new Visit(this.lastEnteredPoint, location.getTime()));
            sendDwellCreateSignal(location);
        }

        // without any visits, delete it
        if (this.visits.size() == 0) {
            // A location with no visits at all is removed and false is returned, for example when
            // its first stay was too short.
            this.delete();
        } else {
            // This restores the state that createVisit checks, so the next entry can open a new
            // visit. It runs before update() so the persisted row reflects the exit.
            this.entered = false;
            this.lastExitedAt = location.getTime();
            this.lastEnteredPoint = null;
            this.lastEnteredAt = -1;
            this.outsideCount = 0;

            update();

            // This is sent after update() so the signal carries the reclassified labels, score and
            // average point.
            sendCreateSignal();

            validVisit = true;
        }

        return (validVisit);
    }

    public void createVisit(Location location) {
        // this scenario implies that we are entering a new dwell zone
        if (this.lastEnteredAt == -1 && lastEnteredPoint == null && this.entered == false) {
            // A visit opens only when all three entry fields are in their reset state. Repeated
            // calls while inside change nothing.
            lastEnteredAt = location.getTime();
            entered = true;
            lastEnteredPoint = new GeospatialPoint(location);

            update();
        }
    }

    @Override
    public boolean isValid() {

        return score > VALID_KNOWN_LOCATION_SCORE_THRESHOLD;
    }

    public void classifyKnownLocation() {

        long workMins = 0;
        long homeMins = 0;

        for (Visit visit : this.visits.getVisits()) {
            long minutesTemp;

            minutesTemp = visit.minutesInWorkWindow();
                if (minutesTemp > 0) {
                workMins += minutesTemp;
            }

            minutesTemp = visit.minutesInHomeWindow();
            if (minutesTemp > 0) {
                homeMins += minutesTemp;
            }
        }

        // Labels are rebuilt from the visits on every call and are never accumulated.
        this.labels.clear();

        if (workMins > TimeUnit.HOURS.toMinutes(WORK_CLASSIFICATION_THRESHOLD_HOURS)) {
            // The score is not capped at 1. For example, 90 h of work-window minutes gives 5400 /
            // 3600 = 1.5.
            this.labels.add("work", ((double) workMins) / MAX_MINUTES_IN_WORK_LOCATION);
        }

        if (homeMins > TimeUnit.HOURS.toMinutes(HOME_CLASSIFICATION_THRESHOLD_HOURS)) {
            this.labels.add("home", ((double) homeMins) / MAX_MINUTES_IN_HOME_LOCATION);
        }

        if (this.visits.size() > 0) {
            Location averageVisitPoint = this.visits.getAverageVisitLocation();

            if (null != averageVisitPoint) {
                this.averageVisitLat = averageVisitPoint.getLatitude();
                this.averageVisitLong = averageVisitPoint.getLongitude();
            }
        }

        double workScore = 0f;
        double homeScore = 0f;

        for (Label label : this.labels) {
            if (label.name.equals("home")) {
                if (label.score > homeScore) {
                    homeScore = label.score;
                }
            }

            if (label.name.equals("work")) {
                if (label.score > workScore) {
                    workScore = label.score;
                }
            }
        }

        // Example: 14 visits, 1800 work minutes and 0 home minutes give 14/28 * 0.4 + 0.5 * 0.3 +
        // 0 = 0.2 + 0.15 = 0.35.
        this.score = (this.visits.size() / (double) MAX_VISITS * .4) + (.3 * workScore) + (.3 * homeScore);
    }

    @Override
    public String getDebugString() {
        // This requires a non-null entityId of at least five characters. A 32-byte HMAC in Base64
        // is 44 characters.
        String id = this.entityId.substring(0, 5);

        StringBuilder labelOutput = new StringBuilder();

        labelOutput.append(String.format(Locale.US, "%s(%.0fm@%d) - scr(%.3f) ", id, radiusMeters, increment, score));

        for (Label label : this.labels) {
            labelOutput.append(String.format(Locale.US, "- %s(%.3f) ", label.name, label.score));
        }

        labelOutput.append(String.format(Locale.US, "- v(%d@%d)", this.visits.size(), this.visits.durationInMinutes()));

        if (this.entered) {
            Location location = LoopLocationProvider.getLastLocation();
            double probability = this.getProbabilityLocationOutsideRadius(location);
            labelOutput.append(String.format(Locale.US, " - out(%d@%.2f)", this.outsideCount, probability));
        }

        return labelOutput.toString();
    }

    public static KnownLocation getKnownLocation(Location location) {
        // Enumerate the locations to see if the caluclated entityId is present
        // for this location, because the search is against entityId
        String entityId = KnownLocation.createEntityId(location.getLatitude(), location.getLongitude());
        Locations locations = Locations.createAndLoad(Locations.class, KnownLocation.class);

        // Every point in the same truncated cell has the same entityId, so they resolve to one
        // KnownLocation. Example: 47.61239,-122.33391 and 47.61201,-122.33302 both become
        // 47.612:-122.333.
        KnownLocation knownLocation = locations.byEntityId(entityId);

        if (knownLocation == null) {
            knownLocation = locations.createItem(location);

            Logger.log(TAG, Logger.INFO, "Creating new KnownLocation in getKnownLocation. Lat: " + location.getLatitude() + ", long: " + location.getLongitude());

            // The new location is persisted at once so later lookups for this cell find it.
            knownLocation.update();
        }

        return knownLocation;
    }

    public double getComputedRadiusNextIncrement() {
        return getComputedRadius(this.increment+1);
    }

    public double getComputedRadius(int increment) {
        // get the initial radius where increment has 0 effect
        // then increase it by increment
        double baseRadius = this.getDefaultRadius();
        // Example: increment 3 gives base + 10 * 2 = base + 20 m.
        return baseRadius + (DEFAULT_RADIUS_INCREMENT_IN_METERS * (increment-1));
    }

    private double getDefaultRadius() {
        // get the initial lat/long positions
        // and find a radius to a point increasing it
        double latDegrees = truncate(this.latDegrees, DEFAULT_SIGNIFICANT_DIGITS_LOCATION);
        double longDegrees = truncate(this.longDegrees, DEFAULT_SIGNIFICANT_DIGITS_LOCATION);
        Location pointA = new Location("computed");
        pointA.setLatitude(latDegrees);
        pointA.setLongitude(longDegrees);
        Location pointB = new Location("computed");
        pointB.setLatitude(latDegrees + DEFAULT_SIGNIFICANT_DIGITS_INCREMENT);
        pointB.setLongitude(longDegrees + DEFAULT_SIGNIFICANT_DIGITS_INCREMENT);
        // The radius is the diagonal of one 0.001-degree cell, so it shrinks with latitude. At
        // latitude 47.6 it is about 111 m north by 75 m east, which rounds to about 134 m. At the
        // equator it is about 157 m.
        return Math.round(pointA.distanceTo(pointB));
    }

    public void setRadius(int increment) {
        radiusMeters = this.getComputedRadius(increment);
        this.increment = increment;
    }

    public double increaseRadiusToNextIncrement() {
        // increase the radius to the next increment
        setRadius(this.increment+1);
        return this.radiusMeters;
    }

    private void sendDwellCreateSignal(Location location) {
        Signal signal = new Signal("/loop/inference", "/location/dwell", "device.processor");
        signal.put("latDegrees", location.getLatitude());
        signal.put("longDegrees", location.getLongitude());
        signal.put("accuracyMeters", location.getAccuracy());
        signal.put("altitudeMeters", location.getAltitude());
        signal.put("startTime", LoopDate.dateToString(this.lastEnteredAt));
        signal.put("endTime", LoopDate.dateToString(location.getTime()));

        LoopSDK.processSignal(signal);
    }

    public static String createEntityId(double latDegrees, double longDegrees) {

        if (0 == latDegrees && 0 == longDegrees) {
            // possibility that our latDegrees and longDegrees were not yet set, create a unique id to not dupe
            // the null point.
            return createEntityId();
        }

        // intentionally do not set instance level latDegrees and longDegrees as this is a static binding for the purpose of entityId
        latDegrees = truncate(latDegrees, DEFAULT_SIGNIFICANT_DIGITS_LOCATION);
        longDegrees = truncate(longDegrees, DEFAULT_SIGNIFICANT_DIGITS_LOCATION);
        String encoded = null;

        // At most four decimals are printed and trailing zeros are dropped, so 47.600 formats as
        // "47.6". After truncation to three digits, the rounding mode has no digits to round.
        DecimalFormat df = new DecimalFormat("#.####");
        df.setRoundingMode(RoundingMode.HALF_UP);

        String message = df.format(latDegrees);
        message = message.concat(":").concat(df.format(longDegrees));

        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");

            // The key is LoopSDK.userId, so one cell gives a stable id for a given user but a
            // different id for each user.
            SecretKeySpec secret_key = new SecretKeySpec(LoopSDK.userId.getBytes("UTF-8"), "HmacSHA256");
            sha256_HMAC.init(secret_key);

            byte[] bytes = sha256_HMAC.doFinal(message.getBytes("UTF-8"));
            encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);

            Logger.log(TAG, Logger.INFO, "createEntityId: " + encoded + ", lat: " + latDegrees + ", long: " + longDegrees);
        } catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e) {
            Logger.log(TAG, Logger.ERROR, e.toString());
        }

        // This is null when the HMAC cannot be set up.
        return encoded;
    }

    private static double truncate(double number, int precision) {
        if (precision < 0) throw new IllegalArgumentException("Invalid argument places: " + precision);

        // The cast to long truncates toward zero, not down. 47.61289 becomes 47.612 and -122.33391
        // becomes -122.333.
        // The decimal point is moved in decimal, so a value that is already truncated, such as
        // 1.001, keeps its last digit instead of becoming 1000.9999... and then 1.0.
        long factor = (long) Math.pow(10, precision);
        number = BigDecimal.valueOf(number).movePointRight(precision).doubleValue();
        long tmp = (long) number;
        return (double) tmp / factor;
    }
}
