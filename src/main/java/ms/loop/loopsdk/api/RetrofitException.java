package ms.loop.loopsdk.api;

import retrofit.RetrofitError;

/**
 * Checked form of a RetrofitError, so that ILoopApi's callers must handle it.
 */
public class RetrofitException extends Exception {

    public final RetrofitError error;

    public RetrofitException(RetrofitError error) {
        super(error.getMessage(), error);
        this.error = error;
    }
}
