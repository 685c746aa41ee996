/*
 * Stores remote log events in a local database and uploads them in batches of up to 100. log
 * stamps the severity onto the event and stores it, but only while LoopSDK logging is enabled.
 * sendLogglyBatch reads a batch and posts it. On success it deletes as many events as the server
 * reports uploaded, and it repeats while batches come back full.
 */
package ms.loop.loopsdk.logging;

import ms.loop.loopsdk.api.LoopApiHelper;
import ms.loop.loopsdk.core.ILoopServiceCallback;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.util.LoopError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Loggly {

    private static final String TAG = Loggly.class.getSimpleName();
    private static final int EVENT_BATCH_UPLOAD_SIZE = 100;
    private static final LogglyDbHelper helper = new LogglyDbHelper();


    public static void log(JSONObject msg, int severity) {
        if(LoopSDK.isLoggingEnabled()) {
            // The severity key is added to the caller's object itself.
            try { msg.put("severity", severity); }
            catch (JSONException ex) { Logger.log(TAG, Logger.ERROR, ex.toString()); }

            insertEventToQueue(msg);
        }
    }


    public static void sendLogglyBatch() {
        JSONArray eventList = helper.getEvents(EVENT_BATCH_UPLOAD_SIZE);
        // With an empty store, nothing is posted.
        if (eventList.length() > 0) {
            LoopApiHelper.postEvents(eventList, new ILoopServiceCallback<Integer>() {
                @Override
                public void onSuccess(Integer eventsUploaded) {
                    // Deletes the count reported as uploaded, not the number of events read.
                    int eventsDeleted = helper.deleteEvents(eventsUploaded);
                    Logger.log(TAG, Logger.INFO, "Uploaded " + eventsUploaded + " log events");
                    Logger.log(TAG, Logger.INFO, "Deleted " + eventsDeleted + " log events");


                    // A full batch of 100 suggests more events remain, so another upload starts. A
                    // shorter batch ends the chain. After an error, the events stay stored for the
                    // next call.
                    if(eventsUploaded == EVENT_BATCH_UPLOAD_SIZE) {
                        sendLogglyBatch();
                    }
                }

                @Override
                public void onError(LoopError error) {
                    Logger.log(TAG, Logger.ERROR, "Failed to upload log events");
                }
            });
        }
    }

    private static void insertEventToQueue(JSONObject event) {
        helper.insert(event);
    }
}
