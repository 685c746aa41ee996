package ms.loop.loopsdk.util;

/**
 * The error handed to every onError callback, made from a message or from an exception.
 */
public class LoopError {

    public final String message;

    public LoopError(String message) {
        this.message = message;
    }

    public LoopError(Exception ex) {
        this(ex.toString());
    }

    @Override
    public String toString() {
        return message;
    }
}
