package ms.loop.loopsdk;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import loopservice.StandInLoopService;
import ms.loop.loopsdk.example.ExampleApp;

/**
 * A test whose host is the example app against the stand-in service: the app is created when a
 * test first asks for it, on a device with an ANDROID_ID, and the SDK's static state is cleared
 * after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
@LazyApplication(LazyLoad.ON)
public abstract class HostedTestCase {

    protected static StandInLoopService service;

    @BeforeClass
    public static void startService() throws Exception {
        service = SdkHost.service();
    }

    @Before
    public void setUpDevice() {
        SdkHost.device();
    }

    @After
    public void resetSdk() throws Exception {
        SdkHost.reset();
    }
}
