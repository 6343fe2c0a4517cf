package com.velnenor.podcast.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.Arrays;
import java.util.List;

/**
 * Utils for connection status checks.
 *
 */
public class ConnectivityChecker {

    /**
     * Ethernet and Bluetooth count as Wi-Fi for isWifiConnected.
     */
    private static final List<Integer> sWiFiNetworkList = Arrays.asList(ConnectivityManager.TYPE_WIFI,
            ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_BLUETOOTH );

    /**
     * Return if any network interface are connected.
     *
     * @param context a context used to get system service.
     * @return boolean value whether any network interface are connected or not.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info;
        boolean isConnected = false;
        // A missing service or no active network gives false.
        if (conMgr != null && (info = conMgr.getActiveNetworkInfo()) != null) {
            isConnected = info.isConnected();
        }

        return isConnected;
    }

    /**
     * Return if wifi network is connected.
     *
     * @param context a context used to get system service.
     * @return boolean value whether wifi network is connected or not.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isWifiConnected;
        isWifiConnected = false;
        NetworkInfo info;
        if (conMgr != null && (info = conMgr.getActiveNetworkInfo()) != null) {
            // Only the active network is checked. A connected Wi-Fi that is not the active network
            // gives false.
            if (sWiFiNetworkList.contains(info.getType())) {
                isWifiConnected = info.isConnected();
            }
        }
        return isWifiConnected;
    }

    /**
     * Return if wifi is enabled.
     *
     * @param context a context used to get system service.
     * @return boolean value whether wifi is enabled or not.
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Reports only whether the radio is on, not whether a network is connected.
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * Return if mobile network is supported.
     *
     * @param context a context used to get system service.
     * @return boolean value whether mobile network is supported or not.
     */
    public static boolean isMobileNetworkSupported(Context context) {
        boolean isMobileNetworkSupport = false;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getAllNetworkInfo lists the network types the device supports, connected or not. So this
        // reports hardware support, not current connectivity.
        NetworkInfo[] info = conMgr.getAllNetworkInfo();
        // Stops at the first mobile-type entry. WiMAX counts as mobile.
        for (int i = 0; i < info.length && !isMobileNetworkSupport; i++) {
            switch (info[i].getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    isMobileNetworkSupport = true;
                    break;
            }
        }
        return isMobileNetworkSupport;
    }
}
