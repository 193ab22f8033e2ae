/*
 * Shows a live camera stream from a networked robot in a WebView and drives its lidar behaviour
 * over a websocket, sending JSON messages built with "op" fields such as call_service and publish.
 * onCreate wires three mutually exclusive mode switches and two slider settings restored from
 * SharedPreferences. Each onResume loads the stream, builds a fresh socket client and, on a
 * background thread, connects, enters the service mode and pushes the current parameters. A 50 ms
 * Timer posts messages to a main-thread Handler that hides the title bar after inactivity and
 * sends a heartbeat every two seconds. onPause closes the socket, and leaving by back or the left
 * button first publishes a zero velocity and a mode-exit message.
 */
package com.tellavan.wonderros.activity.RosPug;

import android.app.Activity;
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

/**
 * Timer ticks, switch callbacks and button clicks all feed into the Handler or the socket; the
 * socket exists only between onResume and onPause, so every send checks client for null and isOpen
 * first.
 */
public class PugLidarActivity  extends Activity implements View.OnClickListener {
    /**
     * What codes for the Handler; only some are posted in this class, and several cases in
     * MsgCallBack do nothing.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_START_AVOID = 9;
    public static final int MSG_STOP_AVOID = 10;
    public static final int MSG_START_FOLLOW = 11;
    public static final int MSG_STOP_FOLLOW = 12;
    private SharedPreferences sp;

    private String _deviceIp = "";

    private WebView mVideoView;
    private Bitmap bmp;
    private int timerCnt = 0;
    private int Heartbeat = 0;
    private int selectMode=0;
    private int selectModeBck=0;
    private RelativeLayout titleLayout;
    private int cntTitle = 0;
    private boolean m_TaskFlag;
    private FileOutputStream photofile;

    JWebSocketClient client;
    Timer timerShow = new Timer();
    private boolean stopFlag = false;
    private String url;
    private LinearLayout videoLayout;
    /**
     * Set true in onResume just before all three switches are turned off, so the first
     * off-callback that sees it returns without sending mode 0 and clears it; turning any switch
     * on also clears it.
     */
    private boolean resumeSetCheck = false;
    private String service = "lidar_app";

    private Handler mHandler;

    private SwitchButton avoidSwitch;
    private SwitchButton followSwitch;
    private SwitchButton alertSwitch;
    private TextView distanceTv;
    private TextView scanAngleTv;
    private TextView speedTv;

    private SeekBar distanceSeekBar;
    private SeekBar scanAngleSeekBar;
    private SeekBar speedSeekBar;

    /**
     * Current lidar parameters sent together by sendParameters as one array.
     */
    double distancThreshole = 0.5;
    int angleThreshold = 90;
    int speedValue = 50;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rospug_lidar);
        // Created on the main thread, so messages posted from the Timer thread run their UI
        // changes on the main thread.
        mHandler = new Handler(new MsgCallBack());

        _deviceIp = getIntent().getStringExtra("deviceip");
        titleLayout = findViewById(R.id.titleView);

        mVideoView = findViewById(R.id.video);

        // Takes the smaller of a height-based and a width-based percentage so the stricter limit
        // wins; setInitialScale takes a percent, hence the int cast.
        double scale = Math.min(MainActivity.screenHigh * 100.0 / 360.0,
                MainActivity.screenWidth * 3 * 100.0 / 2688.0);
        mVideoView.setInitialScale((int) scale);

        videoLayout = findViewById(R.id.video_layout);

        avoidSwitch = findViewById(R.id.avoid_switch_button);
        // Avoid sends mode 1; follow and alert below send 2 and 3; 0 is sent only when all three
        // end up off.
        avoidSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message message = new Message();
                // The mode is sent before the other switches are turned off, so when their
                // off-callbacks run this switch is already checked and they skip sending mode 0.
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service, 1));
                        message.what = MSG_START_AVOID;
                        mHandler.sendMessage(message);
                    }
                    followSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                } else {
                    // Swallows the off-callback caused by the reset in onResume so that resume
                    // sends no extra mode 0.
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    // Only the last switch going off stops the mode; e.g. when follow turns avoid
                    // off, follow is checked here, so nothing is sent.
                    if (!followSwitch.isChecked() && !alertSwitch.isChecked()) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunningMode(service, 0));
                            message.what = MSG_STOP_AVOID;
                            mHandler.sendMessage(message);
                        }
                    }
                }
            }
        });

        followSwitch = findViewById(R.id.follow_switch_button);
        // Same pattern as the avoid switch, with mode 2.
        followSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message message = new Message();
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service, 2));
                        message.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(message);
                    }
                    avoidSwitch.setChecked(false);
                    alertSwitch.setChecked(false);
                    resumeSetCheck = false;
                } else {
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if (!avoidSwitch.isChecked() && !alertSwitch.isChecked()) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunningMode(service, 0));
                            message.what = MSG_STOP_FOLLOW;
                            mHandler.sendMessage(message);
                        }
                    }
                }
            }
        });

        alertSwitch = findViewById(R.id.alert_switch_button);
        // Same pattern again with mode 3; note it posts the follow message codes.
        alertSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                Message message = new Message();
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunningMode(service, 3));
                        message.what = MSG_START_FOLLOW;
                        mHandler.sendMessage(message);
                    }
                    avoidSwitch.setChecked(false);
                    followSwitch.setChecked(false);
                    resumeSetCheck = false;
                } else {
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if (!avoidSwitch.isChecked() && !followSwitch.isChecked()) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunningMode(service, 0));
                            message.what = MSG_STOP_FOLLOW;
                            mHandler.sendMessage(message);
                        }
                    }
                }
            }
        });

        sp = getSharedPreferences("rospug", MODE_PRIVATE);
        distancThreshole = sp.getFloat("rospug_distance", 0.5F);
        // The stored float widens to a double such as 0.699999988 for 0.7; rounding to two places
        // first makes the progress below come out 2 rather than 1.
        distancThreshole = keep2DoubleValue(distancThreshole);
        distanceTv = findViewById(R.id.distance_tv);
        distanceSeekBar = findViewById(R.id.distance_seekbar);
        distanceTv.setText(String.valueOf(distancThreshole));
        // Progress maps to distance as (progress + 5) / 10, so progress 0 is 0.5 and progress 15
        // is 2.0; this line is the inverse.
        distanceSeekBar.setProgress((int)(10 * distancThreshole) - 5);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // While dragging, only the field and the label change; nothing is sent or stored
                // until the drag stops.
                distancThreshole = (distanceSeekBar.getProgress() + 5) / 10.0;
                distanceTv.setText(String.valueOf(((distanceSeekBar.getProgress() + 5) / 10.0)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // One send and one save per drag, on release.
                distancThreshole = (distanceSeekBar.getProgress() + 5) / 10.0;
                sendParameters();
                distanceTv.setText(String.valueOf((distanceSeekBar.getProgress() + 5) / 10.0));
                sp.edit().putFloat("rospug_distance", (float) distancThreshole).apply();
            }
        });

        speedValue = sp.getInt("rospug_radar_speed", 50);
        speedTv = findViewById(R.id.speed_tv);
        speedSeekBar = findViewById(R.id.speed_seekbar);
        speedTv.setText(String.valueOf(speedValue));
        // Progress maps to speed as progress + 10, so the default 50 sits at progress 40.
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
                // As with distance, the send and the save happen only on release.
                speedValue = speedSeekBar.getProgress() + 10;
                sendParameters();
                speedTv.setText(String.valueOf(speedValue));
                sp.edit().putInt("rospug_radar_speed", speedValue).apply();
            }
        });

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        // Rebuilt on every resume from the address passed in the intent under "deviceip".
        url = "http://";
        url = url + _deviceIp;
        url = url + ":8080/stream?topic=/csi_camera/image_rect_color";

        mVideoView.loadUrl(url);

        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Must be set before the setChecked calls below so their off-callbacks are swallowed.
        resumeSetCheck = true;
        avoidSwitch.setChecked(false);
        followSwitch.setChecked(false);
        alertSwitch.setChecked(false);
        // A new client per resume, because onPause closes and drops the previous one; incoming
        // messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // Runs off the main thread because connectBlocking waits for the handshake;
                    // any failure is printed and the activity stays without a socket until the
                    // next resume.
                    client.connectBlocking();
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.modeEnter(service));
                        client.send(JSONutils.sendHeartBeat(service));
                        // Leaves half a second between entering the mode and sending the
                        // parameters.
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
            // stopFlag makes the still-running timer skip its work while paused, so no heartbeat
            // or title hiding happens then.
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
        //释放WebView资源
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Stops the 50 ms timer and drops queued messages so no pending hide runs after the views
        // are gone.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Any touch on the video shows the title bar and restarts its auto-hide count; returning true
     * consumes the event.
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
     * Sends [distance, angle, speed] to set_parameters, e.g. data [0.5,90,50] with the defaults;
     * angleThreshold keeps its initial 90 since nothing here changes it.
     */
    private void sendParameters()
    {
        try {
            JSONObject sendObject = new JSONObject();
            sendObject.put("op", "call_service");
            sendObject.put("service", "/lidar_app/set_parameters");

            JSONObject args = new JSONObject();

            // A Gson array placed in an org.json object is written as its text inside quotes,
            // which the replace calls below remove to leave a real JSON array.
            JsonArray parms = new JsonArray();
            parms.add(distancThreshole);
            parms.add(angleThreshold);
            parms.add(speedValue);

            args.put("data", parms);
            sendObject.put("args", args);
            // the array is serialized as a quoted string; strip the quotes around it
            String send = sendObject.toString();
            send = send.replace("\"[", "[");
            send = send.replace("]\"", "]");
            Log.i("tellavan2", send);
            // Called from both the UI thread and the connect thread; when there is no open socket
            // the message is built and then dropped.
            if(client != null && client.isOpen())
                client.send(send);
        }catch (Exception e)
        {

        }
    }

    /**
     * Maps an integer to v / 3 + 1.66, rounded, then divided by 100 and rounded again; e.g. 50
     * gives 18.326 to 18.33, then 0.1833 to 0.18.
     */
    private double convertSpeed(int speedMapped)
    {
        double v = speedMapped;
        double ret;
        ret = v * (1.0 / 3.0);
        ret = ret + 1.66;
        ret = keep2DoubleValue(ret);
        ret = ret / 100.0;
        ret = keep2DoubleValue(ret);
        return ret;
    }

    private void sendDistanceThreshold(double threshod)
    {
        try {
            JSONObject sendObject = new JSONObject();
            sendObject.put("op", "call_service");
            sendObject.put("service", "/lidar_app/set_threshold");

            JSONObject args = new JSONObject();
            args.put("data", threshod);
            sendObject.put("args", args);
            System.out.println(sendObject.toString());
            if(client != null && client.isOpen())
                client.send(sendObject.toString());
        }catch (Exception e)
        {

        }

    }

    private void sendScanAngleThreshold(double angleValue)
    {
        try {
            JSONObject sendObject = new JSONObject();
            sendObject.put("op", "call_service");
            sendObject.put("service", "/lidar_app/set_scan_angle");

            JSONObject args = new JSONObject();
            args.put("data", angleValue);
            sendObject.put("args", args);
            System.out.println(sendObject.toString());
            if(client != null && client.isOpen())
                client.send(sendObject.toString());
        }catch (Exception e)
        {

        }

    }

    /**
     * Fetches one frame from the snapshot endpoint on a background thread and saves it as a JPEG
     * numbered one past the highest number already in the photo folder.
     */
    private void getBitmap()
    {
        new Thread(){
            public void run(){
                try{
                    String snapshotUrl = "http://" + _deviceIp;
                    snapshotUrl = snapshotUrl + ":8080/snapshot?topic=/usb_cam/image_raw";
                    InputStream _is =  new URL(snapshotUrl).openStream();
                    if(_is != null) {
                        bmp = BitmapFactory.decodeStream(_is);
                        _is.close();
                        // Only the time of day goes into the name; uniqueness comes from the
                        // running number.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH-mm-ss");
                        long time = System.currentTimeMillis();
                        Date date = new Date(time);
                        String stamp = simpleDateFormat.format(date);
                        File dir = new File(SearchDeviceActivity.photofile_path);
                        File[] photo_list = dir.listFiles();
                        // Numbering starts at 1 for an empty folder; each name is read between the
                        // first underscore and the first double space, e.g. files _03 and _07 give
                        // 8.
                        int result = 1;
                        int start = 0;
                        int end = 0;
                        int count = photo_list.length;
                        // next photo number is one past the highest existing one
                        for (int i = 0; i < count; i++) {
                            // Each file in the folder is expected to follow this pattern;
                            // otherwise parsing throws and the outer catch drops this snapshot.
                            start = photo_list[i].getName().indexOf("_");
                            end = photo_list[i].getName().indexOf("  ");
                            String num = photo_list[i].getName().substring(start + 1, end);
                            if (Integer.parseInt(num) >= result) {
                                result = Integer.parseInt(num) + 1;
                            }

                        }
                        // Pads one-digit numbers, e.g. 8 becomes "IMG _08  12-30-05.jpg", while 12
                        // stays "IMG _12  ...".
                        if (result < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/"
                                    + "IMG " + "_0" + result + "  " + stamp + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/"
                                    + "IMG " + "_" + result + "  " + stamp + ".jpg");
                        }
                        if (photofile != null) {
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
                }catch (Exception ex){

                }
            }
        }.start();
    }


    /**
     * Rounds half-up to two places on the exact binary value, so 0.125 gives 0.13 but 2.675,
     * stored as 2.67499..., gives 2.67.
     */
    private double keep2DoubleValue(double value)
    {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();

    }
    /*
 * 关闭所有连接
 */
    private void disconnectAllSocket() {
        try {
            if (client != null)
                client.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Nulling in finally makes every later send skip even if close throws.
            client = null;
        }
    }
    @Override
    public void onBackPressed() {
        // Stops motion and leaves the mode before finishing; the socket itself is closed later by
        // onPause.
        if(client != null && client.isOpen())
        {

            controlAheadCmd(0.0, 0.0, 0.0);
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }
    @Override
    public void onClick(View v) {

        // The left button behaves like back; hide_view hides the title at once instead of waiting
        // for the timer.
        switch (v.getId()) {
            case R.id.left_button:

                if(client != null && client.isOpen())
                {
                    controlAheadCmd(0.0, 0.0, 0.0);
                    client.send(JSONutils.modeExit(service));

                }
                
                finish();
                break;

            case R.id.hide_view:  //隐藏标题栏
                titleLayout.setVisibility(View.GONE);
                break;

            case R.id.video_take_photo:
                // The capture works from the WebView's own content, not the snapshot endpoint; the
                // success toast includes the folder path.
                if(DisplayUtils.getBitmap(mVideoView))
                {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+ SearchDeviceActivity.photofile_path,Toast.LENGTH_LONG).show();
                }else{
                Toast.makeText(getBaseContext(),R.string.save_photo_fail,Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
            break;

            default:
                break;
        }
    }


    /**
     * Publishes a velocity to the autogait topic; all call sites pass zeros to stop the robot.
     */
    private void controlAheadCmd(double x,double y,double yaw_rate) {
        Log.e("tellavan2", "发送控制指令");
        try {
            JSONObject sendObject = new JSONObject();
            sendObject.put("op", "publish");
            sendObject.put("topic", "/puppy_control/velocity/autogait");
            JSONObject msg = new JSONObject();
            msg.put("x", x);
            msg.put("y", y);
            msg.put("yaw_rate", yaw_rate);
            sendObject.put("msg", msg);
            System.out.println(sendObject.toString());
            if(client != null && client.isOpen())
                client.send(sendObject.toString());
        }catch (Exception e)
        {

        }

    }


    /**
     * Each 50 ms tick counts title visibility and half-second intervals and posts to the Handler,
     * which does the work on the main thread.
     */
    private void SetTimerTaskShowHide()
    {
        timerShow.schedule(new TimerTask() {
            public void run() {
                if (stopFlag)
                    return;
               if(titleLayout.getVisibility() == View.VISIBLE){
                    cntTitle++;
                    // After more than 500 visible ticks, about 25 s at 50 ms, the title is hidden;
                    // hiding it by other means resets the count to 0.
                    if(cntTitle > 500) //500*50 = 25秒自动隐藏
                    {
                        Message messagePush = new Message();
                        messagePush.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(messagePush);
                        cntTitle = 0;
                    }
                }else
              {
                  cntTitle = 0;
              }
                timerCnt++;
                // Ten ticks of 50 ms make the half-second message.
                if (timerCnt >= 10) {
                    Message messagePush = new Message();
                    messagePush.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(messagePush);

                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }

    /**
     * Runs on the main thread; messages arrive from the timer and the switch listeners.
     */
    class MsgCallBack implements Handler.Callback{

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_HIDE_VIDEO_TITLE: {
                    titleLayout.setVisibility(View.GONE);
                }
                break;

                case MSG_HIDE_HANDSHAKE:

                    break;

                case MSG_SEND_TASK: {
                    m_TaskFlag = !m_TaskFlag;
                }
                break;

                case MSG_HIDE_ATTITUDE: {
                }
                break;

                // Four half-second messages make the heartbeat interval two seconds.
                case MSG_HALF_SECOND: {
                    Heartbeat++;
                    if (Heartbeat >= 4) {
                        if(client != null && client.isOpen())
                            client.send(JSONutils.sendHeartBeat(service));
                        Heartbeat = 0;
                    }
                }
                break;


                case MSG_DISTANCE_UPDATA: {

                }
                break;

                // Success commits the chosen mode as the backup; failure rolls selectMode back to
                // that backup.
                case MSG_PLAYTYPE_SUCCESS: {
                    selectModeBck = selectMode;
                }
                break;
                case MSG_PLAYTYPE_FAIL: {
                    selectMode = selectModeBck;
                }
                break;
                default:
                    break;
            }
            return true;
        }
    }




}
