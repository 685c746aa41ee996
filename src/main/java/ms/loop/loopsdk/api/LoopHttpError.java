package ms.loop.loopsdk.api;

import ms.loop.loopsdk.util.LoopError;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A LoopError from an HTTP call: the description with the status and reason, or the error's kind
 * and message where there is no response.
 */
public class LoopHttpError extends LoopError {

    public LoopHttpError(String description, Response response) {
        super(description + ": " + response.getStatus() + " " + response.getReason());
    }

    public LoopHttpError(String description, RetrofitError error) {
        super(error.getResponse() != null
                ? description + ": " + error.getResponse().getStatus() + " " + error.getResponse().getReason()
                : description + ": " + error.getKind() + " " + error.getMessage());
    }
}
