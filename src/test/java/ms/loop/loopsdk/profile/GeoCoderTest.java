/*
 * Asks GeoCoder for the locale of two points and reads each answer, a locale or an error, from one
 * SdkHost.Outcome in order.
 */
package ms.loop.loopsdk.profile;

import org.junit.Before;
import org.junit.Test;

import ms.loop.loopsdk.HostedTestCase;
import ms.loop.loopsdk.SdkHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Locale lookup through GeoCoder and LoopApiHelper.getLocale. */
public class GeoCoderTest extends HostedTestCase {

    @Before
    public void setUp() throws Exception {
        SdkHost.initialized();
    }

    @Test
    public void aUsPointGetsTheServiceLocaleAndOthersAreRefusedLocally() throws Exception {
        SdkHost.Outcome<LoopLocale> outcome = new SdkHost.Outcome<>();
        GeoCoder.Instance.getLocale(47.61, -122.33, outcome);
        Object locale = outcome.next();
        assertTrue(locale instanceof LoopLocale);
        // A US point gets a LoopLocale built from the service's answer, whose friendly name
        // depends on the coordinates.
        assertEquals("Neighbourhood 47.6,-122.3", ((LoopLocale) locale).getFriendlyName());

        // A point outside the US comes back as an error whose text is checked.
        GeoCoder.Instance.getLocale(48.85, 2.35, outcome);
        assertEquals("Not a US location", outcome.next().toString());
    }
}
