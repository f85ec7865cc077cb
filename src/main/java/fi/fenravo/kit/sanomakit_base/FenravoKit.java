/*
 * Holds one kit instance, created by init, which sets up consent and registers activity lifecycle
 * callbacks. A background task then reads the advertising id and runs every item queued with
 * registerItemToRunAtInit, and afterwards the optional initialization listener is called on the
 * main thread. getInstance throws until init has run, and each init replaces the instance, so
 * per-instance state such as network change listeners and the advertising id does not carry over.
 * Static state (lifecycle callbacks, network receiver, queued items) lasts until the callbacks
 * release it when the last task-root activity is destroyed.
 */
package fi.fenravo.kit.sanomakit_base;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import fi.fenravo.kit.sanomakit_base.consent.ConsentManager;
import fi.fenravo.kit.sanomakit_base.listener.SKActivityLifecycleCallbacks;
import fi.fenravo.kit.sanomakit_base.receiver.NetworkConnectionChangeReceiver;
import fi.fenravo.kit.sanomakit_base.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class FenravoKit {

    /**
     * Copied into SKLogger.logEnabled only when init runs, so changing it later leaves the logger
     * as it was; RatasConnector reads it directly on each request to decide whether to log
     * headers.
     */
    public static boolean DEBUG = false;
    private static FenravoKit ourInstance;
    /**
     * Static so it outlives instance replacement; created when the first task-root activity is
     * created and unregistered and cleared when the callbacks release.
     */
    private static NetworkConnectionChangeReceiver networkConnectionChangeReceiver;
    /**
     * Non-null means callbacks are registered with the Application; registerReceivers checks this
     * so repeated init calls do not register a second set, and the release path resets it to null.
     */
    @Nullable
    private static SKActivityLifecycleCallbacks activityLifecycleCallbacks;
    /**
     * Never cleared, so every queued item runs again on each later init; guarded by the FenravoKit
     * class lock, the same lock that static synchronized registerItemToRunAtInit takes.
     */
    @Nullable
    private static List<FenravoKitInitRunnableItem> fenravoKitInitRunnableItems;
    private Context context;
    private String advertisingId;
    /**
     * Per instance and unsynchronized; duplicates are allowed, so a listener added twice is
     * notified twice per change.
     */
    @Nullable
    private List<SKNetworkChangeListener> networkChangeListeners;

    private FenravoKit() {
        // do nothing
    }

    /**
     * Throws until init has been called at least once; afterwards returns the most recent
     * instance.
     */
    public static FenravoKit getInstance() throws InitializationException {
        if (ourInstance == null) {
            throw new InitializationException("FenravoKit not initialized.");
        }
        return ourInstance;
    }

    /**
     * May be called more than once: each call builds a new instance and reruns the background
     * init, while the lifecycle callbacks registered by an earlier call stay in place until they
     * release themselves.
     */
    public static void init(Context context, @Nullable InitializationListener initializationListener) {
        // a fresh start for the instance
        ourInstance = new FenravoKit();
        ourInstance.context = context;
        SKLogger.logEnabled = DEBUG;

        // the consent manager is initialized before the rest of the kit
        ConsentManager.getInstance().initialize(context.getApplicationContext());

        initializeFenravoKit(context, initializationListener);
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Items queued before init run during that init's background task; an item queued after the
     * task has copied the list waits for a later init call.
     */
    public static synchronized void registerItemToRunAtInit(FenravoKitInitRunnableItem fenravoKitInitRunnableItem) {
        if (fenravoKitInitRunnableItems == null) {
            fenravoKitInitRunnableItems = new ArrayList<>();
        }
        fenravoKitInitRunnableItems.add(fenravoKitInitRunnableItem);
    }

    public void registerNetworkChangeListener(SKNetworkChangeListener networkChangeListener) {
        if (networkChangeListeners == null) {
            networkChangeListeners = new ArrayList<>();
        }
        networkChangeListeners.add(networkChangeListener);
    }

    /**
     * Removes one matching entry; when a listener was added twice, one copy stays registered.
     */
    public void removeRegisteredNetworkChangeListener(SKNetworkChangeListener networkChangeListeners) {
        if(this.networkChangeListeners == null || this.networkChangeListeners.isEmpty()) {
            return;
        }
        this.networkChangeListeners.remove(networkChangeListeners);
    }

    /**
     * Calls each registered listener in registration order on the calling thread; does nothing
     * when none are registered.
     */
    public void notifyNetworkChange(boolean connected) {
        if (networkChangeListeners == null || networkChangeListeners.isEmpty()) {
            return;
        }

        for (SKNetworkChangeListener networkChangeListener : networkChangeListeners) {
            networkChangeListener.onNetworkChanged(connected);
        }
    }

    /**
     * Receivers are registered on the calling thread before the task starts; the advertising id
     * and queued items are handled on the AsyncTask background thread, and onPostExecute returns
     * to the main thread for the listener.
     */
    private static void initializeFenravoKit(final Context context, final InitializationListener initializationListener) {
        registerReceivers(context);

        AsyncTask<Void, Void, Void> fenravoKitInitThread = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // RatasConnector reads this value and makes its own one-time read when it is still
                // null.
                ourInstance.advertisingId = AppUtils.getAdvertisingId(context);
                // if there are any "run at the init" items
                List<FenravoKitInitRunnableItem> items;
                // The list is copied under the class lock so items can still be registered while
                // the loop below runs doAtInit outside the lock.
                synchronized (FenravoKit.class) {
                    items = fenravoKitInitRunnableItems == null ? null : new ArrayList<>(fenravoKitInitRunnableItems);
                }
                if (items != null && !items.isEmpty()) {
                    for (FenravoKitInitRunnableItem doAtInit : items) {
                        doAtInit.doAtInit();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if(initializationListener != null){
                    initializationListener.onInitialized();
                }
            }
        };
        fenravoKitInitThread.execute();
    }

    private static void registerReceivers(Context context) {
        // Lifecycle callbacks and the network receiver are registered on the Application, so they
        // are not tied to any single activity.
        Application applicationContext = (Application) context.getApplicationContext();
        if (applicationContext == null) {
            return;
        }
        // Only the first init, or the first after a release, creates and registers callbacks.
        if(activityLifecycleCallbacks == null) {
            activityLifecycleCallbacks = createNewLifecycleCallback(applicationContext);
            applicationContext.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }
    }

    /**
     * Example of the two flags: root activity A is created, so the receiver is registered and
     * isInitialized set; a new root B is then created, setting isReParenting; the next root
     * destroy only clears that flag; the root destroy after that unregisters these callbacks and
     * removes the receiver, and only a new init registers them again.
     */
    private static SKActivityLifecycleCallbacks createNewLifecycleCallback(@NonNull final Application application) {
        return new SKActivityLifecycleCallbacks() {
            private boolean isReParenting = false;
            private boolean isInitialized = false;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                super.onActivityCreated(activity, savedInstanceState);

                // only the root activity of the task is handled
                if(!activity.isTaskRoot()){
                    return;
                }

                // a further root activity after the first one is treated as re-parenting
                if(isInitialized) {
                    isReParenting = true;
                } else {
                    //a fresh start for the receiver, previous one might be null or bound to wrong context
                    removeReceiver(application, networkConnectionChangeReceiver);

                    networkConnectionChangeReceiver = new NetworkConnectionChangeReceiver();
                    application.registerReceiver(networkConnectionChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

                    isInitialized = true;
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                super.onActivityDestroyed(activity);

                // only the root activity of the task is handled
                if(!activity.isTaskRoot()){
                    return;
                }

                // while re-parenting, the callbacks and the receiver are kept
                if(isReParenting) {
                    isReParenting = false;
                } else {
                    // release
                    if(activityLifecycleCallbacks != null){
                        // Once unregistered these callbacks get no further events, and the null
                        // field lets the next init create a fresh set.
                        application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
                        activityLifecycleCallbacks = null;
                    }
                    removeReceiver(application, networkConnectionChangeReceiver);
                    networkConnectionChangeReceiver = null;
                }
            }
        };
    }

    /**
     * Skips a null receiver, which is the case before the first root activity is created or after
     * a release.
     */
    private static void removeReceiver(@NonNull Application application, BroadcastReceiver receiver) {
        if (receiver == null) {
            return;
        }
        application.unregisterReceiver(receiver);
    }

    /**
     * The consent methods below depend only on the ConsentManager singleton, not on this
     * instance's fields.
     */
    public boolean isUseIABConsent(){
        return ConsentManager.getInstance().isUseIABConsent();
    }

    public void useIABConsent(boolean b){
        ConsentManager.getInstance().setUseIABConsent(b);
    }

    public boolean isUserUnderConsent() {
        return ConsentManager.getInstance().isUserUnderConsent();
    }

    public void setUserUnderConsent(boolean b) {
        ConsentManager.getInstance().setUserUnderConsent(b);
    }

    public String getLatestIABConsentString() {
        return ConsentManager.getInstance().getLatestIABConsentString();
    }

    public boolean registerConsentChangedListener(OnConsentChangedListener consentChangedListener) {
        return ConsentManager.getInstance().registerConsentChangedListener(consentChangedListener);
    }

    public boolean unregisterConsentChangedListener(OnConsentChangedListener consentChangedListener) {
        return ConsentManager.getInstance().unregisterConsentChangedListener(consentChangedListener);
    }

    public interface InitializationListener {
        void onInitialized();
    }
}
