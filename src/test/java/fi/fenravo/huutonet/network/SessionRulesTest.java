/*
 * Tests SessionManager's token validity rule, LoginController's correction of the expiry in a
 * login response, and Authenticator.runAuthenticated failing when no session can be obtained. Each
 * test starts logged out through LoginJobsTest.startLoggedOut. tokenUsedByAuthenticatedCall wraps
 * a call that returns the current token, so Authenticator must first obtain a session; it then
 * blocks for the single result, and a failure to log in surfaces as the thrown exception.
 */
package fi.fenravo.huutonet.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.google.gson.Gson;

import java.lang.reflect.Method;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.huutonet.controller.Authenticator;
import fi.fenravo.huutonet.controller.LoginController;
import fi.fenravo.huutonet.exeptions.AuthenticationException;
import fi.fenravo.huutonet.login.LoginJobsTest;
import fi.fenravo.huutonet.model.LoginResponse;
import fi.fenravo.huutonet.utils.DateUtils;

import rx.Observable;
import rx.util.functions.Func0;

/**
 * Session validity and expiry, and a call that needs a session when none can be renewed.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest extends AppTestBase {

    /**
     * Set anew before each test; the authenticated call and the credential setters all take it as
     * their context.
     */
    private Application app;

    @Before
    public void startLoggedOut() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears any stored session and credentials, so the authenticated call has to log in on
        // its own.
        LoginJobsTest.startLoggedOut(app);
    }

    /** Runs a call through Authenticator; it answers the token the call was made with. */
    private String tokenUsedByAuthenticatedCall() {
        return Authenticator.runAuthenticated(app, new Func0<Observable<String>>() {
            @Override
            public Observable<String> call() {
                // The token is read inside call(), after Authenticator has had its chance to log
                // in, not when the wrapper is built.
                return Observable.just(SessionManager.getInstance().getToken(app));
            }
        }).toBlockingObservable().single();
    }

    @Test
    public void tokenIsValidOnlyWithAnIdAndAFutureExpiry() throws Exception {
        String future = DateUtils.convertToISO(DateTime.now().plusMinutes(1));
        assertTrue(SessionManager.isTokenValid("t", future));
        assertFalse(SessionManager.isTokenValid("", future));
        assertFalse(SessionManager.isTokenValid("t", DateUtils.convertToISO(DateTime.now().minusMinutes(1))));
        // A null expiry counts as invalid, just like a past one.
        assertFalse(SessionManager.isTokenValid("t", null));

        // The login's expiry counts whole days too: a token for two days stays valid.
        LoginResponse response = new Gson().fromJson("{\"authentication\":{\"token\":{\"id\":\"t\","
                + "\"startTime\":\"2024-06-01T10:00:00+03:00\",\"expires\":\"2024-06-03T10:00:00+03:00\"}}}",
                LoginResponse.class);
        // correctSessionExpiresTimestamp is private and is reached by reflection; it rewrites the
        // response's expires field in place.
        Method correct = LoginController.class.getDeclaredMethod("correctSessionExpiresTimestamp", LoginResponse.class);
        correct.setAccessible(true);
        correct.invoke(LoginController.getInstance(), response);
        // The dates in the JSON lie in the past, so the response counts as authenticated only
        // after the correction.
        assertTrue(response.isUserAuthenticated());
        long minutesLeft = (new DateTime(response.authentication.token.expires).getMillis() - DateTime.now().getMillis()) / 60000L;
        // The token spans 48 hours from start to expiry, and after the correction it expires 2 *
        // 24 * 60 - 5 = 2875 minutes from now, give or take one. The span is therefore measured
        // from the current time and shortened by five minutes.
        assertEquals(2 * 24 * 60 - 5, minutesLeft, 1);
    }

    @Test
    public void withoutCredentialsOrWithAWrongPasswordTheCallFails() throws Exception {
        try {
            tokenUsedByAuthenticatedCall();
            // Only AuthenticationException is caught; fail throws an AssertionError, which passes
            // through.
            fail("no credentials");
        } catch (AuthenticationException expected) {
        }
        // With credentials stored but a wrong password, a login is tried and refused, and the same
        // exception type must reach the caller.
        SessionManager.getInstance().setUsername("ostaja", app);
        SessionManager.getInstance().setPassword("vaara", app);
        try {
            tokenUsedByAuthenticatedCall();
            fail("wrong password");
        } catch (AuthenticationException expected) {
        }
    }
}
