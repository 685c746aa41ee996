package ms.loop.loopsdk.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.concurrent.TimeUnit;

import loopservice.StandInLoopService;
import ms.loop.loopsdk.SdkHost;
import ms.loop.loopsdk.core.ILoopServiceCallback;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.util.LoopError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the example app under Robolectric against the stand-in service (README: Example). It does
 * the host's part only: it creates the app, whose onCreate starts the SDK, and starts the service
 * the SDK asks for; then it sends a test signal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
@LazyApplication(LazyLoad.ON)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StandInLoopService service = SdkHost.service();
        SdkHost.device();
        ExampleApp app = (ExampleApp) SdkHost.app();
        SdkHost.startRequestedService();
        assertTrue(app.results.poll(10, TimeUnit.SECONDS).startsWith("onInitialized"));
        StandInLoopService.User user = service.user(LoopSDK.userId);
        System.out.println("[example] the service registered userId=" + user.userId + " deviceId=" + user.deviceId);

        LoopSDK.sendTestSignal(new ILoopServiceCallback<Integer>() {
            public void onSuccess(Integer signalsUploaded) {
                app.results.add("sendTestSignal onSuccess " + signalsUploaded);
            }

            public void onError(LoopError error) {
                app.results.add("sendTestSignal onError " + error);
            }
        });
        String sent = app.results.poll(10, TimeUnit.SECONDS);
        System.out.println("[example] " + sent + "; the service holds " + service.signalsNamed("/test").size() + " test signal(s)");
        assertEquals("sendTestSignal onSuccess 1", sent);
        SdkHost.reset();
    }
}
