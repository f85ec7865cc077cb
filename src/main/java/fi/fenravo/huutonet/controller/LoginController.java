/*
 * Logs a user in by sending the username and password to the authentication endpoint and rewrites
 * the returned token expiry to a local-clock time. When the response is authenticated, it starts a
 * session in SessionManager with the credentials, user link, token id and corrected expiry.
 * doLogin emits every response, letting callers such as Authenticator inspect it.
 * doLoginAndGetUser fails unauthenticated logins and otherwise fetches the full User through
 * ProfileController. initInstance must run before getInstance, which otherwise returns null.
 */
package fi.fenravo.huutonet.controller;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import fi.fenravo.huutonet.model.LoginResponse;
import fi.fenravo.huutonet.model.User;
import fi.fenravo.huutonet.network.JsonClient;
import fi.fenravo.huutonet.network.Request;
import fi.fenravo.huutonet.network.RequestFactory;
import fi.fenravo.huutonet.network.SessionManager;
import fi.fenravo.huutonet.utils.DateUtils;

import org.joda.time.DateTime;

import rx.Observable;
import rx.util.functions.Func1;

public class LoginController {

    private static final String LOG_TAG = "LoginController";

    private static LoginController instance = null;
    /**
     * Context from the first initInstance call, passed to SessionManager and ProfileController.
     */
    private Context context = null;
    private static JsonClient jsonClient;

    private LoginController(Context context) {
        this.context = context;
    }

    public static synchronized void initInstance(Context context) {
        if (instance == null) {
            instance = new LoginController(context);
            jsonClient = new JsonClient(context);
        }
    }

    public static synchronized LoginController getInstance() {
        return instance;
    }

    public Observable<LoginResponse> doLogin(final String username, final String password) {

        Preconditions.checkNotNull(username);
        Preconditions.checkNotNull(password);

        Log.d(LOG_TAG, "Attempting login for user " + username);

        final Request request = RequestFactory.createLoginRequest(username, password);
        return jsonClient.doUpdate("authentication", request, LoginResponse.class)
                .map(new Func1<LoginResponse, LoginResponse>() {
                    @Override
                    public LoginResponse call(final LoginResponse loginResponse) {
                        Log.i(LOG_TAG, "login response: " + loginResponse);
                        // The expiry is corrected before startSession, so the session stores the
                        // adjusted time.
                        correctSessionExpiresTimestamp(loginResponse);

                        // Persist user session
                        if (loginResponse.isUserAuthenticated()) {
                            SessionManager.getInstance().startSession(username, password,
                                    loginResponse.links.user,
                                    loginResponse.authentication.token.id,
                                    loginResponse.authentication.token.expires,
                                    context);
                        }
                        // Unauthenticated responses are emitted too, without starting a session.
                        return loginResponse;
                    }
                });
    }

    public Observable<LoginResponse> doLoginAndGetUser(final String username, final String password) {

        Preconditions.checkNotNull(username);
        Preconditions.checkNotNull(password);

        Log.d(LOG_TAG, "Attempting login for user " + username);

        final Request request = RequestFactory.createLoginRequest(username, password);
        return jsonClient.doUpdate("authentication", request, LoginResponse.class)
                .flatMap(new Func1<LoginResponse, Observable<LoginResponse>>() {

                    @Override
                    public Observable<LoginResponse> call(final LoginResponse loginResp) {

                        Log.d(LOG_TAG, "login response: " + loginResp);
                        correctSessionExpiresTimestamp(loginResp);

                        if (loginResp.isUserAuthenticated()) {

                            // Persist user session
                            SessionManager.getInstance().startSession(username, password,
                                    loginResp.links.user,
                                    loginResp.authentication.token.id, 
                                    loginResp.authentication.token.expires,
                                    context);

                            // Use ProfileController to get full user data after succesful login
                            return ProfileController.getInstance().getUser(context,
                                    loginResp.links.user).map(new Func1<User, LoginResponse>() {
                                        @Override
                                        public LoginResponse call(User user) {
                                            // The same login response is returned with user filled
                                            // in, so the stream emits only after the user fetch
                                            // succeeds.
                                            loginResp.user = user;
                                            return loginResp;
                                        }
                                    });
                        } else {
                            Log.w(LOG_TAG, "Could not authenticate user. Invalid session?");
                            // Unlike doLogin, an unauthenticated response ends as a
                            // RuntimeException carrying the server's error message.
                            return Observable.error(new RuntimeException(loginResp.getErrorMessage()));
                        }
                    }
                });
    }

    /**
     * Replaces the server expiry with now plus the token lifetime minus five minutes, so expiry
     * follows the device clock rather than the server's timestamps. Any null step from the
     * response down to expires leaves the response unchanged.
     */
    private void correctSessionExpiresTimestamp(LoginResponse response) {
        if (response == null) {
            return;
        }

        if (response.authentication == null) {
            return;
        }

        if (response.authentication.token == null) {
            return;
        }

        if (response.authentication.token.expires == null) {
            return;
        }

        final DateTime expiresTime = new DateTime(response.authentication.token.expires);

        // Calculate earlier expiration time from session start and end.

        // Start time can be empty, fall back to one hour before expiration.
        DateTime startTime = expiresTime.minusHours(1);

        // Without a start time the one-hour fallback stands, so the stored expiry becomes now plus
        // 55 minutes.
        if (!Strings.isNullOrEmpty(response.authentication.token.startTime)) {
            startTime = new DateTime(response.authentication.token.startTime);
        }

        // Calculate difference
        final DateUtils.DateDiffResult diffResult = DateUtils.calculateDateDiff(startTime, expiresTime);

        // Correct expires with 5 mins before
        int corrMinutes = (int) (diffResult.days * 1440L + diffResult.hours * 60L + diffResult.minutes);
        // E.g. a start at 12:00 and expiry at 14:00 give 0 days, 2 hours and 0 minutes, so
        // corrMinutes is 120, correctionMinutes is 115, and expires becomes now plus 115 minutes.
        // A lifetime under five minutes yields an expiry already in the past.
        int correctionMinutes = corrMinutes - 5;
        final DateTime correctedTime = DateTime.now().plusMinutes(correctionMinutes);
        Log.d(LOG_TAG, "Adjusting expiration time: " + response.authentication.token.expires + " -> " + DateUtils.convertToISO(correctedTime));
        // The corrected value is written back as an ISO string into the same response object that
        // callers receive.
        response.authentication.token.expires = DateUtils.convertToISO(correctedTime);
    }

}
