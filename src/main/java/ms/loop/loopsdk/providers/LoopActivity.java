/*
 * Holds one detected activity as an integer code plus a float confidence, starting at UNKNOWN with
 * 0. A static lookup turns codes into lowercase names, and both the instance name method and the
 * debug string reuse it.
 */
package ms.loop.loopsdk.providers;

import java.util.Locale;

import ms.loop.loopsdk.signal.Signal;

public class LoopActivity
{
    /// CONSTANTS ... ///
    private static final String TAG = LoopActivity.class.getSimpleName();
    
    /**
     * The codes are not in declaration order, and FLYING sits apart at 999; any new code must also
     * be listed in getActivityAsString, or it reads as "unknown".
     */
    public static final int UNKNOWN = 4;
    public static final int DRIVING = 0;
    public static final int ON_FOOT = 2;
    public static final int RUNNING = 8;
    public static final int STILL = 3;
    public static final int TILTING = 5;
    public static final int WALKING = 7;
    public static final int BICYCLING = 1;
    public static final int FLYING = 999;

    /// MEMBERS ... ///
    private int activity = UNKNOWN;
    private float confidence = 0.0f;

    /// METHODS ... ///

    public LoopActivity()
    {
        // do nothing.
    }

    public LoopActivity(int activity, float confidence)
    {
        this.activity = activity;
        this.confidence = confidence;
    }

    public LoopActivity(Signal signal)
    {
    }

    public void reset()
    {
        this.activity = UNKNOWN;
        this.confidence = 0.0f;
    }


    // quick comparison.
    public boolean isEqual(LoopActivity other)
    {
        boolean result = false;
        
        // Matches only when the code and the confidence are exactly equal, so 0.5f and 0.50001f
        // differ; other must not be null.
        if(other.activity == this.activity && other.confidence == this.confidence)
            result = true;
        
        return result;
    }



    /// GETTERS / SETTERS -------------------------------------------------------------------------
    public int getActivity()
    {
        return activity;
    }   // getActivity

    public void setActivity(int activity)
    {
        this.activity = activity;
    }   // setActivity
    
    public void setConfidence(float confidence)
    {
        this.confidence = confidence;
    }
    
    public float getConfidence()
    {
        return this.confidence;
    }   // getConfidence


    public static String getActivityAsString(int activity)
    {
        String result;

        // convert to string
        switch (activity)
        {
            // A code not listed, such as 6, goes through default into the UNKNOWN case and yields
            // "unknown".
            default:
            case UNKNOWN: result = "unknown"; break;
            case DRIVING: result = "driving"; break;
            case FLYING: result = "flying"; break;
            case BICYCLING: result = "bicycle"; break;
            // WALKING and ON_FOOT share the name "walking", so the name cannot tell them apart.
            case WALKING:
            case ON_FOOT: result = "walking"; break;
            case STILL: result = "still"; break;
            case TILTING: result = "tilting"; break;
            case RUNNING: result = "running"; break;
        }

        return result;
    }

    public String getActivityAsString()
    {
        return getActivityAsString(activity);
    }

    public String getDebugString()
    {
        // Locale.US keeps a dot as the decimal separator; DRIVING with confidence 0.75 gives
        // "activity: driving = 0.75".
        return String.format(Locale.US, "activity: %s = %.02f", getActivityAsString(), confidence);
    }

}   // LoopActivity
