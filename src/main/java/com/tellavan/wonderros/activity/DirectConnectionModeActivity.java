/*
 * Gets the phone onto a robot's Wi-Fi access point and then sends the robot the SSID and password
 * held in SearchDeviceActivity. On resume, the code acts only if the current SSID starts with
 * "WN". If SearchDeviceActivity.model is 2, it starts a progress countdown, waits three seconds,
 * sends the credentials to the robot as JSON over a TCP socket and joins that network itself; with
 * any other model it closes. Tapping a list entry also starts the countdown and adds that network
 * through WifiAdmin. ScanProcessTask drives the progress view through mHandler, and the activity
 * finishes when the count runs out; onDestroy cancels the task.
 */
package com.tellavan.wonderros.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.component.BluetoothProgressView;
import com.tellavan.wonderros.connect.WifiAdmin;

import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DirectConnectionModeActivity extends Activity {
    private ListView wifiList;
    private TextView tvNo_wifi;
    private WifiAdapter wifiAdapter;
    private List<ScanResult> mWifiList;
    private Button btn_WIFI;
    /**
     * SSID as returned by WifiInfo.getSSID(), which wraps it in double quotes, so the first real
     * character sits at index 1.
     */
    private String currentSsid;
    private String wifi_name;
    private int wifi_number = 0;
    private ScanProcessTask scanTask;
    protected WifiAdmin mWifiAdmin;
    public static final int MSG_UPDATA_VALUE = 0;
    /**
     * Progress count shared by two threads: ScanProcessTask writes it in the background, and
     * MsgCallBack reads it on the main thread to draw the bar.
     */
    protected int value = 0;
    public static final int MSG_SCAN_OVER = 1;
    private Handler mHandler;//消息中心，处理各个线程发出的消息
    private BluetoothProgressView bluetoothProgressView;
    private String select_ssid;
    /**
     * Upper bound for value; the loop runs for 0 through 100, which is 101 steps of 150 ms, about
     * 15 seconds before the screen closes.
     */
    private int TIMEOUT = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_connection_mode);
        // Created on the main thread, so MsgCallBack runs on the UI thread even when messages come
        // from the background task.
        mHandler = new Handler(new MsgCallBack());
        btn_WIFI = findViewById(R.id.btn_WIFI);
        wifiList = findViewById(R.id.wifi_list);
        tvNo_wifi = findViewById(R.id.tvNo_wifi);
        bluetoothProgressView = findViewById(R.id.bluetooth_progress);
        bluetoothProgressView.setText(getString(R.string.connecting));
        bluetoothProgressView.setColor(Color.parseColor("#25395C"));
        bluetoothProgressView.setTextColor(Color.parseColor("#25395C"));
        mWifiAdmin = new WifiAdmin(this);
        wifiAdapter = new WifiAdapter(this);
        wifiList.setAdapter(wifiAdapter);
        WifiManager wifiManager =(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Fully qualified because the inner class WifiInfo below hides android.net.wifi.WifiInfo
        // inside this activity.
        android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        currentSsid= wifiInfo.getSSID();
        wifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the activity's own WifiInfo, so the name comes from whatever was
                // passed to WifiAdapter.add.
                select_ssid = wifiAdapter.getItem(position).wifiName;
                wifiList.setVisibility(View.GONE);
                bluetoothProgressView.setVisibility(View.VISIBLE);
                bluetoothProgressView.setText(getString(R.string.connecting));
                // The countdown runs at the same time as the network add below; when it ends, the
                // activity finishes whether or not the join worked.
                scanTask = new ScanProcessTask();
                scanTask.execute();

                new Thread() {
                    @Override
                    public void run() {
                        // Adds the tapped SSID with an empty password and mode value 1 through
                        // WifiAdmin, off the main thread.
                        mWifiAdmin.addNetwork(mWifiAdmin.CreateWifiInfo(select_ssid, "", 1));
                    }
                }.start();
            }
        });
    }

    @Override
    protected void onResume() {
        WifiManager wifiManager =(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        currentSsid= wifiInfo.getSSID(); //当前连接的WiFi名称（带引号）
        // Rebuilt on each resume; ScanProcessTask reads this field at every send, so later
        // progress messages go to the newest handler.
        mHandler = new Handler(new MsgCallBack());
        // Offset 1 skips the opening quote, so "\"WN...\"" matches. If the SSID does not match,
        // nothing happens here, and the user is left to pick the robot network through btn_WIFI.
        if (currentSsid.startsWith("WN", 1)) {
            // Only model 2 goes on to send credentials; any other model finishes the screen at
            // once.
            if (SearchDeviceActivity.model == 2) {
                btn_WIFI.setVisibility(View.GONE);
                wifiList.setVisibility(View.GONE);
                bluetoothProgressView.setVisibility(View.VISIBLE);
                bluetoothProgressView.setText(getString(R.string.connecting));
                scanTask = new ScanProcessTask();
                scanTask.execute();
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Three-second pause before sending; an interrupt is ignored and the
                            // code carries on.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                        }
                        // Checked again because the static model may have changed during the
                        // pause; if it is no longer 2, nothing is sent, but the countdown still
                        // closes the screen.
                        if(SearchDeviceActivity.model == 2){
                            wifi_name = SearchDeviceActivity.WIFI_Name;
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // Robot address comes from the system property
                                        // "wonderros.robot.address" or the built-in default, on
                                        // port 9026; a failed connect jumps to the catch below.
                                        Socket socket = new Socket(System.getProperty("wonderros.robot.address", "192.168.149.1"), 9026);
                                        //向服务器发送信息
                                        OutputStream out = socket.getOutputStream();
                                        //JSON形式
                                        JSONObject client_object = new JSONObject();
                                        JSONObject ssidinfo = new JSONObject();
                                        ssidinfo.put("ssid", wifi_name);
                                        ssidinfo.put("passwd", SearchDeviceActivity.Password);
                                        // Payload shape:
                                        // {"setwifi":{"ssid":<name>,"passwd":<password>}}.
                                        client_object.put("setwifi", ssidinfo);
                                        Log.i("setwifi", wifi_name);
                                        // Sent as UTF-8 bytes with no reply read; closing the
                                        // stream and then the socket ends the exchange.
                                        out.write(client_object.toString().getBytes("utf-8"));
                                        out.close();
                                        socket.close();
                                        // Only after the robot has the credentials does the phone
                                        // leave the robot's network and add the target network
                                        // with its password and mode value 3.
                                        mWifiAdmin.disconnectWifi(mWifiAdmin.getNetworkId());
                                        mWifiAdmin.addNetwork(mWifiAdmin.CreateWifiInfo(wifi_name, SearchDeviceActivity.Password, 3));
                                    } catch (Exception e) {
                                        // Any failure (connect, JSON, Wi-Fi calls) is only
                                        // printed; the Wi-Fi switch is skipped and the countdown
                                        // still finishes the activity.
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }
                    }
                }.start();
            } else {
                finish();
            }
        }
        super.onResume();
    }

    /**
     * Dispatches by view id: left_button closes the screen, and btn_WIFI hides the list and opens
     * the system Wi-Fi picker. The SSID is checked again in onResume when the user comes back.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                this.finish();
                break;
            case R.id.btn_WIFI:
                wifiList.setVisibility(View.GONE);
                Intent wifiIntent = new Intent();
                wifiIntent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
                startActivity(wifiIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Shows a toast if location is off. Otherwise, on API 23 and above without coarse location
     * permission, it asks for that permission with request code 0; both rationale branches make
     * the same request.
     */
    private void mayRequestLocation() {
        if (!isLocationEnabled()) {
            Toast.makeText(this, R.string.gps_prompt, Toast.LENGTH_SHORT).show();
        }
          else if (android.os.Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scanTask != null) {
            scanTask.cancel(true);
        }
    }

    /**
     * Returns false if LOCATION_MODE cannot be read. On KitKat and above, any mode other than
     * LOCATION_MODE_OFF counts as enabled; below KitKat, a non-empty allowed-providers string
     * counts as enabled.
     */
    public boolean isLocationEnabled() {
        int locationMode = 0;
        String locationProviders;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }else{
            locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Runs on the main thread: MSG_UPDATA_VALUE copies value into the progress view, and
     * MSG_SCAN_OVER closes the activity. Every message is reported as handled by returning true.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATA_VALUE:
                    bluetoothProgressView.setValue(value);
                    bluetoothProgressView.postInvalidate();
                    break;
                case MSG_SCAN_OVER:
                    bluetoothProgressView.postInvalidate();
                    finish();
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Countdown only; it scans nothing, and each step posts a redraw request for the progress
     * view.
     */
    class ScanProcessTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            value = 0;

            // Inclusive bound: with TIMEOUT 100, the handler receives 101 updates, the last with
            // value 100, before the loop exits at 101.
            while (value <= TIMEOUT){
                // A fresh Message is built each time because a Message must not be reused once
                // sent.
                Message message = new Message();
                message.what = MSG_UPDATA_VALUE;
                mHandler.sendMessage(message);
                //每150毫秒延时读取进度条
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    // cancel(true) from onDestroy: the screen is gone, so the progress stops.
                    return null;
                }
                value++;
            }
            return null;
        }

        /**
         * Called on the main thread only when the task was not cancelled, so a destroyed activity
         * never gets MSG_SCAN_OVER from here.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Message message = new Message();
            message.what = MSG_SCAN_OVER;
            mHandler.sendMessage(message);
        }
    }

    /**
     * List entry: display name and a signal level from 0 to 4 that getView maps to an icon.
     */
    class WifiInfo {
        String wifiName;
        int Rssi;
        public WifiInfo(String name, int rssi) {
            wifiName = name;
            Rssi = rssi;
        }
    }

    /**
     * Backs wifiList; each change to the list calls notifyDataSetChanged so the ListView redraws.
     */
    class WifiAdapter extends BaseAdapter {
        private ArrayList<WifiInfo> wifiInfoList;
        private Context context;

        class ViewHolder {
            TextView wifiNameText;
            ImageView rssiImag;
        }

        public WifiAdapter(Context context) {
            this.context = context;
            wifiInfoList = new ArrayList<WifiInfo>();
        }

        public void add(String wifiName, int RSSI) {
            WifiInfo wifiInfo = new WifiInfo(wifiName, RSSI);
            wifiInfoList.add(wifiInfo);
            notifyDataSetChanged();
        }

        /**
         * pos must be within 0 to getCount()-1; otherwise ArrayList.remove throws.
         */
        public void remove(int pos) {
            wifiInfoList.remove(pos);
            notifyDataSetChanged();
        }

        public void clear() {
            wifiInfoList.clear();
            notifyDataSetChanged();
        }

        public void notifydata(){
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return wifiInfoList.size();
        }

        @Override
        public WifiInfo getItem(int position) {
            return wifiInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new holder is made each call, but a recycled row replaces it with the holder
            // stored in the row's tag, so findViewById runs once per row.
            ViewHolder viewHolder = new ViewHolder();
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.wifi_item, parent, false);
                viewHolder.wifiNameText = (TextView) convertView.findViewById(R.id.wifi_name);
                viewHolder.rssiImag = (ImageView) convertView.findViewById(R.id.rssi_img);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            WifiInfo info = wifiInfoList.get(position);
            viewHolder.wifiNameText.setText(info.wifiName);
            // Levels 0 to 4 pick matching icons; any other value, negative included, shows the
            // full-strength wifi_4 icon.
            switch (info.Rssi) {
                case 0:
                     viewHolder.rssiImag.setImageResource(R.drawable.wifi_0);
                    break;
                case 1:
                    viewHolder.rssiImag.setImageResource(R.drawable.wifi_1);
                    break;
                case 2:
                    viewHolder.rssiImag.setImageResource(R.drawable.wifi_2);
                    break;
                case 3:
                    viewHolder.rssiImag.setImageResource(R.drawable.wifi_3);
                    break;
                case 4:
                    viewHolder.rssiImag.setImageResource(R.drawable.wifi_4);
                    break;
                default:
                    viewHolder.rssiImag.setImageResource(R.drawable.wifi_4);
                    break;
            }

            return convertView;
        }
    }
}
