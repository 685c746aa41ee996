/*
 * Writes messages to the Android log and builds JSON events for remote upload through Loggly. log
 * and logJSON write only to the Android log. The five-argument and six-argument event overloads
 * drop anything below WARNING and queue the rest. The failure overloads queue an ERROR event and
 * also write an Android log line. toast shows text on the main thread.
 */
package ms.loop.loopsdk.logging;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.util.LoopError;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class Logger {

    private static final String TAG = Logger.class.getSimpleName();
    /**
     * Levels are spaced 10 apart in rising order. Threshold checks such as severity < WARNING
     * depend on this ordering.
     */
    public static final int DEBUG = 10;
    public static final int INFO = 20;
    public static final int WARNING = 30;
    public static final int ERROR = 40;
    public static final int CRITICAL = 50;

    ////////////////////////////////
    // Public Log Outputs
    ////////////////////////////////

    public static void log(String module, int severity, String message) {
        logJSON(module, severity, message, null);
    }


    public static void log(String module, int severity, String format, Object... args) {
        String message = String.format(format, args);
        logJSON(module, severity, message, null);
    }


    public static void toast(final String text) {
        final Context context = LoopSDK.applicationContext;
        // The Handler uses the main looper, so toast may be called from any thread.
        Handler h = new Handler(context.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }


    ////////////////////////////////
    // Public Event/Error Logging Methods, There are 5 main ways to log for Loggly
    ////////////////////////////////

    public static void event(String module, String event, Exception exception) {
        JSONObject errorInfo = new JSONObject();
        try {
            // If building the JSON fails, the error is logged and the event is still queued with
            // whatever properties were set.
            errorInfo.put("exception", stacktraceToString(exception));
        } catch (JSONException ex) {
            log(TAG, ERROR, ex.toString());
        }
        // Always ERROR, which is above the WARNING cut-off, so this is queued whenever Loggly
        // logging is enabled.
        event(module, ERROR, event, "failure", errorInfo);

        log(module, ERROR, event + " failure: " + exception.toString());
    }


    public static void event(String module, String event, LoopError loopError) {
        JSONObject errorInfo = new JSONObject();
        try {
            errorInfo.put("loopError", loopError.toString());
        } catch (JSONException ex) {
            log(TAG, ERROR, ex.toString());
        }
        event(module, ERROR, event, "failure", errorInfo);

        log(module, ERROR, event + " failure: " + loopError.toString());
    }


    public static void event(String module, String event, RetrofitError err) {
        JSONObject errorInfo = new JSONObject();
        try {
            // reason and status are only available when there is a response
            if (err.getResponse() != null) {
                errorInfo.put("reason", err.getResponse().getReason());
                errorInfo.put("status", err.getResponse().getStatus());
            }
            errorInfo.put("kind", err.getKind().toString());
            errorInfo.put("url", err.getUrl());
            errorInfo.put("cause", err.getCause());
            errorInfo.put("message", err.getMessage());
        } catch (JSONException ex) {
            log(TAG, ERROR, ex.toString());
        }
        event(module, ERROR, event, "failure", errorInfo);
        // Queues the event and then writes a logcat line with status, reason and URL.
        logRetrofitFailure(module, err, event);
    }


    public static void event(String module, String event, Response response) {
        JSONObject errorInfo = new JSONObject();
        try {
            errorInfo.put("http-reason", response.getReason());
            errorInfo.put("http-status", response.getStatus());
        } catch (JSONException ex) {
            log(TAG, ERROR, ex.toString());
        }
        event(module, ERROR, event, "failure", errorInfo);

        logHttpFailure(module, response.getStatus(), response.getReason(), response.getUrl(), event);
    }


    public static void event(String module, int severity, String event, String outcome) {
        // Null props makes the callee create a fresh object. Below WARNING, only the logcat line
        // below is produced.
        event(module, severity, event, outcome, null);

        log(module, severity, event + " " + outcome);
    }


    ////////////////////////////////
    // Public Event/Error Logging Methods that queue events for Loggly
    ////////////////////////////////

    public static void event(String module, int severity, String event, String outcome, RetrofitError err, Signal signal) {
        // Example: INFO (20) returns here, while WARNING (30) and above are queued. err and signal
        // are dereferenced without checks, so both must be non-null.
        if (severity < WARNING) {
            return;
        }
        JSONObject props = new JSONObject();
        try {
            props.put("event", event);
            props.put("outcome", outcome);
            props.put("module", module);
            if (err.getResponse() != null) {
                props.put("reason", err.getResponse().getReason());
                props.put("status", err.getResponse().getStatus());
            }
            props.put("kind", err.getKind().toString());
            props.put("url", err.getUrl());
            props.put("cause", err.getCause());
            props.put("message", err.getMessage());
            props.put("signal", signal.serialize());
        } catch (JSONException ex) {
            log(TAG, ERROR, ex.toString());
        }
        Loggly.log(props, severity);
    }


    public static void event(String module, int severity, String event, String outcome, JSONObject props) {
        if (severity < WARNING) {
            return;
        }
        // A props object passed in by the caller is modified in place. Existing "event", "outcome"
        // and "module" keys are overwritten.
        if (props == null) {
            props = new JSONObject();
        }
        try {
            props.put("event", event);
            props.put("outcome", outcome);
            props.put("module", module);
        } catch (JSONException ex) {
            log(TAG, ERROR, ex.toString());
        }
        Loggly.log(props, severity);
    }

    // Writes the message and optional props to the Android log at the given severity
    public static void logJSON(String module, int severity, String message, JSONObject props) {
        String debugMessage = (TextUtils.isEmpty(message)) ? "" : message;
        // Example: message "x" with props {"a":1} gives "x : {"a":1}". With a null or empty
        // message, the text starts with " : ".
        debugMessage = (props == null) ? debugMessage : debugMessage + " : " + props.toString();

        switch (severity) {
            case DEBUG:
                logWithLineNum(module, debugMessage);
                break;
            case INFO:
                Log.i(module, debugMessage);
                break;
            case WARNING:
                Log.w(module, debugMessage);
                break;
            case ERROR:
            case CRITICAL:
                Log.e(module, debugMessage);
                break;
            // Any value other than the five constants is written at error level with a note about
            // the bad severity.
            default:
                Log.e(module, "Invalid severity: " + severity + "for: " + debugMessage);
        }
    }


    private static void logWithLineNum(String tag, String message) {
        // Frame 0 is this method, 1 is logJSON and 2 is log, so frame 3 is log's caller. Calling
        // logJSON directly with DEBUG shifts this by one frame.
        Throwable t = new Throwable().fillInStackTrace();
        StackTraceElement[] et = t.getStackTrace();
        String cname = et[3].getClassName();
        String[] names = cname.split("\\.");
        // Example: "ms.loop.loopsdk.core.Foo$1" becomes "Foo$1" and then "Foo", giving
        // "(Foo.java:42) - message".
        cname = names[names.length - 1];
        String[] split = cname.split("\\$");
        cname = split[0];
        cname = "(" + cname + ".java:" + et[3].getLineNumber() + ") - ";
        cname = cname + message;
        Log.d(tag, cname);
    }


    private static void logWithLineNum(String tag, String format, Object... args) {
        logWithLineNum(tag, String.format(format, args));
    }


    public static void logRetrofitFailure(String module, RetrofitError err, String message) {
        // If the error has no response and is not of kind NETWORK, status stays -1 and reason and
        // url stay null.
        int status = -1;
        String reason = null;
        String url = null;

        // not NETWORK errors, we can get status, reason, and url
        if (err.getResponse() != null) {
            status = err.getResponse().getStatus();
            reason = err.getResponse().getReason();
            url = err.getResponse().getUrl();
        }

        // NETWORK errors, get reason and url, no status
        else if (err.getKind().toString().equals("NETWORK")) {
            // Network errors have no response, so the reason comes from the cause's message.
            reason = err.getCause().getMessage();
            url = err.getUrl();
        }

        logHttpFailure(module, status, reason, url, "Failed to: " + message);
    }


    public static void logHttpFailure(String module, int status, String reason, String url, String message) {
        message = (TextUtils.isEmpty(message)) ? "" : message;
        try {
            JSONObject props = new JSONObject();
            props.put("status", status);
            props.put("response", reason);
            props.put("path", url);

            // Always written at ERROR, whatever the severity of the failure that led here.
            logJSON(module, ERROR, message, props);

        } catch (JSONException e) {
            log(module, ERROR, e.toString());
        }
    }


    /**
     * Convert an Exception's stacktrace to a String, used by logger
     */
    private static String stacktraceToString(Exception e) {
        // The trace is printed into an in-memory buffer so it can be stored as a JSON string.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final PrintStream ps = new PrintStream(baos);
        e.printStackTrace(ps);
        ps.close();
        return baos.toString();
    }
}
