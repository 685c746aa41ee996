package ms.loop.loopsdk.api;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

/**
 * Turns every RetrofitError into a RetrofitException, the checked exception ILoopApi declares.
 */
public class CustomErrorHandler implements ErrorHandler {

    @Override
    public Throwable handleError(RetrofitError cause) {
        return new RetrofitException(cause);
    }
}
