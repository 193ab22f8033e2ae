/*
 * A thin wrapper around the system WifiManager, obtained through the application context.
 * CreateWifiInfo builds a configuration that addNetwork then registers and joins. startScan caches
 * scan results for getWifiList.
 */
package com.tellavan.wonderros.connect;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Joins, leaves and scans Wi-Fi networks through the phone's WifiManager.
 */
public class WifiAdmin {

    private WifiManager mWifiManager;
    private List<ScanResult> mWifiList;

    public WifiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * A network to join: type 1 is open (no password), type 3 is WPA with the password.
     */
    public WifiConfiguration CreateWifiInfo(String SSID, String password, int type) {
        WifiConfiguration config = new WifiConfiguration();
        // SSID and key are wrapped in double quotes so that WifiConfiguration treats them as text
        // rather than hex.
        config.SSID = "\"" + SSID + "\"";
        // Any type other than 1 or 3 leaves key management unset.
        if (type == 1) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == 3) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        return config;
    }

    /**
     * Adds the network and joins it.
     */
    public void addNetwork(WifiConfiguration config) {
        int netId = mWifiManager.addNetwork(config);
        // addNetwork returns -1 when it fails, and that id is passed on unchanged.
        mWifiManager.enableNetwork(netId, true);
    }

    /**
     * Leaves the network with this id.
     */
    public void disconnectWifi(int netId) {
        mWifiManager.disableNetwork(netId);
        mWifiManager.disconnect();
    }

    /**
     * Id of the network the phone is on now.
     */
    public int getNetworkId() {
        return mWifiManager.getConnectionInfo().getNetworkId();
    }

    /**
     * Starts a scan and keeps the networks found so far for getWifiList.
     */
    public void startScan(Context context) {
        mWifiManager.startScan();
        // getScanResults does not wait for the scan just started, so the list holds whatever
        // results the system already has.
        mWifiList = mWifiManager.getScanResults();
    }

    public List<ScanResult> getWifiList() {
        // This is null until startScan has run once.
        return mWifiList;
    }
}
