/*
 * Reports whether the device has an active network that is connected or connecting; a null
 * Context, no ConnectivityManager or no active network all give false.
 */
package fi.fenravo.huutonet.network;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkHelper {

    public static boolean isOnline(Context context){

        if (context != null) {

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {

                return true;
            }
        }

        return false;
    }
}
