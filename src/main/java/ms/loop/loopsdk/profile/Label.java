package ms.loop.loopsdk.profile;

import java.io.Serializable;

import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.util.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The natural order is descending by score, so sorting puts the highest score first.
 */
public class Label implements Serializable, Comparable<Label>{
    private final static String TAG = Label.class.getSimpleName();

    public String name = "unknown";
    public double score = 0;

    public Label(String name, double score) {
        this.name = name;
        this.score = score;
    }

    public Label(JSONObject jsonObject) {
        this.name = JSONHelper.safeGetString(jsonObject, "name");
        this.score = JSONHelper.safeGetDouble(jsonObject,"score");
    }

    /**
     * Score stays 0.
     */
    public Label(String name) {
        this.name = name;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("name", this.name);
            jsonObject.put("score", this.score);
        }
        catch (JSONException e) {
            Logger.log(TAG, Logger.INFO, "Unable to convert Label to JSONObject: " + e.toString());
        }

        return jsonObject;
    }

    @Override
    public int compareTo(Label another) {
        // A higher score sorts first. Equal scores compare as 0, and Collections.sort is stable,
        // so they keep their insertion order.
        if(this.score > another.score){
            return -1;
        }else if (this.score < another.score) {
            return 1;
        }else{
            return 0;
        }

    }
}
