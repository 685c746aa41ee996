/*
 * Checked exception with just a message; callers must catch or declare it.
 */
package ms.loop.loopsdk.util;

public class ItemNotFoundException extends Exception {
    public ItemNotFoundException(String message) {
        super(message);
    }
}
