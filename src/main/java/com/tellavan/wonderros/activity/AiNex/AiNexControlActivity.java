/*
 * Drives a walking robot over a WebSocket and shows its camera stream in a WebView. Touch input
 * from the direction pad, the turn buttons, the camera buttons, the speed bar, the vertical
 * controller and the vertical slider updates shared fields such as x, y, angle, height and the two
 * head positions. Each change becomes a JSON message with op and topic or service fields, and it
 * is sent through client only when that client is open. A java.util.Timer ticks every 50 ms on its
 * own thread, measures how long buttons are held and posts message codes to mHandler. MsgCallBack
 * then applies height steps, camera steps, title hiding and the heartbeat on the main thread.
 * onResume opens the stream and the socket and enters a mode, onPause leaves that mode and
 * disconnects, and onDestroy tears down the WebViews, the timer and any queued messages.
 */
package com.tellavan.wonderros.activity.AiNex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.activity.MainActivity;
import com.tellavan.wonderros.activity.SearchDeviceActivity;
import com.tellavan.wonderros.component.HandShake;
import com.tellavan.wonderros.component.RemoteControlView;
import com.tellavan.wonderros.component.VerticalController;
import com.tellavan.wonderros.component.VerticalSeekBar;
import com.tellavan.wonderros.connect.JWebSocketClient;
import com.tellavan.wonderros.dialog.CustomActionDialog;
import com.tellavan.wonderros.utils.DisplayUtils;
import com.tellavan.wonderros.utils.JSONutils;
import com.tellavan.wonderros.utils.NumberConverter;
import com.tellavan.wonderros.utils.WebSocketUtils;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Acts as the listener for the direction pad (onDirection), for view clicks (onClick) and for the
 * vertical controller (onVerticalChange). All three end in helpers that build JSON and send it
 * over client.
 */
public class AiNexControlActivity extends Activity implements HandShake.DirectionListener, View.OnClickListener, VerticalController.VerticalChangeListener {

    /**
     * Message codes posted to mHandler by the timer task and by onVerticalChange, then dispatched
     * by MsgCallBack.handleMessage.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_SENDING_ACTION = 9;
    public static final int MSG_CONTROL_CAMERA = 10;
    /**
     * A fling on the video steps a head servo only if it moves more than 20 px along its dominant
     * axis and is faster than 200 px/s on that axis.
     */
    private static final int FLING_MIN_DISTANCE = 20;
    private static final int FLING_MIN_VELOCITY = 200;
    /**
     * Clamp limits for horizontalPos and verticalPos. Each fling or camera-button tick moves a
     * position by servoStep (0.1) and never past these limits, so starting from 0 it takes roughly
     * 15 upward steps to reach 1.5 and 10 downward steps to reach -1.
     */
    static final double maxPos_horizontal = 2.094;
    static final double maxPos_vertical = 1.5;
    static final double minPos_horizontal = -2.094;
    static final double minPos_vertical = -1;
    /**
     * Range for height. MsgCallBack adds or subtracts height_step only while height is still
     * inside this range.
     */
    static final double height_min = 0.015;
    static final double height_max = 0.06;
    static final double servoStep = 0.1;
    /**
     * Filled in onCreate from the default display metrics and exposed as public static fields.
     */
    public static int screenWidth;
    public static int screenHight;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_TURN_LEFT = 11;
    public static final int MSG_TURN_RIGHT = 12;
    public static final int MSG_MOVE_UP = 13;
    public static final int MSG_MOVE_MID = 14;
    public static final int MSG_MOVE_DOWM = 15;
    /**
     * Comes from the "deviceip" intent extra and is used to build both the stream URL (port 8080)
     * and the WebSocket URL (port 9090).
     */
    private String _deviceIp = "";
    /**
     * A new connection is created on every onResume and disconnected in onPause. Every sender
     * first checks that it is non-null and open, so any message built while it is closed is
     * dropped.
     */
    JWebSocketClient client;
    /**
     * The only timer in this activity. The task from SetTimerTaskShowHide runs every 50 ms until
     * onDestroy cancels it.
     */
    Timer timerShow = new Timer();
    /**
     * timerCnt produces MSG_HALF_SECOND every 10 ticks (500 ms). timerSendingCnt counts ticks only
     * while runActionSending is set.
     */
    private int timerCnt = 0;
    private int timerSendingCnt = 0;
    private boolean m_TaskFlag;
    private Handler mHandler;
    private LinearLayout videoLayout;
    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private RelativeLayout fullScreenLayout;
    private WebView mFullScreenVideoView;
    private boolean videoShow = true;
    /**
     * selectModeBck holds the last confirmed selectMode. MSG_PLAYTYPE_SUCCESS updates it, and
     * MSG_PLAYTYPE_FAIL copies it back into selectMode.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Counts timer ticks while the title bar is visible. A down or single tap on the video resets
     * it to 0.
     */
    private int cntTitle = 0;
    private boolean startCntFlag = false;
    private int timerCntButton = 0;
    private Locale locale;
    /**
     * Counts MSG_HALF_SECOND messages. A heartbeat goes out once the count passes 3.
     */
    private int Heartbeat = 0;
    private FileOutputStream photofile;
    private String url;
    private Bitmap bmp;
    private Vibrator mVibrator;
    private int HandShakeMsgType;
    private boolean stopFlag = false;
    private int indexCustom = 0;
    private boolean msgNeedSend = true;
    /**
     * The head positions last commanded. Each fling or camera step is relative to these values,
     * and resetAllServo sets both back to 0.
     */
    private double horizontalPos = 0;
    private double verticalPos = 0;
    private GestureDetector mGestureDetector = null;
    /**
     * Holds the id of the view that owns direction input. It starts at -1 (no owner), and
     * onDirection claims it for R.id.hand_shake.
     */
    private int touchViewId = -1;
    private int cntHandShake = 0;
    private Button ibtn_right1;
    private Button ibtn_left1;
    private Button cameraUp;
    private Button cameraDown;
    private Button cameraLeft;
    private Button cameraRight;
    private boolean runActionSending = false;
    private String[] currentAction = {"0", "1"};
    /**
     * Each flag is true between ACTION_DOWN and ACTION_UP or CANCEL of its camera button. The
     * timer reads these flags to detect a hold, and MsgCallBack reads them to choose which servo
     * to step.
     */
    private boolean cameraLeftMove = false;
    private boolean cameraRightMove = false;
    private boolean cameraUpMove = false;
    private boolean cameraDownMove = false;
    boolean isCameraLongClick = false;
    private int leftLongClickCnt = 0;
    private int rightLongClickCnt = 0;
    private int upLongClickCnt = 0;
    private int downLongClickCnt = 0;
    /**
     * True while the robot has not been told to walk, which is the case at start and after each
     * stop command. A movement input sends start only when this flag is set; later inputs just
     * update the walking parameters.
     */
    private boolean stopCmdFlag = true;
    /**
     * Counts the ticks a turn button is held. On the fourth tick, about 200 ms, isLongClick
     * becomes true.
     */
    private int PressCnt = 0;
    /**
     * Shared by the turn buttons and the camera buttons. It is cleared on every ACTION_DOWN and
     * ACTION_UP and set by the timer after a hold. While it is true, the timer posts
     * MSG_CONTROL_CAMERA on every tick.
     */
    boolean isLongClick;
    private boolean turnLeft = false;
    private boolean turnRight = false;
    private SeekBar speedSeek;
    private TextView speedTv;
    /**
     * setRobotMoveArgs sends these five fields together: speed (seek bar progress plus one),
     * height, x and y from the direction pad, and angle (±5 from the turn buttons). When x, y and
     * angle are all 0, no walking input is active.
     */
    private int speed = 3;
    private double height = 0.025;
    private double height_step = 0.005;
    private double x = 0.0;
    private double y = 0.0;
    private int angle = 0;
    private SharedPreferences sp;
    private VerticalController verticalController;
    /**
     * Holds 0, 1 or 2 from the vertical controller. While it is not 1, the timer posts one height
     * step on every tick.
     */
    private int vControlOriention = 1;
    private VerticalSeekBar verticalSeekBar;
    /**
     * True while either turn button is held. The timer uses it to time a long press.
     */
    boolean Press = false;
    long timeDown;
    long timeMove;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ainex_control);
        Log.e("VideoActivity", "onCreate");
        // The Handler is created here on the main thread, so MsgCallBack runs there and may touch
        // views. The timer thread only posts messages to it.
        mHandler = new Handler(new MsgCallBack());
        DisplayMetrics dm = new DisplayMetrics();
        //获取屏幕信息
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("tellavan2", "屏幕高：" + screenHight);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        titleLayout = findViewById(R.id.titleView);

        //设置竖屏显示视频时的WebView
        mVideoView = findViewById(R.id.video);
        // Initial zoom, in percent, for the portrait video: the smaller of a height fit and a
        // width fit. For example, with MainActivity.screenHigh 1080 and screenWidth 2340,
        // 100*(1080-80)/480 ≈ 208.3 and 100*2340*3/3200 ≈ 219.4, so the page starts at 208.
        double initScale = Math.min(100 * (MainActivity.screenHigh - 80) / 480d, 100 * MainActivity.screenWidth * 3 / 3200d);
        mVideoView.setInitialScale((int) initScale);

        //设置横屏显示视频时的WebView
        //全屏时对应的布局
        fullScreenLayout = findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = findViewById(R.id.fullscreen_video);
        // The fullscreen view takes the larger of the height/480 and width/640 ratios so the frame
        // covers the whole screen. With 1080 by 2340 this gives max(225, 365.6), which is
        // truncated to 365.
        initScale = Math.max(100 * MainActivity.screenHigh / 480d, 100 * MainActivity.screenWidth / 640d);
        mFullScreenVideoView.setInitialScale((int) initScale);
        WebSettings webSettings = mFullScreenVideoView.getSettings();
        //设置webview推荐使用的窗口
        webSettings.setUseWideViewPort(true);
        //设置webview加载的页面的模式
        webSettings.setLoadWithOverviewMode(true);
        // Returning true for ACTION_MOVE consumes drags, so the fullscreen page does not scroll.
        // All other events still reach the WebView.
        mFullScreenVideoView.setOnTouchListener((view, event) -> event.getAction() == MotionEvent.ACTION_MOVE);

        videoLayout = findViewById(R.id.video_layout);

        RemoteControlView rcv = findViewById(R.id.rcv_remote);
        HandShake hs = findViewById(R.id.hand_shake);

        // Starts at -2, the same code that the direction pad's stop case records.
        HandShakeMsgType = -2;
        hs.setDirectionListener(this);
        _deviceIp = getIntent().getStringExtra("deviceip");

        mGestureDetector = new GestureDetector(AiNexControlActivity.this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        // 判断系统版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }

        // The speed is stored in the "ainex" preferences under "ainex_move_speed", with 3 as the
        // default.
        sp = getSharedPreferences("ainex", MODE_PRIVATE);
        speed = sp.getInt("ainex_move_speed", 3);
        speedTv = findViewById(R.id.speed_tv);
        speedSeek = findViewById(R.id.speed_seekbar);
        // The seek bar is zero-based while speed starts at 1, so the progress is speed - 1. The
        // default speed of 3 therefore shows as progress 2.
        speedSeek.setProgress(speed - 1);
        speedTv.setText(String.valueOf(speed));
        speedSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speed = progress + 1;
                speedTv.setText(String.valueOf(speed));
                // commit writes the value synchronously on every change. If any of x, y or angle
                // is non-zero, the robot is being driven and the new speed is sent at once;
                // otherwise it goes out with the next movement message.
                sp.edit().putInt("ainex_move_speed", speed).commit();
                if (x != 0 || y != 0 || angle != 0) {
                    setRobotMoveArgs();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        ibtn_left1 = findViewById(R.id.ibtn_left1);
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Left turn: angle 5 is sent straight away, and start follows only if the
                        // robot was stopped. For example, with the pad idle, params and then start
                        // are sent; with the pad already held forward, only params with x 0.02 and
                        // angle 5 are sent.
                        isLongClick = false;
                        Log.d("tellavan2", "短按");
                        angle = 5;
                        setRobotMoveArgs();
                        if (stopCmdFlag) {
                            setRobotMove(true);
                        }
                        stopCmdFlag = false;
                        Press = true;
                        turnLeft = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // On release the turn is cleared. If the pad still holds x or y, walking
                        // continues with angle 0; otherwise stop is sent and stopCmdFlag records
                        // that the robot is stopped.
                        turnLeft = false;
                        Press = false;
                        angle = 0;
                        if (x != 0 || y != 0) {
                            setRobotMoveArgs();
                        } else {
                            setRobotMove(false);
                            stopCmdFlag = true;
                        }
                        Log.d("tellavan2", "停止");
                        isLongClick = false;
                        break;

                }
                // Returning false leaves the event unconsumed, so the Button still handles its own
                // pressed state and clicks.
                return false;
            }
        });

        ibtn_right1 = findViewById(R.id.ibtn_right1);
        ibtn_right1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Mirrors the left button but with angle -5, and it sets turnRight for the
                    // timer.
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        Press = true;
                        turnRight = true;
                        angle = -5;
                        setRobotMoveArgs();
                        if (stopCmdFlag) {
                            setRobotMove(true);
                        }
                        stopCmdFlag = false;
                        Log.d("tellavan2", "短按");
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Press = false;
                        turnRight = false;
                        angle = 0;
                        if (x != 0 || y != 0) {
                            setRobotMoveArgs();
                        } else {
                            setRobotMove(false);
                            stopCmdFlag = true;
                        }
                        isLongClick = false;
                        Log.d("tellavan2", "停止");
                        break;
                }
                return false;
            }
        });


        // The camera buttons only set a flag. The timer turns a hold of more than 3 ticks into
        // isLongClick, after which MsgCallBack steps the servo every 50 ms, so a tap shorter than
        // about 200 ms moves nothing.
        cameraUp = findViewById(R.id.camera_up_btn);
        cameraUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraUpMove = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick = false;
                        cameraUpMove = false;
                        break;
                }
                return false;
            }
        });

        cameraDown = findViewById(R.id.camera_down_btn);
        cameraDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraDownMove = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick = false;
                        cameraDownMove = false;
                        break;
                }
                return false;
            }
        });

        cameraLeft = findViewById(R.id.camera_left_btn);
        cameraLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraLeftMove = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick = false;
                        cameraLeftMove = false;
                        break;
                }
                return false;
            }
        });

        cameraRight = findViewById(R.id.camera_right_btn);
        cameraRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraRightMove = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick = false;
                        cameraRightMove = false;
                        break;
                }
                return false;
            }
        });


        verticalController = findViewById(R.id.vertical_controller);
        verticalController.setVerticalChangeListener(this);

        verticalSeekBar = findViewById(R.id.verticalSeekBar);
        // The slider runs from 0 to 100 and rests at 50. onStop snaps it back to 50, and because
        // the timer steps height only while progress is off 50, releasing the thumb ends the
        // height changes.
        verticalSeekBar.setThumbSize(25, 25);
        verticalSeekBar.setInnerProgressWidth(10);
        verticalSeekBar.setOnSlideChangeListener(new VerticalSeekBar.SlideChangeListener() {
            @Override
            public void onStart(VerticalSeekBar slideView, int progress) {

            }

            @Override
            public void onProgress(VerticalSeekBar slideView, int progress) {
            }

            @Override
            public void onStop(VerticalSeekBar slideView, int progress) {
                verticalSeekBar.setProgress(50);
            }
        });
        verticalSeekBar.setMaxProgress(100);
        verticalSeekBar.setProgress(50);

        setVideoViewTouch();

        SetTimerTaskShowHide();
    }



    @Override
    public synchronized void onDirection(int direction) {
        if (touchViewId != R.id.hand_shake) {
            if (touchViewId > 0) return;
            else touchViewId = R.id.hand_shake;
        }
        cntHandShake = 0;
        sendOrientionCmd(direction);
    }

    private void sendOrientionCmd(int direction) {
        switch (direction) {
            // Each direction overwrites both x and y, so the pad never combines two axes. Code 0
            // gives x 0.02, 2 gives x -0.02, 1 gives y -0.015 and 3 gives y 0.015. Start is sent
            // only on the first input after a stop.
            case 0:
                Log.e("tellavan2", "方向前进");
                x = 0.02;
                y = 0.0;
                setRobotMoveArgs();
                if (stopCmdFlag) {
                    setRobotMove(true);
                }
                stopCmdFlag = false;
                HandShakeMsgType = 0;
                break;
            case 1:
                Log.e("tellavan2", "方向右转");
                x = 0.0;
                y = -0.015;
                setRobotMoveArgs();
                if (stopCmdFlag) {
                    setRobotMove(true);
                }
                stopCmdFlag = false;
                HandShakeMsgType = 1;
                break;
            case 2:
                Log.e("tellavan2", "方向向后");
                x = -0.02;
                y = 0.0;
                setRobotMoveArgs();
                if (stopCmdFlag) {
                    setRobotMove(true);
                }
                stopCmdFlag = false;
                HandShakeMsgType = 2;
                break;
            case 3:
                Log.e("tellavan2", "方向左转");
                x = 0.0;
                y = 0.015;
                setRobotMoveArgs();
                if (stopCmdFlag) {
                    setRobotMove(true);
                }
                stopCmdFlag = false;
                HandShakeMsgType = 3;
                break;
            // Release: if a turn button is still held (angle is not 0), walking continues with x
            // and y zeroed; otherwise stop is sent.
            case -1:
                x = 0.0;
                y = 0.0;
                if (angle != 0) {
                    setRobotMoveArgs();
                } else {
                    setRobotMove(false);
                    stopCmdFlag = true;
                }
                HandShakeMsgType = -1;
                break;
            case -2:
                x = 0.0;
                y = 0.0;
                if (angle != 0) {
                    setRobotMoveArgs();
                } else {
                    setRobotMove(false);
                    stopCmdFlag = true;
                }
                // Unlike -1, code -2 leaves stopCmdFlag true in both branches, so the next
                // direction input also sends start.
                stopCmdFlag = true;
                HandShakeMsgType = -2;
                break;

        }
    }


    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        // Builds the stream URL from the device address, port 8080 and the image topic path, and
        // loads it into the portrait view.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/app/image_result";
        mVideoView.loadUrl(url);
        // A color of 0 makes the WebView background transparent.
        mVideoView.setBackgroundColor(0);
        // Clearing stopFlag lets the timer task do its work again after a pause.
        stopFlag = false;
        //连接WebSocket
        String wsUrl = "ws://" + _deviceIp + ":9090";
        URI uri = URI.create(wsUrl);
        // Incoming messages are only logged; replies are never parsed here.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        Thread sendThread = new Thread("sendThread") {
            @Override
            public void run() {
                // connectBlocking waits for the handshake, so it runs on its own thread after a
                // pause of WebSocketUtils.sleepMs. modeEnterData(1) goes out only if the socket
                // opened; if it did not, later senders skip the closed client.
                try {
                    Thread.sleep(WebSocketUtils.sleepMs);
                    client.connectBlocking();
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.modeEnterData(1));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        sendThread.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Setting stopFlag first makes the timer task return early, so no messages queue while the
        // activity is paused.
        stopFlag = true;

        // The exit message has to be sent before disconnectAllSocket, because every sender skips a
        // client that is no longer open.
        if (null != client && client.isOpen()) {
            client.send(JSONutils.modeEnterData(0));
        }
        WebSocketUtils.disconnectAllSocket(client);

        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Each WebView loads a blank page, drops its cache and is destroyed, which ends the stream
        // before the references are cleared.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;
        // The timer is cancelled first, and then every queued message is removed, so no height or
        // camera step runs against destroyed views.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Handles each posted code on the main thread. It returns true for every message, so the
     * Handler's own handleMessage is never called.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_MOVE_DOWM:
                    Log.d("tellavan", "MSG_MOVE_DOWM");
                    // MSG_MOVE_DOWM increases the height value: 0.025 becomes 0.03 and is sent
                    // with the full walking parameters. Once height is no longer below 0.06,
                    // nothing changes or is sent.
                    if (height < height_max) {
                        height += height_step;
                        height = NumberConverter.keepDoubleValue(height, 3);
                        setRobotMoveArgs();
                    }
                    break;
                case MSG_MOVE_UP:
                    Log.d("tellavan", "MSG_MOVE_UP");
                    // MSG_MOVE_UP decreases the height value. For example, 0.02 becomes 0.015,
                    // after which the check fails and the steps stop.
                    if (height > height_min) {
                        height -= height_step;
                        height = NumberConverter.keepDoubleValue(height, 3);
                        setRobotMoveArgs();
                    }
                    break;
                case MSG_CONTROL_CAMERA:
                    // Steps one servo by servoStep per tick during a long hold. The else-if order
                    // gives left priority over right, up and down when several flags are set
                    // together.
                    if (isLongClick) {
                        if (cameraLeftMove) {
                            servos23Plus();
                        } else if (cameraRightMove) {
                            servos23Minus();
                        } else if (cameraUpMove) {
                            servos24Plus();
                        } else if (cameraDownMove) {
                            servos24Minus();
                        }
                    }
                    break;
                case MSG_HIDE_VIDEO_TITLE: //视频控件部分隐藏
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // This code arrives every 500 ms, so the counter reaches 4 and sends the
                    // heartbeat every 2 s.
                    if (Heartbeat > 3) { //send heartbeat every 2s
                        if (null != client && client.isOpen()) {
                            client.send(JSONutils.sendShareHeartBeat());
                        }
                        Heartbeat = 0;
                    }
                    if (startCntFlag) {
                        // Because of the post-increment, the comparison is 4 > 3 on the fifth
                        // half-second, so startCntFlag clears after about 2.5 s.
                        if (timerCntButton++ > 3) { //if touch in short time
                            timerCntButton = 0;
                            startCntFlag = false;
                        }
                    } else {
                        timerCntButton = 0;
                    }
                    break;

                case MSG_PLAYTYPE_SUCCESS:
                    // The selection is confirmed on success and rolled back to the last confirmed
                    // value on failure.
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
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.fullscreen:
                //隐藏正常状态下的vitualView
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                mFullScreenVideoView.loadUrl(url);
                mVideoView.onPause();
                mFullScreenVideoView.onResume();
                break;
            case R.id.fullscreen_back_button:
                // Reverses the fullscreen switch: the fullscreen view is paused and the portrait
                // view resumes and reloads the stream.
                mFullScreenVideoView.onPause();
                mVideoView.onResume();
                mVideoView.loadUrl(url);
                //恢复显示
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap reports whether the capture of the portrait view
                // succeeded. On success the toast shows SearchDeviceActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView) == true) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.bt_1:
                View actionView = LayoutInflater.from(this).inflate(R.layout.dialog_action_control_list, null);
                AlertDialog actionDialog = new AlertDialog.Builder(this)
                        .setView(actionView)
                        .create();
                Button bt1 = actionView.findViewById(R.id.bt1);
                bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resets the local height to 0.025 before running the "greet" action. The
                        // new height goes out only with the next setRobotMoveArgs call.
                        height = 0.025;
                        runAction("greet");
                        actionDialog.dismiss();
                    }
                });

                Button bt2 = actionView.findViewById(R.id.bt2);
                bt2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionDialog.dismiss();

                    }
                });

                Button bt3 = actionView.findViewById(R.id.bt3);
                bt3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionDialog.dismiss();
                        height = 0.025;
                        //CustomActionDialog 是自定义输入对话框，需要传入参数，另外需要配置动作文件
                        CustomActionDialog customActionDialog =
                                CustomActionDialog.createDialog(AiNexControlActivity.this,
                                        "AiNex", 1,
                                        MainActivity.screenWidth * 2 / 5, MainActivity.screenHigh * 5 / 7,
                                        new CustomActionDialog.OnCustomDialogtClickListener() {
                                            @Override
                                            public void onCustomDialogClick(String value) {
                                                Log.i("tellavan3", "RunAction:" + value);
                                                runAction(value);
                                            }
                                        });
                        customActionDialog.showDialog();
                    }
                });
                actionDialog.show();
                // A fixed size of 1100 by 800 px is applied to the dialog window after show().
                WindowManager.LayoutParams layoutParams = actionDialog.getWindow().getAttributes();
                layoutParams.width = 1100;
                layoutParams.height = 800;
                actionDialog.getWindow().setAttributes(layoutParams);


                break;

            case R.id.bt_2:

                View robotSoftwareInfoView = LayoutInflater.from(this).inflate(R.layout.dialog_ainex_instructions, null);
                AlertDialog robotSoftwareInfoDialog = new AlertDialog.Builder(this, R.style.dialog_fullscreen)
                        .setView(robotSoftwareInfoView)
                        .create();
                ImageView imageView = robotSoftwareInfoView.findViewById(R.id.im1);
                // Uses the Chinese instructions image when the configuration language is "zh" and
                // the _en drawable for any other language.
                if (getResources().getConfiguration().locale.getLanguage().equals("zh")) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ainex_instructions_dialog));
                } else {
                    imageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ainex_instructions_dialog_en));
                }

                Button bt4 = robotSoftwareInfoView.findViewById(R.id.bt1);
                bt4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        robotSoftwareInfoDialog.dismiss();
                    }
                });
                robotSoftwareInfoDialog.show();
                break;

            case R.id.bt_3:
                //重新初始化姿态
                if (null != client && client.isOpen()) {
                    height = 0.025;
                    client.send(JSONutils.modeEnterData(7));
                }
                break;

            case R.id.ibtn_middle1:
                // sendAttention asks the robot for its initial pose and resets the local height.
                sendAttention();
                break;
        }
    }

    private void SetTimerTaskShowHide() {
        //task show hide button
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) return;

                // The title hides after 501 visible ticks, about 25 s without a touch on the
                // video.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                // Posted on every tick, so m_TaskFlag flips every 50 ms.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                if (timerCnt >= 10) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
                timerSendingCnt++;
                if (runActionSending) {
                    if (timerSendingCnt >= 10) {
                        timerSendingCnt = 0;
                        msg = new Message();
                        msg.what = MSG_SENDING_ACTION;
                        mHandler.sendMessage(msg);
                        Log.d("tellavan2", "未及时收到返回重发，命令：" + currentAction[0] + "-" + currentAction[1]);
                    }
                } else {
                    timerSendingCnt = 0;
                }


                // A turn button held for 4 ticks sets isLongClick and posts MSG_TURN_LEFT or
                // MSG_TURN_RIGHT once. The !isLongClick check then stops any further counting
                // until the next press.
                if (Press) {
                    if (!isLongClick) {
                        PressCnt++;
                        if (PressCnt > 3) {
                            PressCnt = 0;
                            isLongClick = true;
                            if (turnLeft) {
                                msg = new Message();
                                msg.what = MSG_TURN_LEFT;
                                mHandler.sendMessage(msg);
                            } else if (turnRight) {
                                msg = new Message();
                                msg.what = MSG_TURN_RIGHT;
                                mHandler.sendMessage(msg);
                            }

                        }
                    }


                } else {
                    PressCnt = 0;
                }

                // Posts one height step per tick while the vertical controller is off its middle
                // position. For example, height goes from 0.025 to 0.06 in 7 ticks, about 350 ms.
                if (vControlOriention != 1) {
                    msg = new Message();
                    if (vControlOriention == 0) {
                        msg.what = MSG_MOVE_DOWM;
                        mHandler.sendMessage(msg);
                    } else {
                        msg.what = MSG_MOVE_UP;
                        mHandler.sendMessage(msg);
                    }
                }

                //控制高实走模式高度
                if (verticalSeekBar.getProgress() < 50) {
                    msg = new Message();
                    msg.what = MSG_MOVE_DOWM;
                    mHandler.sendMessage(msg);
                } else if (verticalSeekBar.getProgress() > 50) {
                    msg = new Message();
                    msg.what = MSG_MOVE_UP;
                    mHandler.sendMessage(msg);
                }

                //相机平稳控制左转
                if (cameraLeftMove && !isLongClick) {
                    leftLongClickCnt++;
                    if (leftLongClickCnt > 3) {
                        isLongClick = true;
                        leftLongClickCnt = 0;
                    }
                } else {
                    leftLongClickCnt = 0;
                }

                //相机平稳控制右转
                if (cameraRightMove && !isLongClick) {
                    rightLongClickCnt++;
                    if (rightLongClickCnt > 3) {
                        isLongClick = true;
                        rightLongClickCnt = 0;
                    }
                } else {
                    rightLongClickCnt = 0;
                }

                //相机平稳控制向上偏转
                if (cameraUpMove && !isLongClick) {
                    upLongClickCnt++;
                    if (upLongClickCnt > 3) {
                        isLongClick = true;
                        upLongClickCnt = 0;
                    }
                } else {
                    upLongClickCnt = 0;
                }

                //相机平稳控制向下偏转
                if (cameraDownMove && !isLongClick) {
                    downLongClickCnt++;
                    if (downLongClickCnt > 3) {
                        isLongClick = true;
                        downLongClickCnt = 0;
                    }
                } else {
                    downLongClickCnt = 0;
                }

                // While isLongClick is true, a camera step is posted every 50 ms. For example, the
                // pan value climbs from 0 to its 2.094 limit in 21 steps, a little over 1 s.
                if (isLongClick) {
                    msg = new Message();
                    msg.what = MSG_CONTROL_CAMERA;
                    mHandler.sendMessage(msg);
                }

            }
        }, 0, 50);
    }

    private float absSeft(float a, float b) {
        // Returns the absolute difference of the two values.
        if (a > b) return a - b;
        else return b - a;
    }

    private void playVibrator() {
        if (mVibrator != null) {
            // A 30 ms buzz signals that a head limit has been reached and nothing was sent.
            mVibrator.vibrate(30);
        }
    }

    private void resetAllServo() {
        // Both positions go back to 0 with a duration of 1.0, much slower than the 0.05 used for
        // single steps. The tilt call receives horizontalPos, which is already 0 at that point.
        verticalPos = 0.0;
        horizontalPos = 0.0;
        controlHeadLF(1.0, 0.00);
        controlHeadUD(1.0, horizontalPos);
    }

    public void setVideoViewTouch() {

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the portrait video goes to the gesture detector, and returning
                // true consumes the touch so the WebView itself does not scroll or zoom.
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });


        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the video layout brings the title back, and returning false lets
                // the touch continue to other handlers.
                titleLayout.setVisibility(View.VISIBLE);
                return false;
            }
        });

    }


    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY) {
            Log.i("VideoPlay", "onFling: " + motionEvent1.toString() + ", " + motionEvent2.toString());
            // The larger displacement picks the axis. Swiping down lowers verticalPos and swiping
            // up raises it; swiping right lowers horizontalPos and swiping left raises it.
            if (absSeft(motionEvent1.getY(), motionEvent2.getY()) > absSeft(motionEvent2.getX(), motionEvent1.getX())) {
                if (absSeft(motionEvent2.getY(), motionEvent1.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                    if (motionEvent2.getY() > motionEvent1.getY()) {
                        // The equality tests work because the clamps below assign the exact limit
                        // constants. For example, at verticalPos -1 a downward swipe stays at -1
                        // and vibrates instead of sending.
                        if (verticalPos == minPos_vertical) msgNeedSend = false;
                        verticalPos -= servoStep;
                        if (verticalPos < minPos_vertical) verticalPos = minPos_vertical;
                    } else {
                        if (verticalPos == maxPos_vertical) msgNeedSend = false;
                        verticalPos += servoStep;
                        if (verticalPos > maxPos_vertical) verticalPos = maxPos_vertical;
                    }
                    // msgNeedSend is true again right after the vibration, so only this fling is
                    // suppressed.
                    if (msgNeedSend == false) {
                        msgNeedSend = true;
                        playVibrator();
                    } else {
                        controlHeadUD(0.05, verticalPos);
                    }
                }
            } else {
                if (absSeft(motionEvent1.getX(), motionEvent2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    if (motionEvent2.getX() > motionEvent1.getX()) {
                        if (horizontalPos == minPos_horizontal) msgNeedSend = false;
                        horizontalPos -= servoStep;
                        if (horizontalPos < minPos_horizontal) horizontalPos = minPos_horizontal;
                    } else {
                        if (horizontalPos == maxPos_horizontal) msgNeedSend = false;
                        // For example, 2.0 + 0.1 = 2.1 clamps to 2.094 and is sent. The next
                        // leftward fling finds the value at the maximum and only vibrates.
                        horizontalPos += servoStep;
                        if (horizontalPos > maxPos_horizontal) horizontalPos = maxPos_horizontal;
                    }
                    if (msgNeedSend == false) {
                        msgNeedSend = true;
                        playVibrator();
                    } else {
                        controlHeadLF(0.05, horizontalPos);
                    }

                }
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // A down touch on the video shows the title and restarts its 25 s hide countdown.
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float distanceX, float distanceY) {
            Log.i("VideoPlay", "onScroll: " + motionEvent1.toString() + ", " + motionEvent2.toString());
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
            Log.i("VideoPlay", "onShowPress: " + motionEvent.toString());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            Log.i("VideoPlay", "onSingleTapUp: " + motionEvent.toString());
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            Log.i("VideoPlay", "onLongPress: " + motionEvent.toString());
        }
    };

    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            Log.i("LOG_TAG", "onSingleTapConfirmed: " + motionEvent.toString());
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            Log.i("LOG_TAG", "onDoubleTap: " + motionEvent.toString());

            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            Log.i("LOG_TAG", "onDoubleTapEvent: " + motionEvent.toString());
            // GestureDetector calls this for each event within the second tap, so one double tap
            // can send the reset more than once.
            resetAllServo();
            return false;
        }
    };

    private void controlHeadLF(double duration, double value) {
        // Publishes a message with "duration" and "position" to the head pan command topic. The
        // position first passes through NumberConverter.keepDoubleValue with 3, and any JSON
        // exception is swallowed.
        double position = NumberConverter.keepDoubleValue(value, 3);
        try {
            JSONObject json = new JSONObject();
            json.put("op", "publish");
            json.put("topic", "/head_pan_controller/command");
            JSONObject json2 = new JSONObject();
            json2.put("duration", duration);
            json2.put("position", position);
            json.put("msg", json2);
            Log.i("tellavan3", json.toString());
            if (null != client && client.isOpen()) {
                client.send(json.toString());
            }
        } catch (Exception e) {

        }

    }

    private void controlHeadUD(double duration, double value) {
        // Same message shape as controlHeadLF, but published to the head tilt command topic. It is
        // driven by verticalPos.
        double position = NumberConverter.keepDoubleValue(value, 3);
        try {
            JSONObject json = new JSONObject();
            json.put("op", "publish");
            json.put("topic", "/head_tilt_controller/command");
            JSONObject json2 = new JSONObject();
            json2.put("duration", duration);
            json2.put("position", position);
            json.put("msg", json2);
            Log.i("tellavan3", json.toString());
            if (null != client && client.isOpen()) {
                client.send(json.toString());
            }
        } catch (Exception e) {

        }

    }

    /**
     * Moves one servoStep per call, no further than the limit. At the limit it pins the value there
     * and vibrates instead of sending.
     */
    private void servos24Minus() {
        // Works on verticalPos and the tilt topic. The other three servo methods repeat this
        // pattern for the opposite direction and for horizontalPos with the pan topic.
        if (verticalPos > minPos_vertical) {
            verticalPos -= servoStep;
            if (verticalPos < minPos_vertical) verticalPos = minPos_vertical;
            controlHeadUD(0.05, verticalPos);
        } else {
            verticalPos = minPos_vertical;
            playVibrator();
        }
    }

    private void servos24Plus() {
        // For example, 1.45 + 0.1 = 1.55 clamps to 1.5 and is sent. The next call finds the value
        // no longer below the maximum and only vibrates.
        if (verticalPos < maxPos_vertical) {
            verticalPos += servoStep;
            if (verticalPos > maxPos_vertical) verticalPos = maxPos_vertical;
            controlHeadUD(0.05, verticalPos);
        } else {
            verticalPos = maxPos_vertical;
            playVibrator();
        }
    }

    private void servos23Minus() {
        // MsgCallBack calls this method for the right camera button, so the pan value decreases.
        if (horizontalPos > minPos_horizontal) {
            horizontalPos -= servoStep;
            if (horizontalPos < minPos_horizontal) horizontalPos = minPos_horizontal;
            controlHeadLF(0.05, horizontalPos);
        } else {
            horizontalPos = minPos_horizontal;
            playVibrator();
        }
    }

    private void servos23Plus() {
        // MsgCallBack calls this method for the left camera button. It raises the pan value up to
        // 2.094.
        if (horizontalPos < maxPos_horizontal) {
            horizontalPos += servoStep;
            if (horizontalPos > maxPos_horizontal) horizontalPos = maxPos_horizontal;
            controlHeadLF(0.05, horizontalPos);
        } else {
            horizontalPos = maxPos_horizontal;
            playVibrator();
        }
    }

    private void setRobotMoveArgs() {
        // Sends the whole walking state in one message, for example speed 3, height 0.025, x 0.02,
        // y 0 and angle 0. Callers change one field and then call this method.
        try {
            JSONObject json = new JSONObject();
            json.put("op", "publish");
            json.put("topic", "/app/set_walking_param");
            JSONObject json2 = new JSONObject();
            json2.put("speed", speed);
            json2.put("height", height);
            json2.put("x", x);
            json2.put("y", y);
            json2.put("angle", angle);
            json.put("msg", json2);
            Log.i("tellavan3", json.toString());
            if (null != client && client.isOpen()) {
                client.send(json.toString());
            }
        } catch (Exception e) {

        }
    }

    private void setRobotMove(boolean isStart) {
        // Calls the walking command service with args {"command":"start"} or {"command":"stop"}.
        // Callers keep stopCmdFlag in step with what they send.
        try {
            JSONObject json = new JSONObject();
            json.put("op", "call_service");
            json.put("service", "/walking/command");
            JSONObject json2 = new JSONObject();
            if (isStart) {
                json2.put("command", "start");
            } else {
                json2.put("command", "stop");
            }
            json.put("args", json2);
            Log.i("tellavan3", json.toString());
            if (null != client && client.isOpen()) {
                client.send(json.toString());
            }
        } catch (Exception e) {

        }
    }

    private void runAction(String actionName) {
        // Publishes the action name as "data" on the set_action topic, for example "greet" from
        // the action dialog.
        try {
            JSONObject json = new JSONObject();
            json.put("op", "publish");
            json.put("topic", "/app/set_action");
            JSONObject json2 = new JSONObject();
            json2.put("data", actionName);
            json.put("msg", json2);
            Log.i("tellavan3", json.toString());
            if (null != client && client.isOpen()) {
                client.send(json.toString());
            }
        } catch (Exception e) {

        }
    }

    private void sendAttention() {
        // Height is reset locally even when the socket is closed. The init_pose call carries an
        // empty args object.
        height = 0.025;
        try {
            JSONObject json = new JSONObject();
            json.put("op", "call_service");
            json.put("service", "/walking/init_pose");
            JSONObject json2 = new JSONObject();

            json.put("args", json2);
            Log.i("tellavan3", json.toString());
            if (null != client && client.isOpen()) {
                client.send(json.toString());
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onVerticalChange(int oriention) {
        // Stores the orientation for the timer's repeating steps and posts one step immediately.
        // For 1, the posted MSG_MOVE_MID matches no case in MsgCallBack, so the only effect is
        // that the timer stops repeating.
        vControlOriention = oriention;
        Message msg = new Message();
        switch (oriention) {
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
}
