/*
 * Tests logging in from the login dialog, keeping a session across a restart, surviving a failed
 * offline fetch, logging out from the profile menu and the register link. It runs against the
 * server and uses Robolectric shadows for menus, started intents, dialogs and connectivity.
 * UserManager, SessionManager and SecurePreferences keep state in static singletons that outlive a
 * test, so each test first goes through startLoggedOut. The restart test also clears the
 * singletons by reflection and calls Application.onCreate again, to act like a new process over
 * the same stored preferences. openFromProfileAction and signIn drive the dialog the way a user
 * does from the search screen.
 */
package fi.fenravo.huutonet.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.huutonet.HuutoNetProperties;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.model.User;
import fi.fenravo.huutonet.network.SessionManager;
import fi.fenravo.huutonet.profile.UserProfileActivity;
import fi.fenravo.huutonet.search.SearchActivity;
import fi.fenravo.huutonet.utils.DateUtils;
import fi.fenravo.huutonet.utils.SecurePreferences;

import rx.Observer;

/**
 * Log in from the login dialog, stay logged in across a restart, log out from the profile menu, and
 * the register link.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends AppTestBase {

    /**
     * Set before each test and shared by the waits and assertions.
     */
    private Application app;

    @Before
    public void startLoggedOut() throws Exception {
        app = RuntimeEnvironment.getApplication();
        startLoggedOut(app);
    }

    /**
     * The session lives in static singletons that outlive a test: lets a user restored from an
     * earlier test finish loading, then logs out.
     */
    public static void startLoggedOut(final Application app) throws Exception {
        waitUntil("restored user", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends once the user is logged in, or once no stored user URL exists and
                // there is nothing to restore. Either way, doLogout runs after any restore has
                // finished.
                return UserManager.getInstance().isUserLoggedIn() || !SessionManager.getInstance().isUserUrlAvailable(app);
            }
        });
        UserManager.getInstance().doLogout();
    }

    /** Drops the static session caches, as a new process starts without them. */
    private static void dropSessionSingletons() throws Exception {
        for (Class<?> cached : new Class<?>[] {SessionManager.class, SecurePreferences.class}) {
            // Each class must declare a static field named instance, or getDeclaredField throws.
            // Nulling it leaves the next access with no cached object.
            Field instance = cached.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Opens the login dialog from the search hub's profile action item. */
    private LoginDialog openFromProfileAction() throws Exception {
        Activity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The profile item uses an action provider. Clicking its action view is what opens the
        // dialog.
        MenuItem profile = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_action_user_profile);
        profile.getActionProvider().onCreateActionView(profile).performClick();
        return (LoginDialog) ShadowDialog.getLatestDialog();
    }

    private static void signIn(LoginDialog dialog, String username, String password) {
        ((EditText) dialog.findViewById(R.id.username)).setText(username);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void logsInFromTheProfileActionAndOpensTheProfile() throws Exception {
        // getNextStartedActivity removes one intent per call, so the wait keeps polling until the
        // profile screen is among them.
        signIn(openFromProfileAction(), "ostaja", "ostaja123");
        waitUntil("profile screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(app).getNextStartedActivity();
                return next != null && UserProfileActivity.class.getName().equals(next.getComponent().getClassName());
            }
        });
        assertEquals("ostaja", UserManager.getInstance().getCurrentUser().username);
    }

    @Test
    public void emptyFieldsAndAWrongPasswordShowErrorsInTheDialog() throws Exception {
        final LoginDialog dialog = openFromProfileAction();
        final EditText password = (EditText) dialog.findViewById(R.id.password);
        // An empty password fails in the dialog itself and sets the password field's error. An
        // empty username does the same on the username field.
        signIn(dialog, "ostaja", "");
        assertEquals(app.getString(R.string.error_login_password_missing), String.valueOf(password.getError()));
        signIn(dialog, "", "x");
        assertEquals(app.getString(R.string.error_login_username_missing),
                String.valueOf(((EditText) dialog.findViewById(R.id.username)).getError()));

        signIn(dialog, "ostaja", "vaara");
        // A wrong password needs the server's reply. The error then lands on the password field,
        // while the dialog stays open and nobody is logged in.
        waitUntil("server's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return password.getError() != null;
            }
        });
        assertEquals(app.getString(R.string.error_auth_failed), password.getError().toString());
        assertTrue(dialog.isShowing());
        assertFalse(UserManager.getInstance().isUserLoggedIn());
    }

    @Test
    public void staysLoggedInAcrossARestartRenewingAnExpiredToken() throws Exception {
        dropSessionSingletons();
        logIn("keraaja", "keraaja123");
        // The default preferences must contain neither the username nor a key named username.
        String stored = PreferenceManager.getDefaultSharedPreferences(app).getAll().toString();
        assertFalse(stored, stored.contains("keraaja") || stored.contains("username"));
        // The current token is kept, then its expiry is set one minute in the past, so the
        // restored session has to renew it.
        String expired = SessionManager.getInstance().getToken(app);
        SessionManager.getInstance().setTokenExpires(DateUtils.convertToISO(DateTime.now().minusMinutes(1)), app);

        // A new process: no cached session, a new Application start over the same storage.
        dropSessionSingletons();
        // onCreate runs again over the same stored preferences, with the singletons gone.
        app.onCreate();
        // Right after onCreate no user is logged in yet. The restore finishes asynchronously,
        // which the wait covers.
        assertFalse(UserManager.getInstance().isUserLoggedIn());
        waitUntil("restored user", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "keraaja".equals(UserManager.getInstance().getCurrentUser().username);
            }
        });
        // A different token and a valid session show that the expired token was renewed.
        assertNotEquals(expired, SessionManager.getInstance().getToken(app));
        assertTrue(SessionManager.getInstance().isSessionValid(app));
    }

    @Test
    public void aUserFetchThatFailsOfflineKeepsTheSession() throws Exception {
        logIn("ostaja", "ostaja123");
        // A one-element array lets the anonymous observer record the error.
        final Throwable[] failed = new Throwable[1];
        Observer<User> observer = new Observer<User>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                failed[0] = e;
            }

            @Override
            public void onNext(User user) {
            }
        };
        UserManager.getInstance().registerDataObserver(observer);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline. The finally block restores the
        // network and removes the observer, even if the wait fails.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            UserManager.getInstance().getUserData();
            waitUntil("failed fetch", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return failed[0] != null;
                }
            });
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(online);
            UserManager.getInstance().unregisterDataObserver(observer);
        }
        // After the failed fetch, the stored user URL and the session must both remain.
        assertTrue(SessionManager.getInstance().isUserUrlAvailable(app));
        assertTrue(SessionManager.getInstance().isSessionValid(app));
    }

    @Test
    public void profileMenuLogsOutClearsTheSessionAndTellsObservers() throws Exception {
        logIn("ostaja", "ostaja123");
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        final boolean[] told = new boolean[1];
        UserManager.getInstance().registerLogoutObserver(new Observer<Object>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Object o) {
                // Records whether the user is already logged out at the moment the observer is
                // told.
                told[0] = !UserManager.getInstance().isUserLoggedIn();
            }
        });
        // clickMenuItem returns true when the menu item was handled.
        assertTrue(shadowOf(profile).clickMenuItem(R.id.menu_action_logout));
        assertTrue(told[0]);
        assertTrue(profile.isFinishing());
        assertFalse(SessionManager.getInstance().isSessionValid(app));
        assertNull(SessionManager.getInstance().getUserUrl(app));
    }

    @Test
    public void registerButtonOpensTheRegistrationPage() throws Exception {
        openFromProfileAction().findViewById(R.id.register_button).performClick();
        Intent intent;
        // Intents from other screens are skipped until a view intent appears. That intent must
        // carry the registration URL.
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && !Intent.ACTION_VIEW.equals(intent.getAction()));
        assertEquals(HuutoNetProperties.URL_REGISTER, intent.getDataString());
    }
}
