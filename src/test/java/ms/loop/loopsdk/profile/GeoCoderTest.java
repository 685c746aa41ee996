package ms.loop.loopsdk.profile;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import ms.loop.loopsdk.SdkHost;
import ms.loop.loopsdk.example.ExampleApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J19: locale lookup through GeoCoder and LoopApiHelper.getLocale. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
@LazyApplication(LazyLoad.ON)
public class GeoCoderTest {

    @BeforeClass
    public static void startService() throws Exception {
        SdkHost.service();
    }

    @Before
    public void setUp() throws Exception {
        SdkHost.device();
        SdkHost.initialized();
    }

    @After
    public void tearDown() throws Exception {
        SdkHost.reset();
    }

    @Test
    public void aUsPointGetsTheServiceLocaleAndOthersAreRefusedLocally() throws Exception {
        SdkHost.Outcome<LoopLocale> outcome = new SdkHost.Outcome<>();
        GeoCoder.Instance.getLocale(47.61, -122.33, outcome);
        Object locale = outcome.next();
        assertTrue(locale instanceof LoopLocale);
        assertEquals("Neighbourhood 47.6,-122.3", ((LoopLocale) locale).getFriendlyName());

        GeoCoder.Instance.getLocale(48.85, 2.35, outcome);
        assertEquals("Not a US location", outcome.next().toString());
    }
}
