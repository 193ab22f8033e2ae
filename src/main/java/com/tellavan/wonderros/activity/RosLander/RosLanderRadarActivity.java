/*
 * Shows a robot camera stream in a WebView and drives a lidar app on the robot over a WebSocket
 * that carries JSON commands. onResume loads the stream from port 8080, opens a socket on port
 * 9090, and on a background thread sends a mode-enter command and then the distance, angle and
 * speed parameters. Three switches pick running modes 1 to 3, turning the other two off, and send
 * mode 0 when a switch goes off while the others are off. Seek bars change the parameters, save
 * them in SharedPreferences and resend them. A 50 ms Timer hides the title bar after a quiet
 * period and drives a heartbeat through the Handler.
 */
package com.tellavan.wonderros.activity.RosLander;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import com.tellavan.wonderros.utils.DisplayUtils;
import com.tellavan.wonderros.utils.JSONutils;
import com.tellavan.wonderros.utils.WebSocketUtils;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Registered as View.OnClickListener; onClick handles the photo, hide and left buttons by view id.
 */
public class RosLanderRadarActivity extends Activity implements View.OnClickListener {
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private WebView mVideoView;
    private String _deviceIp = "";
    private Bitmap bmp;
    private String url;
    private Handler mHandler;
    /**
     * Counts 50 ms timer ticks and is reset at 10, so MSG_HALF_SECOND is posted every 500 ms.
     */
    private int timerCnt = 0;
    /**
     * Counts half-second messages; at 4 a heartbeat is sent, so one goes out about every 2 seconds
     * while the socket is open.
     */
    private int Heartbeat = 0;
    /**
     * selectModeBck holds the last mode confirmed by MSG_PLAYTYPE_SUCCESS; MSG_PLAYTYPE_FAIL
     * copies it back into selectMode.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Ticks the title bar has stayed visible with no touch; shared between the timer thread and
     * the touch listeners, which reset it to 0.
     */
    private int cntTitle = 0;
    /**
     * Runs SetTimerTaskShowHide on its own thread; cancelled in onDestroy.
     */
    Timer timerShow = new Timer();
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;
    public static final int MSG_HIDE_HANDSHAKE = 0x02;
    public static final int MSG_SEND_TASK = 0x03;
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_HALF_SECOND = 0x05;
    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x07;
    public static final int MSG_PLAYTYPE_FAIL = 0x08;
    private FileOutputStream photofile;
    public static final int MSG_START_AVOID = 0x09;        // 开始发送巡航命令
    public static final int MSG_STOP_AVOID = 0x0a;        // 开始发送停止巡航命令
    public static final int MSG_START_FOLLOW = 0x0b;        // 开始发送跟随命令
    public static final int MSG_STOP_FOLLOW = 0x0c;        // 开始发送停止跟随命令
    /**
     * Flipped by each MSG_SEND_TASK message.
     */
    private boolean m_TaskFlag;
    /**
     * While true the timer task returns at once; onResume sets it back to false.
     */
    private boolean stopFlag = false;
    private SwitchButton avoidSwitch, followSwitch, alertSwitch;
    private SeekBar distanceSeekBar;
    private TextView distanceTv;
    /**
     * Set by onResume before it unchecks the switches; the first off-callback that sees it clears
     * it and returns without sending mode 0, and turning any switch on also clears it.
     */
    private boolean resumeSetCheck = false;
    private SharedPreferences sp;

    /**
     * Service name passed to the JSONutils builders for mode enter, mode exit, running mode and
     * heartbeat.
     */
    private String service = "lidar_app";

    /**
     * Replaced in onCreate by the saved value, 0.5 when none is saved; the seek bar maps it as
     * progress plus 3 divided by 10, so its lowest value is 0.3.
     */
    double distancThreshole = 1.0;
    /**
     * Fixed at 90 here and sent as the second element of the parameter array.
     */
    int angleThreshold = 90;
    /**
     * Seek bar progress plus 10; converted by convertSpeed before sending.
     */
    int speedValue = 50;
    private SeekBar speedSeekBar;
    private TextView speedTv;
    private SeekBar scanAngleSeekBar;
    private TextView scanAngleTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roslander_lidar);

        // Built on the main thread, so messages posted from the timer thread are handled on the UI
        // thread by MsgCallBack.
        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");


        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);

        // Initial WebView zoom in percent is the smaller of the height and width ratios; for a
        // 1080 by 1920 screen, 225 and 214.28 give 214.
        double scaleHigh = 100 * MainActivity.screenHigh / 480.0;
        double scaleWidth = 100 * 3 * MainActivity.screenWidth / 2688.0;
        int scale = (int) Math.min(scaleHigh, scaleWidth);

        mVideoView.setInitialScale(scale);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        avoidSwitch = (SwitchButton) findViewById(R.id.avoid_switch_button);
        // Turning on sends mode 1 only when the socket is open, then unchecks the other two
        // switches so only one mode stays on.
        avoidSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message msg = new Message();
                if (isChecked == true) { //如果开启
                    if (client != null && client.isOpen()){
                        client.send(JSONutils.sendRunningMode(service,1));//发送开始避障命令
                        msg.what = MSG_START_AVOID;
                        mHandler.sendMessage(msg);
                    }
                    followSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                } else if(isChecked == false){ //如果关闭
                    if (resumeSetCheck){ //回复默认值，不需要进行开关判断
                        resumeSetCheck = false;
                        return;
                    }
                    if (followSwitch.isChecked() == false && alertSwitch.isChecked() == false) { // 只有当3个开关均关闭的时候发送停止运行才有效
                        if (client != null && client.isOpen()){
                            client.send(JSONutils.sendRunningMode(service, 0));
                            msg.what = MSG_STOP_AVOID;
                            mHandler.sendMessage(msg);
                        }
                    }
                }

            }
        });
        followSwitch = (SwitchButton) findViewById(R.id.follow_switch_button);
        followSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message msg = new Message();
                if (isChecked == true){   //如果开启
                    if (client != null && client.isOpen()){
                        client.send(JSONutils.sendRunningMode(service,2));
                        msg.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(msg);
                    }
                    avoidSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                }else if(isChecked == false){
                    if (resumeSetCheck){ //回复默认值，不需要进行开关判断
                        resumeSetCheck = false;
                        return;
                    }
                    if (avoidSwitch.isChecked() == false && alertSwitch.isChecked() == false){
                        if (client != null && client.isOpen()){
                            client.send(JSONutils.sendRunningMode(service, 0));
                            msg.what = MSG_STOP_FOLLOW;
                            mHandler.sendMessage(msg);
                        }
                    }
                }

            }
        });
        alertSwitch = (SwitchButton) findViewById(R.id.alert_switch_button);
        alertSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message msg = new Message();
                if (isChecked == true){
                    if (client != null && client.isOpen()){
                        client.send(JSONutils.sendRunningMode(service,3));
                        msg.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(msg);
                    }
                    avoidSwitch.setChecked(false);
                    followSwitch.setChecked(false);
                    resumeSetCheck = false;
                }else if(isChecked == false){
                    if (resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if (avoidSwitch.isChecked() == false && followSwitch.isChecked() == false){
                        if (client != null && client.isOpen()){
                            client.send(JSONutils.sendRunningMode(service, 0));
                            msg.what = MSG_STOP_FOLLOW;
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            }
        });

        //距离判断
        sp = getSharedPreferences("roslander",MODE_PRIVATE);
        // The stored float is widened to double, so 0.3f reads as 0.30000001192…; rounding to two
        // places gives 0.3 back for the label and seek bar.
        distancThreshole = sp.getFloat("roslander_distance", 0.5f);
        distancThreshole = keep2DoubleValue(distancThreshole);
        distanceTv = (TextView) findViewById(R.id.distance_tv);
        distanceSeekBar = (SeekBar) findViewById(R.id.distance_seekbar);
        distanceTv.setText(String.valueOf(distancThreshole));
        // Inverse of the listener mapping: 0.5 gives 5 minus 3, progress 2.
        distanceSeekBar.setProgress((int) (distancThreshole * 10) - 3);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Updates the value and label while dragging; nothing is sent until the touch
                // ends.
                distancThreshole = (double) (distanceSeekBar.getProgress() + 3) / 10;
                distanceTv.setText(String.valueOf((double) (distanceSeekBar.getProgress() + 3) / 10));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sending and saving only on release keeps a drag from flooding the socket with
                // parameter calls.
                distancThreshole = (double) (distanceSeekBar.getProgress() + 3) / 10;
                sendParameters();
                distanceTv.setText(String.valueOf((double) (distanceSeekBar.getProgress() + 3) / 10));
                sp.edit().putFloat("roslander_distance", (float) distancThreshole).apply();

            }
        });

        //巡航避障速速
        speedValue = sp.getInt("roslander_radar_speed",50);
        speedTv = (TextView) findViewById(R.id.speed_tv);
        speedSeekBar = (SeekBar) findViewById(R.id.speed_seekbar);
        speedTv.setText(String.valueOf(speedValue));
        speedSeekBar.setProgress(speedValue - 10);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                speedValue = speedSeekBar.getProgress() + 10;
                speedTv.setText(String.valueOf(speedValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                speedValue = speedSeekBar.getProgress() + 10;
                sendParameters();
                speedTv.setText(String.valueOf(speedValue));
                sp.edit().putInt("roslander_radar_speed",speedValue).apply();
            }
        });

        //触摸处理
        setVideoViewTouch();

        // Starts the repeating timer here, once per activity, not in onResume.
        SetTimerTaskShowHide(); //计时隐藏

    }

    /**
     * A new client is built on every onResume and closed in onPause.
     */
    JWebSocketClient client;

    @Override
    protected void onResume() {


        //视频流
        url = "http://";
        url += _deviceIp;
        // The stream host is the device IP passed in the intent extra "deviceip".
        url += ":8080/stream?topic=/astra_camera/rgb/image_raw&type=ros_compressed";
        mVideoView.loadUrl(url);

        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");

        // Must be set before the setChecked calls so the resulting off-callback returns early
        // instead of sending mode 0.
        resumeSetCheck = true;
        avoidSwitch.setChecked(false);
        followSwitch.setChecked(false);
        alertSwitch.setChecked(false);

        // Incoming messages are only logged.
        client = new JWebSocketClient(uri) {

            @Override
            public void onMessage(String message) {

                Log.e("JWebSClientService", message);
            }

        };

        // connectBlocking blocks, so connecting and the first sends run off the main thread.
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    client.connectBlocking();
                    if (client != null && client.isOpen()) { //进入模式
                        client.send(JSONutils.modeEnter(service));
                        // Waits 500 ms after entering the mode before sending the parameters.
                        Thread.sleep(500);
                        //发送参数
                        sendParameters();


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closes the socket each time the screen leaves the foreground; onResume reconnects with a
        // fresh client.
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Loads a blank page before destroying the WebView so the stream request ends first.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Stopping the timer and clearing queued messages keeps hide and heartbeat work from
        // reaching views after destroy.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Both listeners return true and so consume the touch; each touch shows the title bar and
     * restarts its hide countdown.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    /**
     * Builds a call_service message for set_parameters with data [distance, angle, speed]. The
     * Gson JsonArray is not an org.json type, so org.json writes it as a quoted string; the
     * replace calls strip those quotes so data goes out as an array. With 0.5, 90 and speed 50 the
     * data is [0.5,90,0.18]. Errors are ignored and nothing is sent while the socket is closed.
     */
    private void sendParameters() {
        try {
            JSONObject sendSetParam = new JSONObject();
            sendSetParam.put("op", "call_service");
            sendSetParam.put("service", "/lidar_app/set_parameters");
            JSONObject arg = new JSONObject();
            JsonArray jsonArray = new JsonArray();
            jsonArray.add(distancThreshole);
            jsonArray.add(angleThreshold);
            jsonArray.add(convertSpeed(speedValue));
            arg.put("data", jsonArray);
            sendSetParam.put("args", arg);
            String reString = sendSetParam.toString().replace("\"[", "[").replace("]\"", "]");
            Log.i("tellavan2", reString);
            if (client != null && client.isOpen()) {
                client.send(reString);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Maps the seek bar speed to a two-place fraction: 50 gives 16.67 plus 1.66, rounded 18.33,
     * divided by 100 and rounded, 0.18; 10 gives 4.99 and then 0.05.
     */
    private double convertSpeed(int value){
        return keep2DoubleValue(keep2DoubleValue(value * 0.3333333333333333 + 1.66) / 100);
    }

    /**
     * Sends a single value to set_threshold, only while the socket is open; errors are ignored.
     */
    private void sendDistanceThreshold(double value) {
        try {
            JSONObject sendSetParam = new JSONObject();
            sendSetParam.put("op", "call_service");
            sendSetParam.put("service", "/lidar_app/set_threshold");
            JSONObject arg = new JSONObject();
            arg.put("data", value);
            sendSetParam.put("args", arg);
            System.out.println(sendSetParam.toString());
            if (client != null && client.isOpen()) {
                client.send(sendSetParam.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Same form as sendDistanceThreshold, aimed at set_scan_angle.
     */
    private void sendScanAngleThreshold(double value) {
        try {
            JSONObject sendSetParam = new JSONObject();
            sendSetParam.put("op", "call_service");
            sendSetParam.put("service", "/lidar_app/set_scan_angle");
            JSONObject arg = new JSONObject();
            arg.put("data", value);
            sendSetParam.put("args", arg);
            System.out.println(sendSetParam.toString());
            if (client != null && client.isOpen()) {
                client.send(sendSetParam.toString());
            }
        } catch (Exception e) {

        }
    }


    /**
     * 精确到小数点后两位
     * */
    private double keep2DoubleValue(double value){
        BigDecimal b = new BigDecimal(value);
        return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 断开connect
     */
    private void disconnectAllSocket() {
        try {

            if (client != null) {
                client.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared in finally so client is null even when close throws.
            client = null;
        }
    }

    @Override
    public void onBackPressed() {

        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_take_photo: //拍照
                // getBitmap reports success as a boolean; the toast then shows the photo folder
                // from SearchDeviceActivity.
                if (DisplayUtils.getBitmap(mVideoView))
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                break;
            case R.id.hide_view:   //隐藏界面
                titleLayout.setVisibility(View.GONE);
                break;
            // Same exit path as the back key: mode exit if connected, then finish.
            case R.id.left_button:
                if (client != null && client.isOpen()){
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
        }
    }


    /**
     * Handles messages posted by the timer and switch listeners; every message is reported as
     * handled.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Four half-second messages, about 2 seconds, between heartbeats; the counter
                    // resets even when the socket is closed.
                    if (Heartbeat >= 4) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));//发送心跳包
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
            }
            return true;
        }
    }


    /**
     * Runs every 50 ms from the first moment. The title bar hides when cntTitle passes 500, after
     * 501 ticks or about 25 seconds, and every 10 ticks posts MSG_HALF_SECOND.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            public void run() {
                if (stopFlag) return;
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle += 1;
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else
                    cntTitle = 0;

                timerCnt++;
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
