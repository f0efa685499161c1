/*
 * Asks the system connectivity service, through the application context, for the active network.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.evvotec.twofactor.AppManager;

/**
 * Whether the device has a connected network right now.
 */
public class NetworkState {

    public static boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                AppManager.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline, and so does a network that exists
        // but is not connected.
        return info != null && info.isConnected();
    }
}
