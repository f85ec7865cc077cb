package fi.fenravo.huutonet;

import android.content.Context;
import android.util.Log;

import fi.fenravo.huutonet.controller.LoginController;
import fi.fenravo.huutonet.controller.ProfileController;
import fi.fenravo.huutonet.exeptions.AuthenticationException;
import fi.fenravo.huutonet.login.LoginDialog;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.ItemResponse;
import fi.fenravo.huutonet.model.LoginResponse;
import fi.fenravo.huutonet.model.User;
import fi.fenravo.huutonet.model.UserConfig;
import fi.fenravo.huutonet.network.SessionManager;

import java.util.HashSet;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Singleton UserManager is responsible for holding internal User -object and controlling authorization tasks.
 * <p/>
 * Provides ways for activities or other classes  to observe login, logout and user data changes in user.
 */
public class UserManager {
    private static final String LOG_TAG = UserManager.class.getSimpleName();

    /**
     * Replaced on every initInstance call, and null until the first one, so getInstance can return
     * null.
     */
    private static UserManager instance = null;

    private Context context = null;

    /**
     * Sets ignore duplicate registrations and null is never added; equality follows each
     * observer's equals and hashCode.
     */
    private HashSet<Observer<LoginResponse>> loginObservers = null;
    private HashSet<Observer<Object>> logoutObservers = null;
    private HashSet<Observer<User>> dataObservers = null;
    private HashSet<Observer<User>> favoriteObservers = null;


    private User user = null;

    private UserManager(Context context) {
        this.context = context;
        loginObservers = new HashSet<Observer<LoginResponse>>();
        logoutObservers = new HashSet<Observer<Object>>();
        dataObservers = new HashSet<Observer<User>>();
        favoriteObservers = new HashSet<Observer<User>>();
    }

    /**
     * Initializes new singleton instance
     * @param context
     */
    public static synchronized void initInstance(Context context) {
        // A second call discards the old instance together with every observer registered on it.
        instance = new UserManager(context);
    }

    /**
     * Gets singleton object
     * @return user manager singleton
     */
    public static synchronized UserManager getInstance() {
        return instance;
    }
    /**
     * @return Current user object
     */
    public User getCurrentUser() {
        // Never returns null: after resetUser clears the field, the next call creates a fresh User
        // with an empty UserConfig.
        if (user == null) {
            user = new User();
            user.userConfig = new UserConfig();
        }
        return user;
    }

    /**
     * Convinience method to check that user is logged in
     * @return
     */
    public boolean isUserLoggedIn() {
        return getCurrentUser().isUserLoggedIn();
    }


    public void addFavorite( Context context, Item item){
        // Checks the field rather than getCurrentUser so that no empty User is created here; a
        // null item also opens the login dialog.
        if ( user == null || !user.isUserLoggedIn() || item == null) {
            new LoginDialog(context).show();
            return;
        }

        // The local change and the observer notifications happen before the server call, so
        // observers see the new favorites at once.
        user.addFavorite(item);

        for (Observer<User> observer : favoriteObservers) {
            observer.onNext(user);
        }

        // EmptyObserver discards both result and error; in RxJava 1, subscribing without an error
        // handler would throw OnErrorNotImplementedException on failure. The request uses the
        // context given to initInstance, while the dialog uses the caller's context.
        ProfileController.getInstance().addFavorite(this.context, user, item.id).subscribe(new EmptyObserver());

    }

    public void removeFavorite(Context context, int itemId){
        if ( user == null || !user.isUserLoggedIn()) {
            new LoginDialog(context).show();
            return;
        }

        user.removeFavorite(itemId);

        for (Observer<User> observer : favoriteObservers) {
            observer.onNext(user);
        }

        ProfileController.getInstance().removeFavorite(this.context, user, itemId).subscribe(new EmptyObserver());
    }

    /**
     * Registers observer for login event.
     * @param observer
     */
    public void registerLoginObserver(Observer<LoginResponse> observer) {
        if (observer != null) {
            loginObservers.add(observer);
        }
    }

    /**
     * Unregisters observer from login event
     * @param observer
     */
    public void unregisterLoginObserver(Observer<LoginResponse> observer) {
        if (observer != null) {
            loginObservers.remove(observer);
        }
    }

    /**
     * Registers observer for logout event
     * @param observer
     */
    public void registerLogoutObserver(Observer<Object> observer) {
        if (observer != null) {
            logoutObservers.add(observer);
        }
    }

    /**
     * Unregisters observer from logout event
     *
     * @param observer
     */
    public void unregisterLogoutObserver(Observer<Object> observer) {
        if (observer != null) {
            logoutObservers.remove(observer);
        }
    }

    /**
     * Register observer for data change events, like fetching User -object from API, editing order preferences, etc.
     * @param observer
     */
    public void registerDataObserver(Observer<User> observer) {
        if (observer != null) {
            dataObservers.add(observer);
        }
    }

    /**
     * Unregister observer from data change events
     * @param observer
     */
    public void unregisterDataObserver(Observer<User> observer) {
        if (observer != null) {
            dataObservers.remove(observer);
        }
    }

    /**
     * Register observer for favorite change events
     * @param observer
     */
    public void registerFavoriteObserver(Observer<User> observer) {
        if (observer != null) {
            favoriteObservers.add(observer);
        }
    }

    /**
     * Unregister observer from favorite change events
     * @param observer
     */
    public void unregisterFavoriteObserver(Observer<User> observer) {
        if (observer != null) {
            favoriteObservers.remove(observer);
        }
    }


    /**
     * Do login request to server. Will trigger login, logout and data change events if server rejects or accepts login information.
     * @param username
     * @param password
     */
    public void doLogin(String username, String password) {
        // Results are moved to the main thread, so LoginObserver and the observers it notifies run
        // there.
        LoginController.getInstance().doLoginAndGetUser(username, password)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoginObserver());
    }

    /**
     * Do logout. Will reset session data, like cookies and login data from disk.
     */
    public void doLogout() {
        Log.d(LOG_TAG, "Logout user");

        // The user is cleared before notifying, so logout observers already see a logged-out
        // state; they receive null as the value.
        resetUser();

        // Iterates over a copy so that observers may unregister themselves inside the callback
        // without causing a ConcurrentModificationException.
        for (Observer<Object> observer : (HashSet<Observer<Object>>) logoutObservers.clone()) {
            observer.onNext(null);
        }
    }

    private void resetUser() {
        Log.d(LOG_TAG, "Reset user");
        user = null;
        SessionManager.getInstance().removeSession(context);
    }

    /**
     * If SessionManager has userUrl, try to get logged in user related data from API. Otherwise not doing anything.
     *
     */
    public void getUserData() {
        // Without a stored user URL nothing happens and no observer is notified.
        if (SessionManager.getInstance().isUserUrlAvailable(context)) {
            Log.d(LOG_TAG, "Retrieving data for user: " + SessionManager.getInstance().getUsername(context) + ", " + SessionManager.getInstance().getUserUrl(context));
            ProfileController.getInstance().getUser(context, SessionManager.getInstance().getUserUrl(context))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new UserDataObserver());
        }
    }

    /**
     * Notify manager that user data has been changed. Currently does nothing.
     */
    public void notifyUserDataChanged() {
    }

    /**
     * Login observer who consumes response from login controller and sends events to observers
     */
    private class LoginObserver implements Observer<LoginResponse> {
        @Override
        public void onCompleted() {
            // Do nothing on complete
        }

        @Override
        public void onError(Throwable e) {
            Log.i(LOG_TAG, "Attempted login for user failed: " + e);
            // Trigger login error callbacks
            for (Observer<LoginResponse> observer : (HashSet<Observer<LoginResponse>>) loginObservers.clone()) {
                observer.onError(e);
            }
        }

        @Override
        public void onNext(LoginResponse loginResponse) {
            if (loginResponse.isUserAuthenticated()) {
                Log.i(LOG_TAG, "Attempted login for user succeeded");
                // Update User -store and trigger success callbacks
                user = loginResponse.user;
                for (Observer<LoginResponse> observer : (HashSet<Observer<LoginResponse>>) loginObservers.clone()) {
                    observer.onNext(loginResponse);
                }
                for (Observer<User> observer : (HashSet<Observer<User>>) dataObservers.clone()) {
                    observer.onNext(user);
                }
            } else {
                // A rejected login leaves the stored user unchanged and reaches login observers as
                // an AuthenticationException error.
                for (Observer<LoginResponse> observer : (HashSet<Observer<LoginResponse>>) loginObservers.clone()) {
                    observer.onError(new AuthenticationException());
                }
            }
        }
    }

    /**
     * User observer which consumes User object from response, or handles errors and propagates events to other observers,
     */
    private class UserDataObserver implements Observer<User> {
        @Override
        public void onCompleted() {
            // Do nothing on complete
        }

        @Override
        public void onError(Throwable e) {
            Log.e(LOG_TAG, "Getting user info failed: " + e.getMessage());
            // Only an authentication error resets the user and goes to login observers; any other
            // error keeps the stored session for the next fetch and goes to data observers.
            if (e instanceof AuthenticationException) {
                resetUser();
                for (Observer<LoginResponse> observer : (HashSet<Observer<LoginResponse>>) loginObservers.clone()) {
                    observer.onError(e);
                }
            } else {
                for (Observer<User> observer : (HashSet<Observer<User>>) dataObservers.clone()) {
                    observer.onError(e);
                }
            }
        }

        @Override
        public void onNext(User user) {
            Log.d(LOG_TAG, "Retrieved user info for: " + user.username);
            // The parameter shadows the field, so the outer instance has to be named explicitly.
            UserManager.this.user = user;
            for (Observer<User> observer : (HashSet<Observer<User>>) dataObservers.clone()) {
                observer.onNext(user);
            }
        }
    }


    /**
     * Used for requests whose response and error are both ignored.
     */
    class EmptyObserver implements Observer<ItemResponse>{

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onNext(ItemResponse itemResponse) {

        }
    }
}
