/*
 * Lets the user pick a Wi-Fi network from a scan list and sends its SSID and password to a device
 * over a TCP socket, then moves the phone itself onto that network. onClickWifi fills WifiAdapter
 * from a scan. A row tap looks up a saved password in connectList and opens InputWifiDialog. On
 * confirm, a timed progress task and a worker thread start together, and the worker sends a JSON
 * "setwifi" message to the device IP taken from the launching intent. The worker raises
 * inputNetConnect, and the broadcast receiver, on the next connected Wi-Fi state, saves the
 * credentials and shows a toast; when the progress count runs out the screen closes.
 */
package com.tellavan.wonderros.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.component.BluetoothProgressView;
import com.tellavan.wonderros.component.HorizontalListViewAdapter;
import com.tellavan.wonderros.component.InputWifiDialog;
import com.tellavan.wonderros.connect.WifiAdmin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SetNetActivity extends TitleActivity{


	/**
	 * Message codes for mHandler: MSG_UPDATA_VALUE redraws the progress view with the current
	 * value, and MSG_SCAN_OVER closes the activity.
	 */
	public static final int MSG_UPDATA_VALUE = 0;
	public static final int MSG_SCAN_OVER = 1;

	private ListView wifiList;
	private BluetoothProgressView bluetoothProgressView;
	private Handler mHandler;
	private BroadcastReceiver mReceiver;
	protected WifiAdmin mWifiAdmin;
	private WifiAdapter wifiAdapter;
    private String wifiSSID;
    HorizontalListViewAdapter  hListViewAdapter;
    private List<ScanResult> mWifiList;
	private String storePassword;
	private String _deviceIp = "";
	private String _deviceId = "";
	/**
	 * Set by the worker thread once the device has been sent the network and cleared by the
	 * receiver after it saves the credentials, so only a connection that follows a send gets
	 * saved.
	 */
	private boolean inputNetConnect = false;
	private String ssid;
	private String password;
	private String select_ssid;
	/**
	 * Progress count shared between ScanProcessTask's background thread, which raises it, and the
	 * UI-thread handler, which draws it.
	 */
	protected int value = 0;
	/**
	 * Upper bound for value; with one step every 150 ms the loop runs 101 steps (0 through 100),
	 * about 15 seconds before the screen closes.
	 */
	private int TIMEOUT = 100;
	private ScanProcessTask scanTask;
	/**
	 * Saved name and password pairs used to prefill the password dialog; onCreate replaces this
	 * list with what SearchDeviceActivity.readWifiInfoJson returns.
	 */
	private ArrayList<ConnectWifiInfo> connectList = new ArrayList<ConnectWifiInfo>();;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_net);
		setLeftBtn(true);
		showLeftBtn(true);
		
		// Loaded before the list listener is attached, so a tap can already find a saved password.
		connectList = SearchDeviceActivity.readWifiInfoJson();
		wifiList = (ListView) findViewById(R.id.wifi_list);
		bluetoothProgressView = (BluetoothProgressView) findViewById(R.id.bluetooth_progress);
		bluetoothProgressView.setText(getString(R.string.connecting));
		bluetoothProgressView.setColor(Color.parseColor("#25395C"));
		bluetoothProgressView.setTextColor(Color.parseColor("#25395C"));
	    mWifiAdmin = new WifiAdmin(this);
	    wifiAdapter = new WifiAdapter(this);
	    wifiList.setAdapter(wifiAdapter);
	    // Created on the UI thread without an explicit looper, so messages posted by the
	    // background task are handled on the main thread, where views may be touched.
	    mHandler = new Handler(new MsgCallBack());
		mReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// Every registered action lands here; only a connected state on the Wi-Fi network
				// matters, and other events pass with no effect.
				if (networkInfo.isConnected()) {
					WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
					wifiSSID = wifiManager.getConnectionInfo().getSSID();
				    // Credentials are saved here, after the phone reports a connection, rather
				    // than at the moment the password was typed.
				    if (inputNetConnect) {
				    	SearchDeviceActivity.saveWifiInfoJson(select_ssid, password);
						inputNetConnect = false;
						Toast.makeText(
								SetNetActivity.this.getBaseContext(),
								wifiSSID
										+ SetNetActivity.this.getBaseContext().getString(R.string.phone_connect_success)
								, Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		// Stays registered for the activity's whole life and is released in onDestroy.
		registerReceiver(mReceiver, mFilter);
		
		
		wifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// The loop stops at the first saved entry with this SSID; each non-matching entry
				// before it resets storePassword to null. Example: saved [A, B] and a tap on B
				// gives null at A, then B's password and a break.
				select_ssid = wifiAdapter.getItem(position).wifiName ;
				for(int i = 0; i < connectList.size(); i++){
					ConnectWifiInfo conWifi = connectList.get(i);
					if(conWifi.wifiName.equals(select_ssid)){
						storePassword =  conWifi.password;
						break;
					}else{
						storePassword = null;
					}
				}
				// The dialog receives the stored password, or null when none matched, and calls
				// back with whatever the user confirms.
				InputWifiDialog.createDialog(getFragmentManager(),
						select_ssid, storePassword, new InputWifiDialog.OnInputPasswordListenner() {
							@Override
							public void onInputPassword(String pas) {
								password = pas;
								wifiList.setVisibility(View.GONE);
								bluetoothProgressView.setVisibility(View.VISIBLE);
								bluetoothProgressView.setText(getString(R.string.connecting));
								// The progress task and the send thread run side by side; the
								// task's timeout closes the screen whether or not the send has
								// finished.
								scanTask = new ScanProcessTask();
								scanTask.execute();
								// Socket I/O runs off the UI thread because Android rejects
								// network calls on the main thread.
								new Thread(){
									@Override
									public void run() {
										try {
											Log.d("hh_aaa", "_deviceIp 12: ="+_deviceIp);
											Log.d("hh_aaa", "select_ssid : ="+select_ssid);
										
												// Send the chosen network to the device, then move the phone onto it.
												Socket socket = new Socket(_deviceIp, 9026);
												OutputStream outStream = socket.getOutputStream();
												// The message has the shape
												// {"setwifi":{"ssid":...,"passwd":...}}, written as
												// UTF-8 bytes with no terminator; closing the stream
												// marks its end.
												JSONObject jsBase = new JSONObject();
												JSONObject jsObjec = new JSONObject();
												jsObjec.put("ssid", select_ssid);
												jsObjec.put("passwd", password);
												jsBase.put("setwifi", jsObjec);
												Log.i("setwifi", jsBase.toString());
												
												outStream.write(jsBase.toString().getBytes("utf-8"));

												outStream.close();
												socket.close();
												// The phone leaves its current network only after
												// the device has the new settings, then joins the
												// same SSID with the same password. The flag is
												// raised before addNetwork, so the connected
												// broadcast that follows is recognised.
												mWifiAdmin.disconnectWifi(mWifiAdmin.getNetworkId());
												inputNetConnect = true;
												Log.d("hh 局域网", "select_ssid  : =  "+select_ssid);
												mWifiAdmin.addNetwork(mWifiAdmin.CreateWifiInfo(select_ssid,
														password,3));

										}
										catch (Exception e) {
											e.printStackTrace();
											// Any failure in the send, such as a refused
											// connection or a JSON error, lands here; the toast
											// must be posted back to the UI thread.
											SetNetActivity.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(SetNetActivity.this.getBaseContext(), R.string.config_fail , Toast.LENGTH_SHORT).show();
												}
											});

										}
									}
								}.start();
							}
						});
			}
		});
	}

	
	@Override
	protected void onResume() {
		// Reads the device address and id on every resume; onResume runs before any list tap, so
		// _deviceIp is already set when the send thread reads it.
		Intent intent = getIntent();
		_deviceIp = intent.getStringExtra("deviceip");
		Log.d("hh_aaa","_deviceIp1 :="+_deviceIp);
		 _deviceId = intent.getStringExtra("deviceid");
		super.onResume();
	}
	
	/**
	 * One row of the scan list: an SSID and a signal level, which onClickWifi keeps in the range 0
	 * to 4.
	 */
	class WifiInfo {
		public WifiInfo(String  wifi ,  int rssi){
			this.wifiName = wifi;
			Rssi = rssi;
		}
		String wifiName;
		int Rssi;
	}

	/**
	 * Runs on the UI thread through mHandler and returns true, so no other handling follows.
	 */
	class MsgCallBack implements Handler.Callback
	{

		@Override
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_UPDATA_VALUE:
				bluetoothProgressView.setValue(value);
				bluetoothProgressView.postInvalidate();
				break;
			// Ends the activity once the progress count has run out.
			case MSG_SCAN_OVER:
				bluetoothProgressView.postInvalidate();
				SetNetActivity.this.finish();
				break;
			default:
				break;
			}
			return true;
		}

	}

	 /**
	  * Drives the progress view for a fixed time rather than tracking real progress; each step
	  * posts MSG_UPDATA_VALUE and then sleeps 150 ms.
	  */
	 class ScanProcessTask extends AsyncTask<Void, Void, Void>
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				value = 0;
				while (value <= TIMEOUT)
				{
					Message msg = new Message();
					msg.what = MSG_UPDATA_VALUE;
					mHandler.sendMessage(msg);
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
			 * AsyncTask calls this only when the task was not cancelled, so a cancel from
			 * onDestroy never posts MSG_SCAN_OVER.
			 */
			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				Message msg = new Message();
				msg.what = MSG_SCAN_OVER;
				mHandler.sendMessage(msg);
			}
		}

	/**
	 * List adapter backed by its own WifiInfo list; each method that changes the list calls
	 * notifyDataSetChanged so the ListView redraws.
	 */
	class WifiAdapter extends BaseAdapter {


		private ArrayList<WifiInfo> wifiInfoList;
		private Context context;

		public WifiAdapter(Context pContext) {
			context = pContext;
			wifiInfoList = new ArrayList<WifiInfo>();
		}

		public void add(String wifiName, int RSSI) {
		WifiInfo wi = new WifiInfo(wifiName, RSSI);
			wifiInfoList.add(wi);
			notifyDataSetChanged();
		}

		public void remove(int pos) {
			wifiInfoList.remove(pos);
			notifyDataSetChanged();
		}

		public void clear() {
			wifiInfoList.clear();
			notifyDataSetChanged();
		}

		public void notifydata() {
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

		class ViewHolder {
			TextView wifiNameText;
			ImageView rssiImag;
		}

		@Override
		public View getView(int position, View convertView,
				android.view.ViewGroup parent) {
			// A fresh holder is made on each call but is swapped for the tagged one when a row
			// view is reused, so only newly inflated rows look up their child views.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.wifi_item, parent,
						false);
				holder.wifiNameText = (TextView) convertView
						.findViewById(R.id.wifi_name);
				holder.rssiImag = (ImageView) convertView
						.findViewById(R.id.rssi_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			WifiInfo wi= wifiInfoList.get(position);
			holder.wifiNameText.setText(wi.wifiName);
			// calculateSignalLevel in onClickWifi gives 0 to 4, one drawable per level; any other
			// value shows the strongest icon.
			switch (wi.Rssi) {
			case 0:
				holder.rssiImag.setImageResource(R.drawable.wifi_0);
				break;
			case 1:
				holder.rssiImag.setImageResource(R.drawable.wifi_1);
				break;
			case 2:
				holder.rssiImag.setImageResource(R.drawable.wifi_2);
				break;
			case 3:
				holder.rssiImag.setImageResource(R.drawable.wifi_3);
				break;
			case 4:
				holder.rssiImag.setImageResource(R.drawable.wifi_4);
				break;
			default:
				holder.rssiImag.setImageResource(R.drawable.wifi_4);
				break;
			}
			return convertView;
		}

	}
	

	/**
	 * cancel(true) interrupts the task's sleep so it returns without closing the screen again; the
	 * receiver registered in onCreate is released here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (scanTask != null)
		{
			scanTask.cancel(true);
		}
		unregisterReceiver(mReceiver);
	}

	/**
	 * Reads lines of the form name:password from configWifi.dat in app storage into connectList; a
	 * line without a colon throws, and the catch ends the read at that line.
	 */
	private void readWifiNet(){
		File file = new File(getFilesDir(),"configWifi.dat");
		if(file.exists()){
			try {
				FileInputStream inputStream=new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String strLine = null;
				while ((strLine = reader.readLine()) != null)  
				{
					String[] searchLine = strLine.split(":");
					ConnectWifiInfo item = new ConnectWifiInfo(searchLine[0], searchLine[1]);
					connectList.add(item);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Adds the pair to connectList and writes it to configWifi.dat; the stream opens without
	 * append, so the file then holds only this one pair.
	 */
	private void writeWiFiNet(String netName,String netPassword ){
		ConnectWifiInfo item = new ConnectWifiInfo(netName, netPassword);
        connectList.add(item);
        File file = new File(getFilesDir(),"configWifi.dat");
        try {
			FileOutputStream outStream = new FileOutputStream(file);
			String writeData = netName+":"+netPassword;
			outStream.write(writeData.getBytes());
			outStream.close();
        }catch (Exception e) {
        	e.printStackTrace();
		}
	}
	
	/**
	 * Empties the list, starts a scan and fills the adapter from WifiAdmin's results, turning each
	 * raw level into one of five bars (0 to 4) for getView.
	 */
	public void onClickWifi(View v){
		mayRequestLocation();
		bluetoothProgressView.setVisibility(View.GONE);
		wifiList.setVisibility(View.VISIBLE);
		wifiAdapter.clear();

		if (mWifiList != null)
		{
			mWifiList.clear();
		}
		mWifiAdmin.startScan(SetNetActivity.this);
		mWifiList = mWifiAdmin.getWifiList();
		if (mWifiList != null)
		{
			for (int i = 0; i < mWifiList.size(); i++)
			{
				int NET_LEV = WifiManager.calculateSignalLevel(
						mWifiList.get(i).level, 5);
				wifiAdapter.add(mWifiList.get(i).SSID, NET_LEV);
			} 
		
		}
	
	}

	/**
	 * From API 23 on, scan results depend on location permission, so coarse location is requested
	 * when it is not yet granted. The request is asynchronous, so the scan that follows can run
	 * before the user answers.
	 */
	private void mayRequestLocation() {
		if (Build.VERSION.SDK_INT >= 23) {
			int locationPermission = ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION);
			if (locationPermission != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
			}
		}

	}
	/**
	 * The back arrow and the system back key both just close the screen.
	 */
	@Override
	protected void onBackward(View backwardView) {
		finish();
	}

	public void onBackPressed() {
		finish();
	}

	}
