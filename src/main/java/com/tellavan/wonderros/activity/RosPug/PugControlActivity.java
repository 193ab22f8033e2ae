/*
 * Remote-control screen that shows a robot's camera stream in a WebView and drives the robot over
 * a WebSocket with JSON publish messages. The joystick, the four-way menu pad, the two turn
 * buttons and the vertical slider update shared fields: velocity (x, y, yaw_rate), attitude
 * (curRoll, curPitch, curYaw) and curHeight. A Timer ticks every 50 ms and posts messages to a
 * Handler created on the main thread, which re-sends velocity, steps the height and hides the
 * title bar. onCreate wires the views and starts the timer, onResume loads the stream and opens
 * the socket, and onPause closes the socket and makes timer ticks return early.
 */
package com.tellavan.wonderros.activity.RosPug;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.activity.MainActivity;
import com.tellavan.wonderros.activity.SearchDeviceActivity;
import com.tellavan.wonderros.component.HandShakeL;
import com.tellavan.wonderros.component.RemoteControlView;
import com.tellavan.wonderros.component.VerticalController;
import com.tellavan.wonderros.connect.JWebSocketClient;
import com.tellavan.wonderros.dialog.ContactDialog;
import com.tellavan.wonderros.utils.DisplayUtils;
import com.tellavan.wonderros.utils.JSONutils;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PugControlActivity extends Activity
        implements HandShakeL.DirectionListener, RemoteControlView.MenuListener, VerticalController.VerticalChangeListener {

    /**
     * Title and full-screen layouts are toggled by the timer, the video touch listeners and
     * onClick; only one of the inline or full-screen video views is meant to be visible.
     */
    private RelativeLayout titleLayout, fullScreenLayout;
    private WebView mVideoView, mFullScreenVideoView;
    /**
     * Built in onCreate with MsgCallBack, so every message posted from the timer thread is handled
     * on the main thread.
     */
    private Handler mHandler;

    /**
     * Message codes for mHandler; the timer and onVerticalChange post them, and MsgCallBack acts
     * on hide-title, half-second, control-move, up and down.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;

    public static final int MSG_CONTROL_MOVE = 9;
    public static final int MSG_MOVE_ARM = 10;
    public static final int MSG_RESET_ARM = 11;
    public static final int MSG_MOVE_UP = 12;
    public static final int MSG_MOVE_MID = 13;
    public static final int MSG_MOVE_DOWM = 14;
    private Bitmap bmp;
    private FileOutputStream photofile;

    private LinearLayout videoLayout;
    private ImageView levelSpeed;
    private RemoteControlView remoteControlView;
    private VerticalController verticalController;

    /**
     * Last joystick level (0..5 drives the speed image) and direction; curGetOriention stays -1
     * until the joystick first reports, and it gates the timer's repeated velocity sends.
     */
    private int curLevel = 0;
    /**
     * Id of the view that owns directional input; -1 means none has claimed it yet.
     */
    private int touchViewId = -1;
    private int curGetOriention = -1;

    private int prevLevel = 0;
    int prevDirection = 0;
    /**
     * Device IP from the launching intent; it forms both the stream URL and the WebSocket URI.
     */
    private String _deviceIp = "";
    /**
     * Set in onPause so timer ticks do nothing while the activity is in the background; onResume
     * clears it.
     */
    private boolean stopFlag = false;
    Timer timerShow = new Timer();
    JWebSocketClient client;
    /**
     * Tick counters for the 50 ms timer: cntTitle counts toward title auto-hide, timerCnt toward
     * the half-second message, controlCnt toward each 100 ms velocity resend.
     */
    private int cntTitle = 0;
    private int Heartbeat = 0;
    private int timerCnt = 0;
    private int controlCnt = 0;
    private int moveIndex = 0;
    /**
     * Vertical slider position from onVerticalChange: 0 down, 1 middle, 2 up; while it is not 1
     * the timer steps the height on every tick.
     */
    private int vControlOriention = 1;

    private Vibrator mVibrator;
    private ImageView controlImag;
    private Button leftBtn, rightBtn;
    private boolean turningLeft = false;
    private boolean turningRight = false;

    /**
     * Attitude in degrees, turned into radians only when sent; the menu pad moves roll and pitch
     * by step within ROLL_MIN..ROLL_MAX and PITCH_MIN..PITCH_MAX.
     */
    private double curRoll = 0;
    private double curPitch = 0;
    private double curYaw = 0;
    /**
     * Body height kept within HEIGHT_MIN..HEIGHT_MAX (-15..-5); -13 is also the value the middle
     * button restores.
     */
    private double curHeight = -13;
    double step = 1;            // attitude angle
    double heightStep = 0.2;    // body height
    /**
     * Last velocity sent by controlAheadCmd; the turn buttons reuse x and y, and joystick stops
     * keep yaw_rate so a held turn continues.
     */
    double x = 0;
    double y = 0;
    double yaw_rate = 0;
    /**
     * Stream URL built in onResume and reloaded whenever the view switches between inline and
     * full-screen video.
     */
    String url;

    static final double ROLL_MAX = 15;
    static final double ROLL_MIN = -15;
    static final double PITCH_MAX = 30;
    static final double PITCH_MIN = -30;

    static final double HEIGHT_MAX = -5;
    static final double HEIGHT_MIN = -15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rospug_control);

        mHandler = new Handler(new MsgCallBack());

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");

        mVideoView = findViewById(R.id.video);
        // The initial scale is a percentage. With screenHigh 1080 and screenWidth 2340 the two
        // terms are 300 and 208.9, so the smaller value, 208, is used and the stream fits the
        // inline area.
        double scale = Math.min(MainActivity.screenHigh * 100 / 360.0, MainActivity.screenWidth * 4 * 100 / 4480.0);

        mVideoView.setInitialScale((int) scale);
        levelSpeed = findViewById(R.id.level_speed);
        titleLayout = findViewById(R.id.titleView);

        videoLayout = findViewById(R.id.video_layout);
        controlImag = findViewById(R.id.iv_remote);

        HandShakeL handShakeL = findViewById(R.id.hand_shake);
        handShakeL.setDirectionListener(this);

        remoteControlView = findViewById(R.id.rcv_remote);
        remoteControlView.setListener(this);

        fullScreenLayout = findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = findViewById(R.id.fullscreen_video);

        // Full-screen uses the larger term so the frame fills the screen; with the same example,
        // max(300, 365.6) gives 365.
        double scale2 = Math.max(MainActivity.screenHigh * 100 / 360.0, MainActivity.screenWidth * 100 / 640.0);

        mFullScreenVideoView.setInitialScale((int) scale2);
        WebSettings webSettings = mFullScreenVideoView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Swallowing ACTION_MOVE keeps the full-screen page from scrolling or panning while still
        // letting taps through.
        mFullScreenVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }

        });

        verticalController = findViewById(R.id.vertical_controller);
        verticalController.setVerticalChangeListener(this);
        leftBtn = findViewById(R.id.ibtn_left1);
        rightBtn = findViewById(R.id.ibtn_right1);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Holding a turn button sends yaw_rate 0.6 (left) or -0.6 (right) with the current x and
        // y, and release or cancel sends yaw_rate 0. Returning false leaves the event to the
        // button's own handling.
        leftBtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    turningLeft = true;
                    controlAheadCmd(x, y, 0.6);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    turningLeft = false;
                    Log.i("tellavan5", "left");
                    controlAheadCmd(x, y, 0.0);

                }
                return false;
            }
        });
        rightBtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    turningRight = true;
                    controlAheadCmd(x, y, -0.6);

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    turningRight = false;
                    Log.i("tellavan5", "right");
                    controlAheadCmd(x, y, 0.0);
                }
                return false;
            }
        });

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    /**
     * Any touch on the inline video area shows the title bar and restarts its auto-hide count from
     * zero.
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



    @Override
    protected void onResume() {
        // The camera stream comes from port 8080 and control goes over a WebSocket on port 9090 of
        // the same device.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/csi_camera/image_rect_color";
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);

        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Incoming messages are only logged; this screen sends commands and does not read replies.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(final String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // connectBlocking waits for the handshake, so it runs on its own thread; once the socket
        // opens, the robot is sent the go_home service call as its starting pose.
        new Thread("sendThread") {
            public void run() {
                try {
                    client.connectBlocking();
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.send("call_service", "puppy_control/go_home"));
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
        // Closing the socket here and reopening it in onResume gives each foreground period a
        // fresh client.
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
        // Loading a blank page before destroy stops the stream. Cancelling the timer and clearing
        // handler messages keeps queued work from touching views after teardown.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Short 30 ms buzz used by onMenuClicked when an attitude limit has been reached.
     */
    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * Runs every 50 ms on the Timer thread and only posts Handler messages for the work. Title
     * hides after 501 visible ticks (about 25 s), the half-second message goes out every 10 ticks,
     * velocity is resent every 2 ticks once the joystick has reported, and height steps on every
     * tick while the slider is off the middle.
     */
    private void SetTimerTaskShowHide() {

        timerShow.schedule(new TimerTask() {

            @Override
            public void run() {
                if (stopFlag == true) return;

                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message msgtmp = new Message();
                        msgtmp.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msgtmp);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                if (timerCnt >= 10) {
                    Message msgtmp = new Message();

                    msgtmp.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msgtmp);
                    timerCnt = 0;
                }

                // After the first joystick event, direction -2 also passes this check, so a
                // released stick keeps resending zero x and y every 100 ms.
                if (curGetOriention != -1) {
                    controlCnt++;
                    if (controlCnt >= 2) {
                        controlCnt = 0;
                        Message msgtmp = new Message();
                        msgtmp.what = MSG_CONTROL_MOVE;
                        mHandler.sendMessage(msgtmp);
                    }
                }
                if (vControlOriention != 1) {  //1  middle
                    Message msgtmp = new Message();
                    if (vControlOriention == 0) {   //   down
                        msgtmp.what = MSG_MOVE_DOWM;
                        mHandler.sendMessage(msgtmp);
                    } else { //   up
                        msgtmp.what = MSG_MOVE_UP;
                        mHandler.sendMessage(msgtmp);
                    }
                }

            }
        }, 0, 50);
    }

    /**
     * The finally block nulls client even if close throws, and every sender checks for null first,
     * so later sends are skipped rather than failing.
     */
    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();// 断开连接
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }
    }

    /**
     * Sending zero velocity before finishing stops the robot instead of leaving it with its last
     * command.
     */
    @Override
    public void onBackPressed() {
        controlAheadCmd(0, 0, 0);
        finish();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;

            // Switching to full screen pauses the inline WebView and loads the stream into the
            // full-screen one; the back button reverses the steps and reloads the inline stream.
            case R.id.fullscreen:
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                mFullScreenVideoView.loadUrl(url);
                mVideoView.onPause();
                mFullScreenVideoView.onResume();
                break;
            case R.id.fullscreen_back_button:
                mFullScreenVideoView.onPause();
                mVideoView.onResume();

                mVideoView.loadUrl(url);
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;

            case R.id.left_button:
                controlAheadCmd(0, 0, 0);
                finish();
                break;
            case R.id.video_take_photo:
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            // Resets roll, pitch and height to their defaults (curYaw is left unchanged) and asks
            // the robot to go home rather than publishing a pose.
            case R.id.ibtn_middle1:
                curRoll = 0;
                curPitch = 0;
                curHeight = -13;
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.send("call_service", "puppy_control/go_home"));
                }
                break;
        }
    }

    /**
     * Menu indexes map to pitch up (2), roll up (1), pitch down (4) and roll down (3), each one
     * step per press. The limit is checked before adding, so pitch goes 29 to 30, and the next
     * press at 30 only vibrates. Index 5 and deselection only reset the image.
     */
    @Override
    public void onMenuClicked(int index, boolean isSelected) {
        if (isSelected == true) {
            Log.w("tellavan", "type: =" + index + "     isSelected  : = " + isSelected);
            moveIndex = index;
            switch (index) {
                case 2:
                    controlImag.setImageDrawable(getResources().getDrawable(R.drawable.remote_1));
                    if (curPitch < PITCH_MAX) {
                        curPitch = curPitch + step;
                        controlAttitudeCmd(curRoll, curPitch, curYaw, curHeight);
                    } else {
                        playVibrator();
                    }
                    break;
                case 1:
                    controlImag.setImageDrawable(getResources().getDrawable(R.drawable.remote_3));
                    if (curRoll < ROLL_MAX) {
                        curRoll = curRoll + step;
                        controlAttitudeCmd(curRoll, curPitch, curYaw, curHeight);
                    } else {
                        playVibrator();
                    }
                    break;
                case 4:
                    controlImag.setImageDrawable(getResources().getDrawable(R.drawable.remote_2));
                    if (curPitch > PITCH_MIN) {
                        curPitch = curPitch - step;
                        controlAttitudeCmd(curRoll, curPitch, curYaw, curHeight);
                    } else {
                        playVibrator();
                    }
                    break;
                case 3:
                    controlImag.setImageDrawable(getResources().getDrawable(R.drawable.remote_4));
                    if (curRoll > ROLL_MIN) {
                        curRoll = curRoll - step;
                        controlAttitudeCmd(curRoll, curPitch, curYaw, curHeight);
                    } else {
                        playVibrator();
                    }
                    break;
                case 5:
                    controlImag.setImageDrawable(getResources().getDrawable(R.drawable.remote_0));
                    break;
            }

        } else {
            controlImag.setImageDrawable(getResources().getDrawable(R.drawable.remote_0));
        }
    }

    /**
     * Only the hand_shake view may drive motion. An id of 0 or less means no owner yet, so the
     * first caller claims it and other owners are ignored. Synchronized because the joystick and
     * timer paths share these fields.
     */
    @Override
    public synchronized void onDirection(int direction, int level) {

        if (touchViewId != R.id.hand_shake) {
            if (touchViewId <= 0)
                touchViewId = R.id.hand_shake;
            else
                return;
        }
        sendOrientionCmd(direction, level, false);

    }

    /**
     * Called with isAgain false from the joystick, it only records direction and level and updates
     * the speed image. The timer's MSG_CONTROL_MOVE calls it with isAgain true to actually send
     * velocity. Directions -1 and -2 mean stop and send x = y = 0 immediately, keeping yaw_rate.
     */
    private void sendOrientionCmd(int direction, int level, boolean isAgain) {
        curLevel = level;

        setSpeedLevelShow(level);

        curGetOriention = direction;
        if (direction == -2 || direction == -1) {
            Log.e("tellavan2", "停止");
            prevDirection = 0;
            controlAheadCmd(0, 0, yaw_rate);
            return;
        }
        Log.e("tellavan2", String.valueOf(direction));

        //修复handshakeL中direction值不标准问题使向前方向上的direction更准确
        int newDirection = getFixDirection(direction);

        Log.e("tellavan2", "修复后的direction:" + String.valueOf(newDirection));
        Log.e("tellavan2", "level:" + curLevel);
        Log.e("tellavan2", "x:" + String.valueOf(getAheadValue(newDirection, curLevel)));
        Log.e("tellavan2", "yaw:" + String.valueOf(getYawValue(newDirection, curLevel)));

        // Each call recomputes velocity from the last stored direction and level, so a steady
        // stick produces the same command every 100 ms.
        if (isAgain) {
            controlAheadCmd(getAheadValue(newDirection, curLevel), getAheadYValue(newDirection, curLevel), yaw_rate);
        }

    }

    /**
     * Levels outside 0..5 leave the previous image in place.
     */
    private void setSpeedLevelShow(int level) {
        switch (level) {
            case 0:
                levelSpeed.setImageResource(R.drawable.shake_scale_0);
                break;
            case 1:
                levelSpeed.setImageResource(R.drawable.shake_scale_1);
                break;
            case 2:
                levelSpeed.setImageResource(R.drawable.shake_scale_2);
                break;
            case 3:
                levelSpeed.setImageResource(R.drawable.shake_scale_3);
                break;
            case 4:
                levelSpeed.setImageResource(R.drawable.shake_scale_4);
                break;
            case 5:
                levelSpeed.setImageResource(R.drawable.shake_scale_5);
                break;
        }
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, and HALF_UP then rounds to two places;
     * for example -13.200000000000001 becomes -13.2 and 2.12132 becomes 2.12.
     */
    private double keep2DoubleValue(double value) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    private double keep1DoubleValue(double value) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Each quadrant branch reduces to 3 * level * sin(direction). Level 2 at 90 gives 6.0, level 1
     * at 45 gives 2.12, and 0 or 180 gives 0. Directions outside 0..360 return 0.
     */
    private double getAheadValue(int direction, int level) {

        double x = 0;
        level = level * 3;

        if ((direction >= 0) && (direction <= 90)) {
            double tmp = Math.sin(getRadians(direction));
            return (keep2DoubleValue((level * tmp)));

        } else if ((direction > 90) && (direction <= 180)) {
            double tmp = Math.sin(getRadians(180 - direction));
            x = (level * tmp);

        } else if ((direction > 180) && (direction <= 270)) {
            double tmp = Math.cos(getRadians(270 - direction));
            x = -(level * tmp);

        } else if ((direction > 270) && (direction <= 360)) {
            double tmp = Math.sin(getRadians(360 - direction));
            x = -(level * tmp);
        }
        return keep2DoubleValue(x);
    }

    /**
     * Every branch reduces to -2 * level * cos(direction), so forward (0) at level 5 gives y =
     * -10. At 90 the tiny cosine rounds to zero, and at 180 y becomes +10.
     */
    private double getAheadYValue(int direction, int level) {
        double y = 0;
        level = level * 2;
        if ((direction >= 0) && (direction <= 90)) {
            double tmp = Math.cos(getRadians(direction));
            return (keep2DoubleValue(-level * tmp));

        } else if ((direction > 90) && (direction <= 180)) {
            double tmp = Math.cos(getRadians(180 - direction));
            y = (level * tmp);

        } else if ((direction > 180) && (direction <= 270)) {
            double tmp = Math.sin(getRadians(270 - direction));
            y = (level * tmp);

        } else if ((direction > 270) && (direction <= 360)) {
            double tmp = Math.cos(getRadians(360 - direction));
            y = -(level * tmp);
        }
        return keep2DoubleValue(y);
    }

    /**
     * Same shape as the y value, but scaled by 6 per level and divided by 57.3 to give radians.
     * Level 1 at 0 gives -6 / 57.3 = -0.10.
     */
    private double getYawValue(int direction, int level) {
        double yaw = 0;
        level = level * 6;
        if ((direction >= 0) && (direction <= 90)) {
            double tmp = Math.cos(getRadians(direction));
            return keep2DoubleValue(-(level * tmp) / 57.3);
        } else if ((direction > 90) && (direction <= 180)) {
            double tmp = Math.cos(getRadians(180 - direction));
            yaw = (level * tmp);
        } else if ((direction > 180) && (direction <= 270)) {
            double tmp = Math.sin(getRadians(270 - direction));
            yaw = (level * tmp);
        } else if ((direction > 270) && (direction <= 360)) {
            double tmp = Math.cos(getRadians(360 - direction));
            yaw = -(level * tmp);
        }
        return keep2DoubleValue(yaw / 57.3);
    }

    /**
     * 57.3 approximates 180/π (about 57.2958) to convert degrees to radians; both overloads use
     * the same factor.
     */
    private double getDoubleRadians(double degree) {
        return (degree / 57.3);
    }

    private double getRadians(int degree) {
        return (degree / 57.3);
    }

    /**
     * Stores the values before sending so later calls can reuse them. It publishes
     * {"op":"publish","topic":"/puppy_control/velocity_move","msg":{x,y,yaw_rate}} only while the
     * socket is open; otherwise it just updates the fields.
     */
    private void controlAheadCmd(double x_value, double y_value, double yaw_rate_value) {
        x = x_value;
        y = y_value;
        yaw_rate = yaw_rate_value;
        try {
            JSONObject obj = new JSONObject();
            obj.put("op", "publish");
            obj.put("topic", "/puppy_control/velocity_move");

            JSONObject obj2 = new JSONObject();
            obj2.put("x", x);
            obj2.put("y", y);
            obj2.put("yaw_rate", yaw_rate);

            obj.put("msg", obj2);
            Log.i("tellavan2", obj.toString());
            if (client != null && client.isOpen()) {
                client.send(obj.toString());
            }

        } catch (Exception e) {

        }

    }

    /**
     * Angles go out in radians rounded to two places (pitch 5 degrees becomes 0.09), while height
     * is sent unchanged. x_shift, stance and run_time are fixed in every pose message.
     */
    private void controlAttitudeCmd(double roll, double pitch, double yaw, double height) {

        double roll_value = keep2DoubleValue(getDoubleRadians(roll));
        double pitch_value = keep2DoubleValue(getDoubleRadians(pitch));
        double yaw_value = keep2DoubleValue(getDoubleRadians(yaw));

        try {
            JSONObject obj = new JSONObject();
            obj.put("op", "publish");
            obj.put("topic", "/puppy_control/pose");

            JSONObject obj2 = new JSONObject();

            obj2.put("roll", roll_value);
            obj2.put("pitch", pitch_value);
            obj2.put("yaw", yaw_value);
            obj2.put("height", height);

            obj2.put("x_shift", 0.4);
            obj2.put("stance_x", 1);
            obj2.put("stance_y", 0);
            obj2.put("run_time", 0);

            obj.put("msg", obj2);

            Log.i("tellavan2", obj.toString());

            if (client != null && client.isOpen()) {
                client.send(obj.toString());
            }

        } catch (Exception e) {

        }
    }

    /**
     * Up makes curHeight more negative toward HEIGHT_MIN, and down moves it toward HEIGHT_MAX. At
     * one 0.2 step per 50 ms tick, -13 reaches -15 in 10 ticks. Rounding keeps repeated additions
     * from drifting, and a pose is sent even when the limit blocks the step.
     */
    private void controlHeight(boolean isUp) { //true-up  false-down
        if (isUp == true) {
            if (curHeight > HEIGHT_MIN) {
                curHeight = curHeight - heightStep;
            }
        } else {
            if (curHeight < HEIGHT_MAX) {
                curHeight = curHeight + heightStep;
            }
        }
        curHeight = keep2DoubleValue(curHeight);
        controlAttitudeCmd(curRoll, curPitch, curYaw, curHeight);

    }

    /**
     * Runs on the main thread; returning true marks each message handled. MSG_MOVE_MID and
     * MSG_SEND_TASK match no case and are consumed with no action.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_HALF_SECOND: {
                    // Cycles through 0..6, wrapping after the seventh half-second.
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        Heartbeat = 0;

                    }
                    break;
                }

                case MSG_CONTROL_MOVE:
                    sendOrientionCmd(curGetOriention, curLevel, true);
                    break;

                case MSG_MOVE_UP:
                    Log.d("tellavan2", "MSG_MOVE_UP");
                    controlHeight(true);
                    break;

                case MSG_MOVE_DOWM:
                    Log.d("tellavan2", "MSG_MOVE_DOWM");
                    controlHeight(false);
                    break;
            }
            return true;
        }

    }

    /**
     * Stores the slider position so the timer keeps stepping, and also posts one step right away.
     * Middle (1) posts MSG_MOVE_MID, which only ends the repetition through vControlOriention.
     */
    @Override
    public void onVerticalChange(int index) {

        vControlOriention = index;
        Message msg = new Message();
        switch (index) {
            case 0:
                msg.what = MSG_MOVE_DOWM;
                Log.d("tellavan", "low");
                break;
            case 1:
                msg.what = MSG_MOVE_MID;
                Log.d("tellavan", "mid");
                break;
            case 2:
                msg.what = MSG_MOVE_UP;
                Log.d("tellavan", "high");
                break;
        }
        mHandler.sendMessage(msg);
    }

    /**
     * Snaps a direction to the nearest 45-degree sector, so 100 becomes 90 and 200 becomes 180.
     * Values at 337.5 and above, below 22.5, or outside 0..360 match no branch and keep the
     * initial 0.
     */
    private int getFixDirection(int direction){
        int newDir = 0;

        if(direction >= 337.5&& direction < 22.5){
            newDir = 0;
        }else if(direction < 67.5 && direction >= 22.5){
            newDir = 45;
        }else if(direction < 112.5 && direction >= 67.5){
            newDir = 90;
        }else if(direction < 157.5 && direction >= 112.5){
            newDir = 135;
        }else if(direction < 202.5 && direction >= 157.5){
            newDir = 180;
        }else if(direction < 247.5 && direction >= 202.5){
            newDir = 225;
        }else if(direction < 292.5 && direction >= 247.5){
            newDir = 270;
        }else if(direction < 337.5 && direction >= 292.5){
            newDir = 315;
        }


        return newDir;
    }

}
