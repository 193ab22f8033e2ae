/*
 * Lists the robots that answer a UDP search and opens the one picked. searchDevice clears both
 * lists, sends one datagram and, on a background thread, adds each answer whose id contains
 * MainActivity.deviceName to deviceIds and deviceIps on the main thread. The adapter shows
 * deviceIds. A tap opens the home page for the product, and a long press opens SetNetActivity;
 * both pass the id and ip at that position. The static helpers read and rewrite a JSON file of
 * saved networks, which the LAN-mode dialog fills.
 */
package com.tellavan.wonderros.activity;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.activity.ROSOrin.ROSOrinHomePageActivity;
import com.tellavan.wonderros.activity.RosLander.RosLanderHomePageActivity;
import com.tellavan.wonderros.component.InputWifiDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the robots of the product picked on the home screen and opens the picked one.
 */
public class SearchDeviceActivity extends TitleActivity {

    /**
     * Shared by the video screens' snapshot toasts; the networks file lives in this folder's
     * parent.
     */
    public static String photofile_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/WonderRos";
    /**
     * 1 for direct mode and 2 for LAN mode; set just before DirectConnectionModeActivity starts.
     */
    public static int model = 1;
    /**
     * Last network name and password entered in the LAN dialog, kept to prefill it next time.
     */
    public static String WIFI_Name;
    public static String Password;

    /**
     * How long the search waits for the next robot to answer, in milliseconds.
     */
    private static final int SEARCH_TIMEOUT = 2000;

    private ListView deviceList;
    private ArrayAdapter<String> deviceAdapter;
    /**
     * Filled together with deviceIps, so list position i is the robot at deviceIps.get(i); both
     * lists change only on the main thread.
     */
    private ArrayList<String> deviceIds = new ArrayList<String>();
    private ArrayList<String> deviceIps = new ArrayList<String>();
    private InputWifiDialog inputWifiDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_device);
        setLeftBtn(true);
        showLeftBtn(true);
        showRightBtn(true);
        deviceList = findViewById(R.id.device_list);
        // The adapter is backed by deviceIds itself, so notifyDataSetChanged is all the list needs
        // after a change.
        deviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, deviceIds);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The product picked on the home screen decides which home page opens, not the
                // answer's content.
                switch (MainActivity.deviceName) {
                    case "ROSORIN":
                        intent.setClass(getBaseContext(), ROSOrinHomePageActivity.class);
                        break;
                    case "ROSLANDER":
                        intent.setClass(getBaseContext(), RosLanderHomePageActivity.class);
                        break;
                }
                intent.putExtra("deviceid", deviceIds.get(position));
                intent.putExtra("deviceip", deviceIps.get(position));
                startActivity(intent);
            }
        });
        deviceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // A long press opens the network settings for that robot and is consumed, so no
                // tap follows it.
                intent.setClass(getBaseContext(), SetNetActivity.class);
                intent.putExtra("deviceid", deviceIds.get(position));
                intent.putExtra("deviceip", deviceIps.get(position));
                startActivity(intent);
                return true;
            }
        });
        searchDevice();
    }

    @Override
    protected void onRefreshClick() {
        searchDevice();
    }

    /**
     * Direct mode opens the network screen at once; LAN mode first asks the network the robot is to join.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.direct_mode:
                model = 1;
                startDirectConnection();
                break;
            case R.id.lan_mode:
                // Prefilled with the last name and password; on confirm, the name is read back
                // from the dialog and the password comes from the callback.
                inputWifiDialog = InputWifiDialog.createDialog(getFragmentManager(), WIFI_Name, Password,
                        new InputWifiDialog.OnInputPasswordListenner() {
                            @Override
                            public void onInputPassword(String pas) {
                                WIFI_Name = inputWifiDialog.getSsid();
                                Password = pas;
                                saveWifiInfoJson(WIFI_Name, Password);
                                model = 2;
                                startDirectConnection();
                            }
                        });
                break;
            default:
                // Other ids are left to TitleActivity.
                super.onClick(v);
                break;
        }
    }

    private void startDirectConnection() {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), DirectConnectionModeActivity.class);
        startActivity(intent);
    }

    /**
     * Sends one datagram to the search address's port 9027 and lists each answer (the robot's device id, from
     * its ip) whose id holds the picked product's name, until no answer comes for SEARCH_TIMEOUT.
     */
    private void searchDevice() {
        RefreshBtnAnimStart(true);
        deviceIds.clear();
        deviceIps.clear();
        deviceAdapter.notifyDataSetChanged();
        // The system property wonderros.search.address, when set, replaces the computed broadcast
        // address.
        final String address = System.getProperty("wonderros.search.address", broadcastAddress());
        new Thread() {
            @Override
            public void run() {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setBroadcast(true);
                    // The timeout applies to each receive, so the search lasts until 2 s pass with
                    // no answer.
                    socket.setSoTimeout(SEARCH_TIMEOUT);
                    byte[] data = "search".getBytes("utf-8");
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(address), 9027));
                    // One buffer serves every answer; an answer longer than 1024 bytes is cut to
                    // fit, and getLength limits each string to the current answer's bytes.
                    byte[] buf = new byte[1024];
                    // Ends with a SocketTimeoutException once no robot answers any more.
                    while (true) {
                        DatagramPacket answer = new DatagramPacket(buf, buf.length);
                        socket.receive(answer);
                        // Copied into a String before the next receive reuses buf.
                        final String deviceId = new String(answer.getData(), 0, answer.getLength(), "utf-8").trim();
                        final String deviceIp = answer.getAddress().getHostAddress();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Answers from other products are dropped, and a robot that
                                // answers twice is listed twice.
                                if (MainActivity.deviceName != null && deviceId.contains(MainActivity.deviceName)) {
                                    deviceIds.add(deviceId);
                                    deviceIps.add(deviceIp);
                                    deviceAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                } catch (SocketTimeoutException e) {
                    // The search is over.
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs after the timeout or an I/O error alike, so the refresh animation stops in
                // both cases.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RefreshBtnAnimStart(false);
                    }
                });
            }
        }.start();
    }

    /**
     * The broadcast address of the phone's Wi-Fi network, or 255.255.255.255 when the phone has none.
     */
    private String broadcastAddress() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        // A zero ipAddress is treated as no Wi-Fi.
        if (dhcp == null || dhcp.ipAddress == 0) {
            return "255.255.255.255";
        }
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        return (broadcast & 0xFF) + "." + (broadcast >> 8 & 0xFF) + "." + (broadcast >> 16 & 0xFF) + "." + (broadcast >> 24 & 0xFF);
    }

    /**
     * The file keeping the networks the app has set, beside the photo folder.
     */
    private static File wifiInfoFile() {
        // The parent of photofile_path, so the file sits beside the WonderRos picture folder.
        return new File(new File(photofile_path).getParentFile(), "WonderRosWifi.json");
    }

    /**
     * The networks the app has set, each with its password; empty when none was set.
     */
    public static ArrayList<ConnectWifiInfo> readWifiInfoJson() {
        ArrayList<ConnectWifiInfo> list = new ArrayList<ConnectWifiInfo>();
        File file = wifiInfoFile();
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"))) {
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line);
                }
                JSONArray array = new JSONArray(text.toString());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    list.add(new ConnectWifiInfo(item.getString("ssid"), item.getString("password")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Keeps this network's password, replacing the one kept for the same name.
     */
    public static void saveWifiInfoJson(String ssid, String password) {
        // An unreadable file reads as empty, so saving then keeps only this network.
        ArrayList<ConnectWifiInfo> list = readWifiInfoJson();
        JSONArray array = new JSONArray();
        try {
            for (ConnectWifiInfo info : list) {
                // Every entry with this name is dropped and the new one is added last, so after
                // saving the name appears once.
                if (!info.wifiName.equals(ssid)) {
                    array.put(new JSONObject().put("ssid", info.wifiName).put("password", info.password));
                }
            }
            array.put(new JSONObject().put("ssid", ssid).put("password", password));
            File file = wifiInfoFile();
            // Makes the folder if it is missing; any failure is only printed.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(array.toString().getBytes("utf-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
