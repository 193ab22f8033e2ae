/*
 * Holds a Wi-Fi network name and its password as two public fields.
 */
package com.tellavan.wonderros.activity;

public class ConnectWifiInfo {
    public String wifiName;
    public String password;

    public ConnectWifiInfo(String name, String pas) {
        wifiName = name;
        password = pas;
    }
}
