/*
 * Shows a robot's camera stream in a WebView and drives a lidar application on the robot by
 * sending JSON messages over a WebSocket on port 9090. Three switches pick running mode 1, 2 or 3,
 * and mode 0 is sent once all three are off. Two seek bars set a distance threshold and a speed;
 * each is saved to SharedPreferences and sent together with a fixed angle through sendParameters.
 * Each onResume builds a new client and connects it on a background thread, and onPause closes and
 * nulls it. A 50 ms Timer counts ticks to auto-hide the title bar and posts half-second messages,
 * which the Handler turns into heartbeats.
 */
package com.tellavan.wonderros.activity.ROSOrin;

import android.app.Activity;
import android.content.Intent;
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
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ROSOrinRadarActivity extends Activity implements View.OnClickListener {

    /**
     * Message codes posted to mHandler; MsgCallBack switches on them, and codes with an empty case
     * are consumed with no effect.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 	3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL =8;
    public static final int MSG_START_AVOID=9;
    public static final int MSG_STOP_AVOID=10;
    public static final int MSG_START_FOLLOW=11;
    public static final int MSG_STOP_FOLLOW=12;

    private WebView mVideoView;
    private Bitmap bmp;
    private RelativeLayout titleLayout;
    private FileOutputStream photofile;
    private Handler mHandler;
    private LinearLayout videoLayout;
    private SeekBar distanceSeekBar;
    private SeekBar scanAngleSeekBar;
    private SeekBar speedSeekBar;
    /**
     * Flipped on each MSG_SEND_TASK message.
     */
    private boolean m_TaskFlag;
    /**
     * timerCnt counts 50 ms timer ticks, and Heartbeat counts the half-second messages derived
     * from them.
     */
    private int timerCnt=0;
    private int Heartbeat=0;
    /**
     * selectModeBck holds the last confirmed mode; MSG_PLAYTYPE_SUCCESS updates it and
     * MSG_PLAYTYPE_FAIL copies it back into selectMode.
     */
    private int selectMode=0,selectModeBck=0;
    /**
     * Counts timer ticks while the title bar is visible; any touch on the video resets it,
     * restarting the hide countdown.
     */
    private int cntTitle=0;
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while true, the timer task returns at once, so the
     * title countdown and heartbeats pause.
     */
    private boolean stopFlag = false;
    /**
     * Set in onResume just before the switches are forced off, so the next off-callback returns
     * early instead of sending mode 0 to a socket that is still connecting.
     */
    private boolean resumeSetCheck=false;
    /**
     * Service name passed to every JSONutils message builder.
     */
    private String service = "lidar_app";
    /**
     * Starts at 1.0, but onCreate replaces it with the saved value, which defaults to 0.5,
     * whenever isAcker is false.
     */
    double distancThreshole = 1.0;
    /**
     * Sent as the middle element of every set_parameters call; no seek bar changes it.
     */
    int angleThreshold = 90;
    int speedValue = 50;
    private SwitchButton avoidSwitch,followSwitch,alertSwitch;
    private TextView distanceTv,scanAngleTv,speedTv;
    JWebSocketClient client;
    /**
     * While false, onCreate loads the saved distance and speed from preferences.
     */
    private boolean isAcker = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roslander_lidar);
        // Built on the main thread, so messages posted from the Timer thread are handled on the UI
        // thread.
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        // The device IP is used in onResume for both the stream URL and the WebSocket URI.
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // The initial scale is a percentage that fits the video into the screen. For example, a
        // 1080 px high screen and 480 px video give 225, a 1920 px wide screen and 640 px video
        // give 576000/2688 ≈ 214.3, and the smaller value, 214, is used.
        double scaleHigh = MainActivity.screenHigh*100.0 /MainActivity.videoHeight;
        double scaleWidth = MainActivity.screenWidth*3*100.0/(MainActivity.videoWidth*4.2);
        double scale = Math.min(scaleHigh, scaleWidth);
        mVideoView.setInitialScale((int) scale);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        avoidSwitch = findViewById(R.id.avoid_switch_button);
        // Checking a switch unchecks the other two. Their off-callbacks then see this switch
        // checked and send no mode 0, so moving between modes sends only the new mode.
        avoidSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message msg = new Message();
                // With no open client the switch still turns on and clears the others, but nothing
                // is sent.
                if(isChecked){
                    if (client!=null&&client.isOpen()){
                        client.send(JSONutils.sendRunningMode(service,1));
                        msg.what = MSG_START_AVOID;
                        mHandler.sendMessage(msg);
                    }
                    followSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    // Cleared so that a later real off-toggle is not swallowed.
                    resumeSetCheck =false;
                }else {
                    // Swallows the off-callback caused by the reset in onResume.
                    if(resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if (!followSwitch.isChecked() &&!alertSwitch.isChecked() &&client!=null&&client.isOpen()){
                        client.send(JSONutils.sendRunningMode(service,0));
                        msg.what = MSG_STOP_AVOID;
                        mHandler.sendMessage(msg);
                    }
                }

            }
        });
        followSwitch = findViewById(R.id.follow_switch_button);
        followSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message msg = new Message();
                if(isChecked){
                    if (client!=null&&client.isOpen()){
                        client.send(JSONutils.sendRunningMode(service,2));
                        msg.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(msg);
                    }
                    avoidSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                }else {
                    if(resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if (!avoidSwitch.isChecked()&&!alertSwitch.isChecked() &&client!=null&&client.isOpen()){
                        client.send(JSONutils.sendRunningMode(service,0));
                        msg.what = MSG_STOP_FOLLOW;
                        mHandler.sendMessage(msg);
                    }
                }

            }
        });
        alertSwitch = findViewById(R.id.alert_switch_button);
        alertSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message msg = new Message();
                if(isChecked){
                    if (client!=null&&client.isOpen()){
                        // Alert mode is mode 3; it uses the same message codes as follow.
                        client.send(JSONutils.sendRunningMode(service,3));
                        msg.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(msg);
                    }
                    avoidSwitch.setChecked(false);
                    followSwitch.setChecked(false);
                    resumeSetCheck = false;
                }else {
                    if(resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if (!avoidSwitch.isChecked() && !followSwitch.isChecked() &&client!=null&&client.isOpen()){
                        client.send(JSONutils.sendRunningMode(service,0));
                        msg.what = MSG_STOP_FOLLOW;
                        mHandler.sendMessage(msg);
                    }
                }

            }
        });

        // Distance and speed persist in the private preferences file "rosorin".
        sp = getSharedPreferences("rosorin",MODE_PRIVATE);
        if(!isAcker){
            distancThreshole = sp.getFloat("rosorin_distance",0.5f);
            // Rounding removes float noise from the stored value: 0.7f reads back as 0.699999988,
            // which becomes 0.70.
            distancThreshole = keep2DoubleValue(distancThreshole);
        }

        distanceTv = (TextView)findViewById(R.id.distance_tv);
        distanceSeekBar = (SeekBar)findViewById(R.id.distance_seekbar);
        distanceTv.setText(String.valueOf(distancThreshole));
        // Progress is distance*10 - 3, so progress 0 means 0.3 and 0.5 maps to 2. The rounding
        // above matters here because the cast truncates: 0.699999988*10 would become 6, not 7.
        distanceSeekBar.setProgress((int)(distancThreshole*10)-3);

        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, only the field and label change; the robot is told on release.
                distancThreshole = (distanceSeekBar.getProgress()+3)/10.0;
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress()+3)/10.0));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // On release, all three parameters are sent and the distance is saved.
                distancThreshole = (distanceSeekBar.getProgress()+3)/10.0;
                sendParameters();
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress()+3)/10.0));
                sp.edit().putFloat("rosorin_distance",(float) distancThreshole).apply();
            }
        });

        if(!isAcker){
            speedValue = sp.getInt("rosorin_radar_speed",50);
        }

        speedTv = (TextView)findViewById(R.id.speed_tv);
        speedSeekBar = (SeekBar)findViewById(R.id.speed_seekbar);
        speedTv.setText(String.valueOf(speedValue));
        // Progress is speed - 10, so the default 50 sits at progress 40.
        speedSeekBar.setProgress(speedValue-10);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedValue = progress+10;
                speedTv.setText(String.valueOf(speedValue));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Like the distance bar, speed is sent and saved only when the drag ends.
                speedValue = speedSeekBar.getProgress()+10;
                sendParameters();
                speedTv.setText(String.valueOf(speedValue));
                sp.edit().putInt("rosorin_radar_speed",speedValue).apply();
            }
        });

        setVideoViewTouch();

        // Starts the single repeating timer; it keeps running until onDestroy cancels it.
        SetTimerTaskShowHide();
    }
    @Override
    protected void onResume() {

        // With recvFlag, the stream is requested at the video size stored in MainActivity;
        // otherwise the server's default size is used.
        url = "http://";
        url=url+_deviceIp;
        if(MainActivity.recvFlag){
            url = url+":8080/stream?topic=/depth_cam/rgb/image_raw&width="+MainActivity.videoWidth+"&height="+MainActivity.videoHeight;
        } else {
            url = url + ":8080/stream?topic=/depth_cam/rgb/image_raw";
        }
        mVideoView.loadUrl(url);
        stopFlag = false;
        String wbScoketUrl = "ws://" + _deviceIp + ":9090";
        URI uri = URI.create(wbScoketUrl);
        // Must be set before the setChecked(false) calls so that their off-callbacks send nothing.
        resumeSetCheck = true;
        avoidSwitch.setChecked(false);
        followSwitch.setChecked(false);
        alertSwitch.setChecked(false);
        // A fresh client is made on each resume because onPause closes and nulls the previous one;
        // incoming messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // connectBlocking waits for the handshake, so it runs off the UI thread. After it, mode
        // entry, a heartbeat and, 500 ms later, the current parameters are sent. Any failure is
        // only printed.
        new Thread("sendThread") {
            public void run() {
                try {
                    client.connectBlocking();
                    if(client!=null&&client.isOpen()){
                        client.send(JSONutils.modeEnter(service));
                        client.send(JSONutils.sendHeartBeat(service));
                        Thread.sleep(500);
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
        // Nulling the client makes every later send guard skip until onResume builds a new one.
        disconnectAllSocket();
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {


        // The page is blanked and the WebView destroyed. The timer is cancelled and queued handler
        // messages removed so that no callback touches the destroyed views.
        mVideoView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    /**
     * Both the layout and the WebView show the title bar and restart its countdown. Because the
     * touch is consumed, the WebView does not receive touches itself.
     */
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;// 该回调已经处理的event，不要再传递下去
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;// 该回调已经处理的event，不要再传递下去

            }
        });
    }
    /**
     * Builds {"op":"call_service","service":"/lidar_app/set_parameters","args":{"data":[distance,
     * angle, speed]}}. The Gson array inside an org.json object is written as a quoted string such
     * as "[0.5,90,0.18]", and the replace calls strip those quotes so that data becomes a real
     * JSON array. Errors are dropped without a log.
     */
    private void sendParameters(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op","call_service");
            jsonObject.put("service","/lidar_app/set_parameters");
            JSONObject arg = new JSONObject();
            JsonArray dataArray = new JsonArray();
            dataArray.add(distancThreshole);
            dataArray.add(angleThreshold);
            dataArray.add(convertSpeed(speedValue));
            arg.put("data", dataArray);
            jsonObject.put("args",arg);
            String msg = jsonObject.toString().replace("\"[","[").replace("]\"","]");
            Log.i("tellavan2",msg);
            if(client!=null&&client.isOpen()){
                client.send(msg);
            }
        }catch (Exception ex){

        }
    }

    /**
     * Maps the 10-based slider value to a fraction with two roundings. For example, 50 gives
     * 16.667 + 1.66 = 18.33, then 0.1833 rounds to 0.18; 10 gives 4.99, then 0.05; 100 gives
     * 34.99, then 0.35.
     */
    private double convertSpeed(int speed){
        double output = 0.3333333333333333*speed;
        output = output+1.66;
        output = keep2DoubleValue(output);
        output = output/100.0;
        output = keep2DoubleValue(output);
        return output;
    }

    /**
     * Sends one value to set_threshold as args.data, skipping the send if the client is not open.
     */
    private void sendDistanceThreshold(double val){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op","call_service");
            jsonObject.put("service","/lidar_app/set_threshold");
            JSONObject arg = new JSONObject();
            arg.put("data", val);
            jsonObject.put("args",arg);
            System.out.println(jsonObject.toString());
            if(client!=null&&client.isOpen()){
                client.send(jsonObject.toString());
            }
        }catch (Exception ex){

        }
    }

    /**
     * Same shape as sendDistanceThreshold, aimed at set_scan_angle.
     */
    private void sendScanAngleThreshold(double val){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op","call_service");
            jsonObject.put("service","/lidar_app/set_scan_angle");
            JSONObject arg = new JSONObject();
            arg.put("data", val);
            jsonObject.put("args",arg);
            System.out.println(jsonObject.toString());
            if(client!=null&&client.isOpen()){
                client.send(jsonObject.toString());
            }
        }catch (Exception ex){

        }
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, so half-up applies to it: 0.125 becomes
     * 0.13, but 1.005, stored slightly below, becomes 1.0.
     */
    private double keep2DoubleValue(double val){
        BigDecimal bg = new BigDecimal(val);
        return bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
    /**
     * The finally block nulls the client even if close throws.
     */
    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            client = null;
        }
    }

    /**
     * Mode exit is sent only while connected; finishing then leads to onPause, which closes the
     * socket.
     */
    @Override
    public void onBackPressed() {
        if (client!=null&&client.isOpen()){
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    private SharedPreferences sp;
    private String url, _deviceId = "",_deviceIp = "";
    @Override
    public void onClick(View v) {
        // The left button behaves like back: it sends mode exit if connected, then finishes.
        int id = v.getId();
        if(id == R.id.left_button) {
            if (client!=null&&client.isOpen()){
                client.send(JSONutils.modeExit(service));
            }
            finish();
        } else if (id == R.id.video_take_photo) {
            // Success shows the saved-photo text followed by the photo folder path from
            // SearchDeviceActivity.
            if( DisplayUtils.getBitmap(mVideoView) ) {
                Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.hide_view) {
            titleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The task runs on the Timer's own thread every 50 ms from the start. More than 500 visible
     * ticks, about 25 s, hide the title bar, and every 10 ticks post a half-second message.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            public void run() {
                if(stopFlag) return;

                if( titleLayout.getVisibility()==View.VISIBLE ) {
                    cntTitle++;
                    if(cntTitle>500){
                        Message hideTitle = new Message();
                        hideTitle.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(hideTitle);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                timerCnt++;
                if(timerCnt>=10){// 0.5
                    Message halfSecond = new Message();
                    halfSecond.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(halfSecond);
                    timerCnt=0;
                }

            }
        }, 0, 50); //发送心跳
    }

    /**
     * Runs on the main thread and reports every message as handled.
     */
    class MsgCallBack implements Handler.Callback {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_HANDSHAKE:
                    break;

                case MSG_SEND_TASK:
                    m_TaskFlag = m_TaskFlag ? false : true;
                    break;
                case MSG_HIDE_ATTITUDE:
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Four half-second messages make about 2 s between heartbeats, and none are
                    // counted while stopFlag pauses the timer.
                    if(Heartbeat>=4){ //2s
                        if (client!=null&&client.isOpen()){
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_DISTANCE_UPDATA:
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
}
