/*
 * Turns each connectivity broadcast into one connected flag. onReceive asks ConnectivityManager
 * for the active network, counts a missing service or no active network as disconnected, and
 * passes the flag to FenravoKit.notifyNetworkChange.
 */
package fi.fenravo.kit.sanomakit_base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import fi.fenravo.kit.sanomakit_base.FenravoKit;
import fi.fenravo.kit.sanomakit_base.InitializationException;
import fi.fenravo.kit.sanomakit_base.SKLogger;

/**
 * Receives connectivity broadcasts and tells FenravoKit whether the device is now connected.
 * FenravoKit registers it at runtime for {@link ConnectivityManager#CONNECTIVITY_ACTION}.
 */
public class NetworkConnectionChangeReceiver extends BroadcastReceiver {

    public NetworkConnectionChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        // A network that is present but only connecting, not yet connected, gives false here.
        boolean connected = activeNetwork != null && activeNetwork.isConnected();

        // A broadcast can arrive before FenravoKit.init; getInstance then throws, and the change
        // is logged rather than delivered, so nothing stores it for later.
        try {
            FenravoKit.getInstance().notifyNetworkChange(connected);
        } catch (InitializationException e) {
            SKLogger.log(SKLogger.LogType.ERROR, "Network change received before FenravoKit init.", e);
        }
    }
}
