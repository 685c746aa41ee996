package ms.loop.loopsdk.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

public class LoopCallbackHolder<TCallback> {
    public final TCallback callback;
    public final Handler handler;

    /**
     * Constructor for an object holding a callback. The looper to run the
     * callback in can be set here too.
     * @param callback
     *            The callback to run
     * @param looper
     *            The looper to run the callback on
     */
    public LoopCallbackHolder(TCallback callback, @Nullable Looper looper) {
        // A null looper leaves handler null, and execute() takes that as the signal to fall back
        // to AsyncTask.
        this.handler = (looper==null) ? null : new Handler(looper);
        this.callback = callback;
    }

    /**
     * Executes the given runnable on the looper given via the constructor.
     * If no looper has been given, the given runnable will be executed in its
     * own thread via AsyncTask.
     * @param r
     *            The runnable to possibly run
     */
    public void execute(Runnable r) {
        if (this.handler != null) {
            // post() only queues r; it runs later on the looper's thread, never inside this call.
            this.handler.post(r);
        } else {
            AsyncTask.execute(r);
        }
    }
}
