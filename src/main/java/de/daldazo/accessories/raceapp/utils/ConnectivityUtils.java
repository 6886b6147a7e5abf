/*
 * Reports whether data is taken to be reachable: true on an active, connected Wi-Fi network, and
 * otherwise false only when the telephony data state is disconnected.
 */
package de.daldazo.accessories.raceapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import de.daldazo.accessories.raceapp.RApp;

public class ConnectivityUtils {
    public static boolean isMobileConnectionAvailable() {
        boolean isMobileDataAvailable = true;

        ConnectivityManager connectivityManager = (ConnectivityManager) RApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager) RApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // Outside Wi-Fi, any data state other than DATA_DISCONNECTED, such as connecting or
        // suspended, still counts as available.
        if (!(activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
            int networkDataState = telephonyManager.getDataState();
            if (networkDataState == TelephonyManager.DATA_DISCONNECTED) {
                isMobileDataAvailable = false;
            }
        }

        return isMobileDataAvailable;
    }
}
