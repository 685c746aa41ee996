/*
 * Checked exception whose sole content is the message passed to its constructor.
 */
package ms.loop.loopsdk.util;

public class PropertyNotFoundException extends Exception {
    public PropertyNotFoundException(String message) {
        super(message);
    }
}
