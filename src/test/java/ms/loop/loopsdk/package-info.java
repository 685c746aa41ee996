/**
 * Robolectric's Conscrypt provider breaks the TLS handshake with the stand-in service (the JDK
 * server resets the connection), so the tests run on the JDK's own TLS; the SDK's trust checks
 * stay as they are.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
package ms.loop.loopsdk;

import org.robolectric.annotation.ConscryptMode;
