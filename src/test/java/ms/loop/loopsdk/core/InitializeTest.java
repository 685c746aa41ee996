/*
 * Covers three starts of the example app: a new user registered and logged in, a login with known
 * ids and no stored token, and a start that finds a stored token and sends no login. It also
 * covers the failures: a refused app token, a login with no app token, an empty appId and a
 * context that is not the callback. SdkHost.reset between starts clears the SDK's static fields,
 * and State.clear drops what the SDK stored.
 */
package ms.loop.loopsdk.core;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

import loopservice.StandInLoopService;
import ms.loop.loopsdk.HostedTestCase;
import ms.loop.loopsdk.SdkHost;
import ms.loop.loopsdk.api.LoopApiHelper;
import ms.loop.loopsdk.example.ExampleApp;
import ms.loop.loopsdk.util.LoopError;
import ms.loop.loopsdk.util.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** LoopSDK.initialize against the stand-in service, from the example app's onCreate. */
public class InitializeTest extends HostedTestCase {

    @Test
    public void newUserIsRegisteredLoggedInAndTheServiceStarts() throws Exception {
        ExampleApp app = SdkHost.initialized();
        String userId = State.getString(LoopSDK.USER_ID);
        StandInLoopService.User user = service.user(userId);
        assertNotNull(user);
        // The stored device id and token are the ones the service keeps for that user.
        assertEquals(user.deviceId, State.getString(LoopSDK.DEVICE_ID));
        assertEquals(user.token, State.getString(LoopSDK.USER_TOKEN));
        assertNotNull(State.getString(LoopSDK.CLIENT_ID));
        assertTrue(LoopSDK.isInitialized());
        assertTrue(LoopServiceManager.isStarted());
        // The app is no debug build, so requests, with their tokens, stay out of the device log.
        assertEquals(java.util.Collections.emptyList(), ShadowLog.getLogsForTag("Retrofit"));
    }

    @Test
    public void knownIdsLogInWithoutRegisteringAndAStoredTokenMakesNoRequest() throws Exception {
        ExampleApp app = SdkHost.initialized();
        String userId = LoopSDK.userId;
        String deviceId = LoopSDK.deviceId;
        String firstToken = LoopSDK.userToken;
        // Counted so the login below can be shown to register no one.
        int users = service.users.size();
        // reset leaves State alone; only the clear after it removes the stored ids and token.
        SdkHost.reset();
        // As after a reinstall: nothing stored, so the SDK logs in with the ids it is given.
        State.clear();

        LoopSDK.initialize(app, ExampleApp.APP_ID, ExampleApp.APP_TOKEN, userId, deviceId);
        SdkHost.startRequestedService();
        // poll takes the very first result, so an earlier failure callback would fail here.
        assertTrue(app.results.poll(10, TimeUnit.SECONDS).startsWith("onInitialized userId=" + userId));
        assertEquals(users, service.users.size());
        String token = service.user(userId).token;
        // Logging in gives the user a new token, different from the one registration gave.
        assertNotEquals(firstToken, token);
        assertEquals(token, LoopSDK.userToken);
        SdkHost.reset();

        // The token is stored now: no login, so the service keeps the same token.
        LoopSDK.initialize(app, ExampleApp.APP_ID, ExampleApp.APP_TOKEN, userId, deviceId);
        SdkHost.startRequestedService();
        assertTrue(app.results.poll(10, TimeUnit.SECONDS).startsWith("onInitialized"));
        // The service's token is unchanged, so no login request was made.
        assertEquals(token, service.user(userId).token);
    }

    @Test
    public void wrongTokenEmptyAppIdAndNoCallbackFail() throws Exception {
        ExampleApp app = SdkHost.initialized();
        SdkHost.reset();
        State.clear();

        LoopSDK.initialize(app, ExampleApp.APP_ID, "wrong-token");
        // The refused registration reaches onInitializeFailed as LoopHttpError's text:
        // description, status and reason.
        assertEquals("onInitializeFailed user registration: 401 Unauthorized", app.results.poll(10, TimeUnit.SECONDS));
        SdkHost.reset();

        // A login before the app token is set fails through its callback.
        SdkHost.Outcome<Void> login = new SdkHost.Outcome<>();
        LoopApiHelper.postUserLogin(login);
        assertTrue(login.next() instanceof LoopError);

        try {
            // An empty appId throws at once, with no callback.
            LoopSDK.initialize(app, "", ExampleApp.APP_TOKEN);
            fail("an empty appId was taken");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // The base context is not the ExampleApp, so it cannot be the callback; any
            // RuntimeException passes.
            LoopSDK.initialize(SdkHost.app().getBaseContext(), ExampleApp.APP_ID, ExampleApp.APP_TOKEN);
            fail("a context that is no callback was taken");
        } catch (RuntimeException expected) {
        }
    }
}
