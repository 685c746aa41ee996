/*
 * Tests Signal.isPathMatch on a three-part signature joined by "|", with "*" standing for one part
 * or for everything below. It also checks that SignalConfig.getMostSignificantSendMode returns the
 * highest send mode among the matching entries, and 0 when none match.
 */
package ms.loop.loopsdk.signal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignalPathMatchTest {

    private static final String SIGNATURE = "/loop/runtime|/location/fix|device.location";

    @Test
    public void exactPathsMatchOnlyThemselves() {
        assertTrue(Signal.isPathMatch(SIGNATURE, SIGNATURE));
        assertFalse(Signal.isPathMatch(SIGNATURE, "/loop/runtime|/location/fix|other"));
        // An empty signature matches not even the bare "*", and a null pattern matches nothing.
        assertFalse(Signal.isPathMatch("", "*"));
        assertFalse(Signal.isPathMatch(SIGNATURE, null));
    }

    @Test
    public void wildcardsStandForOneLevelOrForEverythingBelow() {
        assertTrue(Signal.isPathMatch(SIGNATURE, "*"));
        assertTrue(Signal.isPathMatch(SIGNATURE, "/loop/runtime|/location/*"));
        assertTrue(Signal.isPathMatch(SIGNATURE, "/loop/*|/location/fix|device.location"));
        // A pattern with fewer parts than the signature and no trailing wildcard fails even when
        // each part it has matches.
        assertFalse(Signal.isPathMatch(SIGNATURE, "/loop/*|/location/fix"));
        assertFalse(Signal.isPathMatch(SIGNATURE, "/loop/runtime|/device/*"));
        // A pattern longer than the signature fails even when its extra part is "*".
        assertFalse(Signal.isPathMatch("/loop/runtime|/location", "/loop/runtime|/location/fix|*"));
    }

    @Test
    public void sendModeIsTheHighestOfTheMatchingEntries() {
        SignalConfig.add("a", "/location/*", "*", 20);
        SignalConfig.add("b", "/location/fix", "*", 30);
        assertTrue(SignalConfig.getMostSignificantSendMode(SIGNATURE) == 30);
        SignalConfig.remove("b");
        assertTrue(SignalConfig.getMostSignificantSendMode(SIGNATURE) == 20);
        SignalConfig.remove("a");
        // With both entries removed nothing matches, and the result falls to 0.
        assertTrue(SignalConfig.getMostSignificantSendMode(SIGNATURE) == 0);
    }
}
