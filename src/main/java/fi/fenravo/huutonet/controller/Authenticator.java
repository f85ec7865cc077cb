/*
 * Runs a caller-supplied request factory behind a session check. When the stored session is valid,
 * the factory is called at once. Otherwise the stored username and password go through
 * LoginController.doLogin, and the factory is called only after an authenticated login response.
 * Missing credentials or a rejected login end as an AuthenticationException error.
 */
package fi.fenravo.huutonet.controller;

import android.content.Context;

import fi.fenravo.huutonet.exeptions.AuthenticationException;
import fi.fenravo.huutonet.model.LoginResponse;
import fi.fenravo.huutonet.network.SessionManager;

import rx.Observable;
import rx.util.functions.Func0;
import rx.util.functions.Func1;

/**
 * Handles automatically login-process, if session for logged in user is already expired or invalid.
 */
public class Authenticator {

    public static <T> Observable<T> runAuthenticated(final Context context, final Func0<Observable<T>> methodToBeExecuted) {

        if (SessionManager.getInstance().isSessionValid(context)) {
            // Here the factory runs synchronously while the Observable is built; in the re-login
            // path below it runs only once the login response arrives.
            return methodToBeExecuted.call();
        }

        // Not authenticated, check if credentials available and try login again
        if (!SessionManager.getInstance().areCredentialsAvailable(context)) {
            return Observable.error(new AuthenticationException("no credentials available"));
        }

        final String username = SessionManager.getInstance().getUsername(context);
        final String password = SessionManager.getInstance().getPassword(context);

        return LoginController.getInstance().doLogin(username, password).flatMap(
                new Func1<LoginResponse, Observable<T>>() {
                    @Override
                    public Observable<T> call(final LoginResponse loginResponse) {
                        if (loginResponse.isUserAuthenticated()) {
                            return methodToBeExecuted.call();
                        } else {
                            return Observable.error(new AuthenticationException());
                        }
                    }
                });
    }
}
