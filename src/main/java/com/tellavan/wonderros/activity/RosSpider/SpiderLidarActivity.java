/*
 * Drives a lidar screen for a robot at the address passed in the "deviceip" extra: a WebView plays
 * the camera stream over HTTP, and a WebSocket on port 9090 carries JSON commands. Each onResume
 * opens a new client on a background thread, enters the "lidar_app" mode and pushes the stored
 * parameters; onPause closes it and pauses the timer. Three switches pick running mode 1, 2 or 3,
 * kept mutually exclusive, or mode 0 when all are off. Two seek bars set distance and speed
 * values, which are saved to preferences and sent when a drag ends. A 50 ms timer hides the title
 * bar and drives a two-second heartbeat through the main-thread handler.
 */
package com.tellavan.wonderros.activity.RosSpider;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.activity.MainActivity;
import com.tellavan.wonderros.activity.SearchDeviceActivity;
import com.tellavan.wonderros.connect.JWebSocketClient;
import com.tellavan.wonderros.dialog.ContactDialog;
import com.tellavan.wonderros.utils.DisplayUtils;
import com.tellavan.wonderros.utils.JSONutils;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SpiderLidarActivity extends Activity implements View.OnClickListener{
	private RelativeLayout titleLayout;
	private Bitmap bmp;
	private SharedPreferences sp;
	private WebView mVideoView;
	private boolean m_TaskFlag;
	private LinearLayout videoLayout;
	private TextView distanceTv;
	private TextView speedTv;
	private TextView scanAngleTv;
	private SeekBar distanceSeekBar;
	private SeekBar scanAngleSeekBar;
	private SeekBar speedSeekBar;
	private SwitchButton avoidSwitch;
	private SwitchButton followSwitch;
	private SwitchButton alertSwitch;
	JWebSocketClient client;
	private FileOutputStream photofile;
	private String url;
	private String _deviceIp = "";
	/**
	 * Counts 50 ms timer ticks; every 10 ticks makes one half-second message.
	 */
	private int timerCnt = 0;
	/**
	 * Counts half-second messages; at 4, meaning two seconds, a heartbeat is sent and the count
	 * restarts.
	 */
	private int Heartbeat = 0;
	private int selectMode = 0;
	private int selectModeBck = 0;
	/**
	 * Counts 50 ms ticks while the title bar is visible; touches reset it to 0.
	 */
	private int cntTitle = 0;
	Timer timerShow = new Timer();
	/**
	 * Set in onPause so the timer task skips its work while the screen is paused; the Timer itself
	 * keeps running until onDestroy.
	 */
	private boolean stopFlag = false;
	/**
	 * Set just before onResume unchecks all switches, so the first "unchecked" callback that
	 * arrives returns early and clears it instead of sending mode 0.
	 */
	private boolean resumeSetCheck = false;

	private Handler mHandler;

	public static final int MSG_HIDE_VIDEO_TITLE = 1;
	public static final int MSG_HIDE_HANDSHAKE   = 2;
	public static final int MSG_SEND_TASK        = 3;
	public static final int MSG_HIDE_ATTITUDE    = 4;
	public static final int MSG_HALF_SECOND      = 5;
	public static final int MSG_DISTANCE_UPDATA  = 6;
	public static final int MSG_PLAYTYPE_SUCCESS = 7;
	public static final int MSG_PLAYTYPE_FAIL    = 8;
	public static final int MSG_START_AVOID      = 9;
	public static final int MSG_STOP_AVOID      = 10;
	public static final int MSG_START_FOLLOW    = 11;
	public static final int MSG_STOP_FOLLOW     = 12;

	double distancThreshole = 0.5;
	int angleThreshold = 90;
	double speedValue = 0.08;
	private String service = "lidar_app";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spider_lidar);
		// Created on the main thread, so MsgCallBack runs there and can touch views for messages
		// sent from the timer thread.
		mHandler = new Handler(new MsgCallBack());
		Intent intent = getIntent();
		_deviceIp = intent.getStringExtra("deviceip");
		titleLayout = findViewById(R.id.titleView);
		mVideoView = findViewById(R.id.video);
		// The WebView's initial scale is a percentage, and the smaller ratio is used so the stream
		// fits both dimensions; e.g. height 1080 gives 225, width 2400 gives 100*2400*3/2688 ≈
		// 267.9, so 225 is used.
		double scale_1 = 100.0 * MainActivity.screenHigh / 480.0;             //以基准尺寸480为进
		double scale_2 = 100.0 * MainActivity.screenWidth * 3 / 2688.0;       //以基准尺寸2688为准
		double scale = Math.min(scale_1, scale_2);
		mVideoView.setInitialScale((int) scale);
		videoLayout = findViewById(R.id.video_layout);
		avoidSwitch  = findViewById(R.id.avoid_switch_button);
		avoidSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				Message message = new Message();
				// Checking a switch sends its mode number (1 here), then unchecks the other two;
				// the command is skipped if the socket is not open.
				if (isChecked){
					if (client != null && client.isOpen()) {
						client.send(JSONutils.sendRunningMode(service,1));
						message.what = MSG_START_AVOID;
						mHandler.sendMessage(message);
					}
					followSwitch.setChecked(false);
					alertSwitch.setChecked(false);
					resumeSetCheck = false;
				}else{
					// Turning a switch off sends mode 0 only when no other switch is still on, so
					// unchecking caused by another switch being turned on does not cancel that
					// switch's mode.
					if(resumeSetCheck)
					{
						resumeSetCheck = false;
						return;
					}
					if(!followSwitch.isChecked()&&!alertSwitch.isChecked()&& client != null && client.isOpen()) {
						client.send(JSONutils.sendRunningMode(service,0));
						message.what = MSG_STOP_AVOID;
						mHandler.sendMessage(message);
					}
				}
			}
		});

		followSwitch = findViewById(R.id.follow_switch_button);
		followSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				Message message = new Message();
				if(isChecked){
					if (client != null && client.isOpen()) {
						client.send(JSONutils.sendRunningMode(service,2));
						message.what = MSG_START_FOLLOW;
						mHandler.sendMessage(message);
					}
					avoidSwitch.setChecked(false);
					alertSwitch.setChecked(false);
					resumeSetCheck = false;
				}else{
					if(resumeSetCheck)
					{
						resumeSetCheck = false;
						return;
					}
					if(!avoidSwitch.isChecked()&&!alertSwitch.isChecked()&& client != null && client.isOpen()) {
						client.send(JSONutils.sendRunningMode(service,0));
						message.what = MSG_STOP_FOLLOW;
						mHandler.sendMessage(message);
					}
				}
			}
		});

		alertSwitch =  findViewById(R.id.alert_switch_button);
		alertSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				Message message = new Message();
				if(isChecked){
					if (client != null && client.isOpen()) {
						// Mode 3 is sent here, but this switch reuses the follow message codes.
						client.send(JSONutils.sendRunningMode(service,3));
						message.what = MSG_START_FOLLOW;
						mHandler.sendMessage(message);
					}
					avoidSwitch.setChecked(false);
					followSwitch.setChecked(false);
					resumeSetCheck = false;
				}else{
					if(resumeSetCheck)
					{
						resumeSetCheck = false;
						return;
					}
					if(!avoidSwitch.isChecked()&&!followSwitch.isChecked()&& client != null && client.isOpen()) {
						client.send(JSONutils.sendRunningMode(service,0));
						message.what = MSG_STOP_FOLLOW;
						mHandler.sendMessage(message);
					}
				}
			}
		});

		sp = getSharedPreferences("rospider",MODE_PRIVATE);

		// Preferences store a float, so 0.08f comes back as about 0.0799999982; rounding to two
		// decimals restores the value that is displayed and sent.
		distancThreshole = sp.getFloat("rospider_distance",(float)0.5);
		distancThreshole = keep2DoubleValue(distancThreshole);
		distanceTv = findViewById(R.id.distance_tv);
		distanceSeekBar = findViewById(R.id.distance_seekbar);
		distanceTv.setText(String.valueOf(distancThreshole));
		// The bar maps progress p to (p+5)/10, so 0.5 gives progress 0 and progress 10 gives 1.5.
		distanceSeekBar.setProgress((int)(distancThreshole * 10) - 5);
		distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
				// During a drag only the field and label change; nothing is sent or saved until
				// the drag ends.
				distancThreshole = (distanceSeekBar.getProgress() + 5) / 10.0;
				distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 5) / 10.0));

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				distancThreshole = (distanceSeekBar.getProgress() + 5) / 10.0;
				sendParameters();
				distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 5) / 10.0));
				sp.edit().putFloat("rospider_distance",(float) distancThreshole).apply();
			}
		});

		speedValue = sp.getFloat("rospider_radar_speed",(float)0.08);
		speedValue = keep2DoubleValue(speedValue);
		speedTv = findViewById(R.id.speed_tv);
		speedSeekBar = findViewById(R.id.speed_seekbar);
		speedTv.setText(String.valueOf(speedValue));
		// Progress p maps to (p+2)/100, so 0.08 gives progress 6. Math.round is used because
		// products like 0.29*100 come out at 28.999…, which a plain int cast would cut to 28.
		speedSeekBar.setProgress((int)Math.round(speedValue * 100) - 2);
		speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
				speedValue = (speedSeekBar.getProgress() + 2) / 100.0;
				speedTv.setText(String.valueOf(speedValue));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				speedValue = (speedSeekBar.getProgress() + 2) / 100.0;
				sendParameters();
				speedTv.setText(String.valueOf(speedValue));
				sp.edit().putFloat("rospider_radar_speed",(float) speedValue).apply();
			}
		});

		setVideoViewTouch();
		SetTimerTaskShowHide();
	}

	@Override
	protected void onResume() {
		// The stream URL and socket are rebuilt on every resume because onPause closes the
		// previous client and sets it to null.
		url = "http://";
		url += _deviceIp;
		url += ":8080/stream?topic=/camera/rgb/image_raw";
		mVideoView.loadUrl(url);
		stopFlag = false;
		URI uri = URI.create("ws://" + _deviceIp + ":9090");
		resumeSetCheck = true;
		avoidSwitch.setChecked(false);
		followSwitch.setChecked(false);
		alertSwitch.setChecked(false);
		client = new JWebSocketClient(uri) {
			@Override
			public void onMessage(String message) {
				Log.e("JWebSClientService", message);
			}
		};

		// connectBlocking waits for the handshake, so it runs off the main thread. The enter-mode,
		// parameter and publish messages are then sent in that order, 300 ms apart; any failure,
		// including a client nulled by an early onPause, is only printed.
		new Thread("sendThread") {
			@Override
			public void run() {
				try{
					client.connectBlocking();
					if (client != null && client.isOpen()) {
						client.send(JSONutils.modeEnter(service));
						Thread.sleep(300);
						sendParameters();
						Thread.sleep(300);
						sendAttentionCmd();
					}
				}catch (Exception exception){
					exception.printStackTrace();
				}
			}
		}.start();
		// super.onResume runs after the switches are reset and the new client is created.
		super.onResume();
	}

	@Override
	protected void onPause() {
		disconnectAllSocket();
		stopFlag = true;
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	protected void onDestroy() {
		// Loads an empty page and clears the cache before destroy so the stream stops loading;
		// then the timer is cancelled and pending handler messages dropped so none reach views
		// after teardown.
		mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		mVideoView.clearCache(true);
		mVideoView.destroy();
		mVideoView = null;
		timerShow.cancel();
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void setVideoViewTouch(){
		// Both listeners return true, consuming the touch, so a tap on the video only shows the
		// title bar and restarts its hide countdown.
		videoLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				titleLayout.setVisibility(View.VISIBLE);
				cntTitle = 0;
				return true;
			}
		});
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				titleLayout.setVisibility(View.VISIBLE);
				cntTitle = 0;
				return true;
			}
		});
	}

	/**
	 * Sends distance, angle and speed in one call, as a JSON array in args.data.
	 */
	private void sendParameters(){
		try {
			JSONObject object = new JSONObject();
			object.put("op","call_service");
			object.put("service","/lidar_app/set_parameters");
			JSONObject args = new JSONObject();
			// A Gson array is placed inside an org.json object, and org.json writes it as a quoted
			// string.
			JsonArray jsonArray = new JsonArray();
			jsonArray.add(distancThreshole);
			jsonArray.add(angleThreshold);
			jsonArray.add(speedValue);
			args.put("data",jsonArray);

			object.put("args",args);
			// the array is serialized as a quoted string; unquote it
			String s = object.toString();
			s = s.replace("\"[","[");
			s = s.replace("]\"","]");
			Log.i("tellavan2",s);
			// Any exception while building the message is swallowed, so a failed send gives no
			// feedback.
			if (client != null && client.isOpen()) { //critical point 判是否为空有利于软件运行
				client.send(s);
			}
		}catch (Exception exception){

		}
	}


	/*发送距离阈值*/
	private void sendDistanceThreshold(double distance){
		try {
			JSONObject object = new JSONObject();
			object.put("op","call_service");
			object.put("service","/lidar_app/set_threshold");
			JSONObject args = new JSONObject();
			args.put("data",distance);
			object.put("args",args);
			System.out.println(object.toString());
			if (client != null && client.isOpen()) { //critical point 判是否为空有利于软件运行
				client.send(object.toString());
			}
		}catch (Exception exception){

		}
	}

	/*发送角度阈值*/
	private void sendScanAngleThreshold(double angle){
		try {
			JSONObject object = new JSONObject();
			object.put("op","call_service");
			object.put("service","/lidar_app/set_scan_angle");
			JSONObject args = new JSONObject();
			args.put("data",angle);
			object.put("args",args);
			System.out.println(object.toString());
			if (client != null && client.isOpen()) { //critical point 判是否为空有利于软件运行
				client.send(object.toString());
			}
		}catch (Exception exception){

		}
	}

	/**
	 * Publishes one message on the traveling topic with gait -2, interrupt true and time 1;
	 * onResume sends it last, after the parameters.
	 */
	public void sendAttentionCmd() {
		try {
			JSONObject object = new JSONObject();
			object.put("op", "publish");
			object.put("topic", "/rospider_controller/traveling");
			JSONObject msg = new JSONObject();
			msg.put("gait",-2);
			msg.put("interrupt",true);
			msg.put("time",1);
			object.put("msg",msg);
			Log.i("tellavan3",object.toString());
			if (client != null && client.isOpen()) { //critical point 判是否为空有利于软件运行
				client.send(object.toString());
			}
		} catch (Exception exception) {

		}
	}

	/**
	 * Downloads one snapshot frame on a new thread, decodes it and saves it as a JPEG under the
	 * next free number.
	 */
	private void getBitmap() {
		new Thread() {
			public void run() {
				try {
					String url = "http://";
					url += _deviceIp;
					url += ":8080/snapshot?topic=/camera/rgb/image_raw";
					InputStream is = new URL(url).openStream();
					if (is != null) {
						bmp = BitmapFactory.decodeStream(is);

						is.close();
						String date;
						date = new SimpleDateFormat("HH-mm-ss").format(new Date(System.currentTimeMillis()));
						// Each saved name holds its number between the first "_" and the first
						// double space; the highest number plus one is used. E.g. "IMG _03
						// 10-20-30.jpg" gives next = 4, written as "IMG _04  hh-mm-ss.jpg". A name
						// without these markers throws, and the outer catch then drops the save.
						File[] allFiles = new File(SearchDeviceActivity.photofile_path).listFiles();
						int count = allFiles.length;  //文件夹下总文件数
						int next = 1;  //文件起始下标
						for (int i = 0; i < count; i++) {
							int start = allFiles[i].getName().indexOf("_");    //返回第一个“_”的下标
							int end = allFiles[i].getName().indexOf("  ");
							String number = allFiles[i].getName().substring(start + 1, end);
							if (Integer.parseInt(number) >= next) next = Integer.parseInt(number) + 1;
						}
						// Numbers below 10 get a leading zero, so names stay two digits up to 99.
						if (next < 10) {
							photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + next + "  " + date + ".jpg");//传入保存路径
						} else {
							photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + next + "  " + date + ".jpg");//传入保存路径
						}
						if(photofile!=null){
							bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile);
							try {
								photofile.flush();
							} catch (IOException e) {
								e.printStackTrace();
							}
							try {
								photofile.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							photofile = null;
						}
					}
				} catch (Exception e){

				}
			}
		}.start();
	}

	/*
	*  保留两位小数
	* */
	private double keep2DoubleValue(double a){
		// new BigDecimal(double) keeps the exact binary value, and HALF_UP at scale 2 then rounds
		// it; e.g. 0.0799999982 becomes 0.08.
		BigDecimal b = new BigDecimal(a);
		return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * The finally block nulls client even when close throws, so later null checks never reuse a
	 * closed client.
	 */
	private void disconnectAllSocket() {
		try {
			if (null != client) {
				client.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Sends the exit-mode message before finishing, but only if the socket is open; otherwise
		// the screen just closes.
		if (client != null && client.isOpen()) {
			client.send(JSONutils.modeExit(service));
		}
		finish();
	}

	/**
	 * Handles messages on the main thread, both the timer's and the switch listeners'; codes
	 * without a case are ignored and still count as handled.
	 */
	class MsgCallBack implements Handler.Callback{
		@Override
		public boolean handleMessage(Message message) {
			switch (message.what){
				case MSG_HIDE_VIDEO_TITLE:
					titleLayout.setVisibility(View.GONE);
					break;
				case MSG_SEND_TASK:
					m_TaskFlag = !m_TaskFlag;
					break;
				case MSG_HALF_SECOND:
					// Half-second ticks are counted to 4, so a heartbeat goes out about every two
					// seconds while the socket is open.
					Heartbeat++;
					if (Heartbeat >= 4) {
						if (client != null && client.isOpen()) { //critical point 判是否为空有利于软件运行
							client.send(JSONutils.sendHeartBeat(service));
						}
						Heartbeat = 0;
					}
					break;
				case MSG_PLAYTYPE_SUCCESS:
					// A success stores the current mode as the backup; a failure rolls selectMode
					// back to it.
					selectModeBck = selectMode;
					break;
				case MSG_PLAYTYPE_FAIL:
					selectMode = selectModeBck;
					break;
			}
			return true;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			// Does the same as the back key: sends exit mode when open, then finishes.
			case R.id.left_button:
				if (client != null && client.isOpen()) {
					client.send(JSONutils.modeExit(service));
				}
				finish();
				break;
			case R.id.contact_button:
				ContactDialog.createDialog(getFragmentManager());
				break;
			case R.id.video_take_photo:
				// The photo is taken from what the WebView shows through DisplayUtils, not from
				// the snapshot download; the toast shows the save folder.
				if (DisplayUtils.getBitmap(mVideoView)) {
					Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.hide_view:
				titleLayout.setVisibility(View.GONE);
				break;
		}
	}

	private void SetTimerTaskShowHide(){
		// Runs on the Timer's own thread every 50 ms from time 0, so view changes go through
		// mHandler instead of being made here.
		timerShow.schedule(new TimerTask() {
			@Override
			public void run() {
				if (stopFlag) {
					return;
				}
				if (titleLayout.getVisibility() == View.VISIBLE) {
					/* 隐藏标题栏-计时 */
					cntTitle++;
					// More than 500 ticks of 50 ms, about 25 seconds with no touch, hides the
					// title bar.
					if (cntTitle > 500) {
						Message msg = new Message();
						msg.what = MSG_HIDE_VIDEO_TITLE;
						mHandler.sendMessage(msg);
						cntTitle = 0;
					}
				} else {
					cntTitle = 0;
				}

				/* 其他计时 0.5 sec*/
				timerCnt++;
				// 10 ticks of 50 ms make the half-second message that drives the heartbeat count.
				if (timerCnt >= 10) {
					Message msg = new Message();
					msg.what = MSG_HALF_SECOND;
					mHandler.sendMessage(msg);
					timerCnt = 0;
				}
			}
		}, 0, 50);
	}
}
