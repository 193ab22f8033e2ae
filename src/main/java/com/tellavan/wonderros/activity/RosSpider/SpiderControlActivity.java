/*
 * Drives a walking robot from an Android screen. It shows the robot's camera stream in an inline
 * WebView and a full-screen WebView, and turns joystick, button, seek bar and swipe input into
 * JSON publish frames. Those frames go over a WebSocket to port 9090 of the device address passed
 * in the intent. onResume opens the socket and loads the stream; onPause closes the socket and
 * sets stopFlag so the 50 ms timer idles. Held buttons set flags that the timer thread reads on
 * each tick to resend commands, while one-shot actions are posted through mHandler to the main
 * thread.
 */
package com.tellavan.wonderros.activity.RosSpider;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.activity.MainActivity;
import com.tellavan.wonderros.activity.SearchDeviceActivity;
import com.tellavan.wonderros.component.HandShakeX;
import com.tellavan.wonderros.component.RemoteControlView;
import com.tellavan.wonderros.component.ServoAttitudePi;
import com.tellavan.wonderros.component.VerticalController;
import com.tellavan.wonderros.connect.JWebSocketClient;
import com.tellavan.wonderros.dialog.ContactDialog;
import com.tellavan.wonderros.utils.DisplayUtils;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Implements the joystick, attitude, vertical slider and remote menu listener interfaces, so each
 * of those views reports straight into this activity and shares its fields and socket.
 */
public class SpiderControlActivity extends Activity implements View.OnClickListener, HandShakeX.DirectionListener,
        ServoAttitudePi.ServoChangeListener, VerticalController.VerticalChangeListener, RemoteControlView.MenuListener {
    /**
     * Device address from the "deviceip" intent extra. It is used for both the HTTP stream on port
     * 8080 and the WebSocket on port 9090.
     */
    private String _deviceIp = "";
    private WebView mVideoView;
    private WebView mFullScreenVideoView;
    private FileOutputStream photofile;
    private Bitmap bmp; // 存储图像的对象
    private RelativeLayout titleLayout;
    private RelativeLayout fullScreenLayout;
    private LinearLayout videoLayout;
    private LinearLayout adjustLayout;
    private Button cameraLeft,cameraRight;
    private TextView tv_size;
    private String url;
    /**
     * Replaced on every onResume and set to null in disconnectAllSocket. Every sender checks for
     * null and isOpen before writing, so commands made while disconnected are dropped.
     */
    JWebSocketClient client;
    /**
     * Fling thresholds in pixels and pixels per second. A swipe on the video must beat both on its
     * dominant axis before a camera step is sent.
     */
    private static final int FLING_MIN_DISTANCE = 20;
    private static final int FLING_MIN_VELOCITY = 200;
    /**
     * Message codes posted to mHandler. MsgCallBack acts on MSG_HIDE_VIDEO_TITLE, MSG_MOVE_UP,
     * MSG_MOVE_DOWM, MSG_MOVE_ARM, MSG_RESET_ARM and MSG_CONTROL_CAMERA, and falls to its default
     * case for the rest.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;
    public static final int MSG_HIDE_HANDSHAKE = 0x02;
    public static final int MSG_SEND_TASK = 0x03;
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_HALF_SECOND = 0x05;
    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x07;
    public static final int MSG_PLAYTYPE_FAIL = 0x08;
    public static final int MSG_ABSORB_LEFT = 0x09;
    public static final int MSG_ABSORB_MID = 0x0A;
    public static final int MSG_ABSORB_RIGHT = 0x0B;
    public static final int MSG_MOVE_UP = 0x0C;
    public static final int MSG_MOVE_MID = 0x0D;
    public static final int MSG_MOVE_DOWM = 0x0E;
    public static final int MSG_MOVE_ARM = 0x0F;
    public static final int MSG_RESET_ARM = 0x10;
    public static final int MSG_WRIST_LEFT = 0x11;
    public static final int MSG_WRIST_MID = 0x12;
    public static final int MSG_WRIST_RIGHT = 0x13;
    public static final int MSG_CLOSE_ARM = 0x14;
    public static final int MSG_MID_ARM = 0x15;
    public static final int MSG_RELEASE_ARM = 0x16;
    public static final int MSG_CONTROL_CAMERA = 0x17;

    private GestureDetector mGestureDetector = null;
    private LinearLayout rippleLayout, triangleLayout;
    private ImageView rippleIco, tripodIco;
    private TextView rippleTv, tripodTv;

    private Vibrator mVibrator;
    private HandShakeX handShakeView;
    private Handler mHandler;
    private RemoteControlView remoteControlView;
    private ImageView controlImag;
    private VerticalController verticalController;
    private SharedPreferences sp;
    private TextView  stepTv;
    private Button leftBtn, rightBtn;
    /**
     * Timer ticks since the last MSG_HALF_SECOND post; it wraps at 6, which is about 300 ms at the
     * 50 ms period.
     */
    private int timerCnt = 0;
    /**
     * Ticks the title bar has stayed visible. Touches reset it to 0, and above 500 ticks (about 25
     * s) the title is hidden.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();

    /**
     * Set after a stop frame is sent, so repeated stop directions from the joystick send only one
     * stop until a new walk direction clears it.
     */
    private boolean sendStopFlag = false;
    /**
     * Starts at -1. The first joystick callback claims it for the joystick view, and after that
     * only calls matching that id pass onDirection.
     */
    private int touchViewId = -1;

    /**
     * 2 and 1 are the two gait values sent in the "gait" field of every walk frame; the two gait
     * buttons toggle between them.
     */
    private int gaitFlag = 2; //默认三角步态
    /**
     * Stride sent with joystick walks, also used to derive turn rotation. The seek bar keeps it at
     * progress + 10.
     */
    private int walkStep = 30;
    /**
     * Last joystick angle that produced a walk frame. -20 means no walk is active; stop resets it
     * to -20 and the speed seek bar checks for it.
     */
    private int prevDirection = -20;
    /**
     * True between onPause and onResume. While it is set, the timer task returns at once, so no
     * ticks post messages or send frames.
     */
    private boolean stopFlag = false;
    /**
     * Last vertical slider position: 0 low, 1 mid, 2 high. While it is not 1, each timer tick
     * repeats the body raise or lower.
     */
    private int vControlOriention = 1;
    private TextView speedTv, stepMarginTv;
    private SeekBar speedSeekBar, stepHeightSeekbar, stepMarginSeekbar;

    private int mode = 0;
    private int speed = 80;
    private int stepHeight = 20;
    /**
     * Remote menu type last selected. handleAttitudeCmd maps 1 to 4 to a tilt direction; other
     * values send nothing.
     */
    private int moveIndex = 0;
    /**
     * Held state of the two z buttons. The timer resends a 0.04 yaw step on every tick while a
     * flag is true.
     */
    private boolean zMinusFlag = false;
    private boolean zPlusFlag = false;

    /**
     * Guards the one-time layout sizing in onWindowFocusChanged. Measured sizes are only known
     * after the first layout pass.
     */
    private boolean firstCreate = true;

    /**
     * Held state of the turn buttons. The speed seek bar reads these to resend a turn with the new
     * speed when no joystick walk is active.
     */
    private boolean turningLeft = false;
    private boolean turningRight = false;
    private Button zMinus, zPlus;
    /**
     * True while a camera button is held. The timer counts ticks on it to detect a long press, and
     * release sends one head step.
     */
    private boolean cameraLeftMove = false;
    private boolean cameraRightMove = false;

    /**
     * Ticks a camera button has been held. More than 3 ticks (4 ticks, about 200 ms) sets
     * isLongClick, which makes the timer post MSG_CONTROL_CAMERA every tick.
     */
    private int leftLongClickCnt = 0;
    private int rightLongClickCnt = 0;
    /**
     * Shared between the UI touch handlers, which clear it, and the timer thread, which sets it
     * after a long hold.
     */
    boolean isLongClick;
    private int timeCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rosspider_control);
        // Built with no looper argument, so the handler is bound to the main thread running
        // onCreate. Messages posted from the timer thread therefore run on the UI thread.
        mHandler = new Handler(new MsgCallBack());

        _deviceIp = getIntent().getStringExtra("deviceip");
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);

        fullScreenLayout = findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = findViewById(R.id.fullscreen_video);

        // Scales a 640x480 stream so it covers the whole screen, taking the larger of the height
        // and width ratios. Example: a 1080x2340 screen gives max(225, 365.6), so the scale is 365
        // percent.
        int percent = (int) Math.max(MainActivity.screenHigh * 100.0 / 480.0, MainActivity.screenWidth * 100.0 / 640.0);
        mFullScreenVideoView.setInitialScale(percent);  //按比例缩放
        WebSettings webSettings = mFullScreenVideoView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Consuming ACTION_MOVE stops the full-screen WebView from panning the zoomed stream,
        // while down and up events still reach it.
        mFullScreenVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });

        mGestureDetector = new GestureDetector(SpiderControlActivity.this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);

        mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);

        videoLayout = findViewById(R.id.video_layout);
        adjustLayout = findViewById(R.id.adjust_layout);

        handShakeView = findViewById(R.id.hand_shakex);
        handShakeView.setDirectionListener(this);

        tripodIco = findViewById(R.id.tripod_ico);
        tripodTv = findViewById(R.id.tripod_text);
        rippleIco = findViewById(R.id.ripple_ico);
        rippleTv = findViewById(R.id.ripple_text);
        rippleLayout = findViewById(R.id.ripple_layout);

        // Switches to gait 1 and swaps the highlight between the two gait buttons. A tap on the
        // already selected button changes nothing because of the gaitFlag check.
        rippleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gaitFlag == 2) {
                    gaitFlag = 1;
                    rippleTv.setTextColor(Color.WHITE);
                    rippleIco.setImageResource(R.drawable.wave_w);
                    rippleLayout.setBackground(getDrawable(R.drawable.rec_deep_button_pressed));
                    tripodTv.setTextColor(Color.BLACK);
                    tripodIco.setImageResource(R.drawable.triangle_b);
                    triangleLayout.setBackground(getDrawable(R.drawable.rec_button_unpress));
                }
            }
        });

        triangleLayout = findViewById(R.id.triangle_layout);
        // Mirror of the other gait button: it switches back to gait 2 only when gait 1 is active.
        triangleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gaitFlag == 1) {
                    gaitFlag = 2;
                    rippleTv.setTextColor(Color.BLACK);
                    rippleIco.setImageResource(R.drawable.wave_b);
                    rippleLayout.setBackground(getDrawable(R.drawable.rec_button_unpress));
                    tripodTv.setTextColor(Color.WHITE);
                    tripodIco.setImageResource(R.drawable.triangle_w);
                    triangleLayout.setBackground(getDrawable(R.drawable.rec_deep_button_pressed));
                }
            }
        });

        sp = this.getSharedPreferences("jethexa", Context.MODE_PRIVATE);

        leftBtn = findViewById(R.id.ibtn_left1);
        rightBtn = findViewById(R.id.ibtn_right1);
        // Press starts an in-place turn, and release or cancel sends a stop. Returning false lets
        // the button still see the touch for its pressed state.
        leftBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    turningLeft = true;
                    // Turn in place. Stride is 0 and the rotation is taken from the step length:
                    // walkStep 30 gives 30 * 0.314 / 50 = 0.1884. The left button is positive and
                    // the right button is negative.
                    double rotation = walkStep * 0.314 / 50;
                    sendControlCmd(stepHeight, 0, 0.0, rotation, true, speed);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    turningLeft = false;
                    Log.i("tellavan5", "left");
                    sendStopCmd();
                }
                return false;
            }
        });

        rightBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    turningRight = true;
                    // Same magnitude as the left turn with the sign flipped; walkStep 30 gives
                    // -0.1884.
                    double rotation = walkStep * -0.314 / 50;
                    sendControlCmd(stepHeight, 0, 0.0, rotation, true, speed);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    turningRight = false;
                    Log.i("tellavan5", "right");
                    sendStopCmd();
                }
                return false;
            }
        });

        // Stored step length is restored before the seek bar is set, so the bar opens at the saved
        // value. The bar holds value - 10, the inverse of the listener's + 10.
        walkStep = sp.getInt("rospider_walk_step", 30);
        stepMarginTv = findViewById(R.id.tv_step_margin);
        stepMarginSeekbar = findViewById(R.id.step_margin_seekbar);
        stepMarginTv.setText(String.valueOf(walkStep));
        stepMarginSeekbar.setProgress(walkStep - 10);
        stepMarginSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                stepMarginTv.setText(String.valueOf(seekBar.getProgress() + 10));
                walkStep = seekBar.getProgress() + 10;
                // commit writes synchronously on each progress change, so the last position
                // survives even if the activity is killed right after.
                sp.edit().putInt("rospider_walk_step", walkStep).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        speed = sp.getInt("rospider_speed", 80);
        speedTv = findViewById(R.id.speed_tv);
        speedSeekBar = findViewById(R.id.speed_seekbar);
        speedTv.setText(String.valueOf(speed));
        speedSeekBar.setProgress(speed - 10);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Speed is kept at progress + 10 and saved on each change. New walk frames pick it
                // up on their next send.
                speed = progress + 10;
                speedTv.setText(String.valueOf(speed));
                sp.edit().putInt("rospider_speed", speed).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Resends the current motion once the bar is released, so the new speed takes
                // effect without moving the joystick. A joystick walk has priority over a held
                // turn.
                if (prevDirection != -20) {
                    sendControlCmd(stepHeight, walkStep, getControlOriention(prevDirection), 0.0, true, speed);
                } else if (turningLeft) {
                    double rotation = walkStep * 0.314 / 50;
                    sendControlCmd(stepHeight, 0, 0.0, rotation, true, speed);
                } else if (turningRight) {
                    double rotation = walkStep * -0.314 / 50;
                    sendControlCmd(stepHeight, 0, 0.0, rotation, true, speed);
                }

            }
        });

        // Step height uses the same progress + 10 mapping and persistence as the other bars. It is
        // read on the next walk or turn frame.
        stepHeight = sp.getInt("rospider_step_height", 20);
        stepTv = findViewById(R.id.step_height_tv);
        stepHeightSeekbar = findViewById(R.id.step_height_seekbar);
        stepTv.setText(String.valueOf(stepHeight));
        stepHeightSeekbar.setProgress(stepHeight - 10);
        stepHeightSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                stepHeight = progress + 10;
                stepTv.setText(String.valueOf(stepHeight));
                sp.edit().putInt("rospider_step_height", stepHeight).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        zPlus = findViewById(R.id.z_plus);
        zMinus = findViewById(R.id.z_minus);
        // Press sends one yaw step at once and sets the flag. The timer then repeats the step
        // every 50 ms until up or cancel clears it.
        zMinus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    zMinusFlag = true;
                    // 计算角度
                    sendAttitudeCmd2(0, 0, 0.04);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    zMinusFlag = false;
                }
                return false;
            }
        });

        // Same as the z minus button with the yaw sign reversed.
        zPlus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    zPlusFlag = true;
                    // 计算角度
                    sendAttitudeCmd2(0, 0, -0.04);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    zPlusFlag = false;
                }
                return false;
            }
        });

        cameraLeft = findViewById(R.id.camera_left_btn);
        // A short tap sends a single left head step on release. A hold longer than about 200 ms
        // sets isLongClick, and the timer then repeats steps through MSG_CONTROL_CAMERA.
        cameraLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraLeftMove = true;
                        break;
                    // ACTION_UP falls through into the ACTION_CANCEL case. cameraLeftMove is
                    // already false by then, so only one step is sent per release.
                    case MotionEvent.ACTION_UP:
                        isLongClick = false;
                        if (cameraLeftMove)
                            sendHeadCmd("left");
                        cameraLeftMove = false;

                    case MotionEvent.ACTION_CANCEL:
                        isLongClick = false;
                        if (cameraLeftMove)
                            sendHeadCmd("left");
                        cameraLeftMove = false;
                    default:
                        break;
                }
                return false;
            }
        });
        cameraRight = findViewById(R.id.camera_right_btn);
        // Right-hand twin of the left camera button: it uses the same tap, long-press and
        // fall-through handling, sending "right" steps.
        cameraRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraRightMove = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        isLongClick = false;
                        if (cameraRightMove)
                            sendHeadCmd("right");
                        cameraRightMove = false;
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick = false;
                        if (cameraRightMove)
                            sendHeadCmd("right");
                        cameraRightMove = false;
                    default:
                        break;
                }
                return false;
            }
        });

        verticalController = findViewById(R.id.vertical_controller);
        verticalController.setVerticalChangeListener(this);

        remoteControlView = findViewById(R.id.rcv_remote);
        remoteControlView.setListener(this);
        controlImag = findViewById(R.id.iv_remote);
        // Starts the 50 ms timer as the last step of setup. The timer reads views and flags that
        // must already be assigned above.
        setVideoViewTouch();
        SetTimerTaskShowHide();

    }

    @Override
    protected void onResume() {
        // The stream URL and socket are rebuilt on every resume, because onPause discards the
        // socket.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/camera/rgb/image_raw";
        mVideoView.loadUrl(url);
        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        // The local copy keeps this thread on the client it was started with, even if onPause
        // nulls the field meanwhile.
        final JWebSocketClient c = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // connectBlocking waits for the handshake, so it runs off the main thread. The
                    // first frame is sent only after the connection attempt ends; if it failed,
                    // the isOpen check drops it.
                    c.connectBlocking();
                    sendEnterResetCmd();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The socket is closed before stopFlag is set. Timer sends racing with the close still hit
        // the null or isOpen guard.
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

        // Loading blank content before destroy stops the stream from loading further. The
        // references are nulled, so no later code may touch these views.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;
        // Cancelling the timer and clearing all handler messages keeps queued ticks from running
        // against the destroyed WebViews.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public void onMenuClicked(int type, boolean isSelected) {
        // Selection records the menu type and posts MSG_MOVE_ARM. The handler reads moveIndex
        // later on the main thread, so it sees the value set here.
        Message message = new Message();
        if (isSelected) {
            Log.w("tellavan", "type: =" + type + "     isSelected  : = " + isSelected);
            moveIndex = type;
            message.what = MSG_MOVE_ARM;
            mHandler.sendMessage(message);
            switch (type) {
                case 1:
                    controlImag.setImageDrawable(SpiderControlActivity.this.getResources().getDrawable(R.drawable.remote_4));
                    break;
                case 2:
                    controlImag.setImageDrawable(SpiderControlActivity.this.getResources().getDrawable(R.drawable.remote_1));
                    break;
                case 3:
                    controlImag.setImageDrawable(SpiderControlActivity.this.getResources().getDrawable(R.drawable.remote_3));
                    break;
                case 4:
                    controlImag.setImageDrawable(SpiderControlActivity.this.getResources().getDrawable(R.drawable.remote_2));
                    break;
                case 5:
                    controlImag.setImageDrawable(SpiderControlActivity.this.getResources().getDrawable(R.drawable.remote_0)); //复位
                    break;
            }
        } else {
            // Deselecting type 5 posts a reset frame. Deselecting any type restores the neutral
            // remote image.
            if (type == 5) {
                Message resetMessage = new Message();
                resetMessage.what = MSG_RESET_ARM;
                mHandler.sendMessage(resetMessage);
            }
            controlImag.setImageDrawable(SpiderControlActivity.this.getResources().getDrawable(R.drawable.remote_0)); //复位

        }
    }

    /**
     * Runs on the main thread and turns posted codes into frames or view changes. It returns true
     * for every code, so messages with no case are treated as handled.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            boolean ret = true;
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_MOVE_UP:
                    Log.d("tellavan", "MSG_MOVE_UP");
                    // Raises the body by 2 on z with no rotation. The timer posts this every 50 ms
                    // while the vertical slider is at high.
                    sendAttitudeCmd(0, 0, 2, 0, 0, 0);
                    break;
                case MSG_MOVE_DOWM:
                    Log.d("tellavan", "MSG_MOVE_DOWM");
                    sendAttitudeCmd(0, 0, -2, 0, 0, 0);
                    break;
                case MSG_MOVE_ARM:
                    handleAttitudeCmd();
                    break;
                case MSG_RESET_ARM:
                    sendResetCmd();
                    break;
                case MSG_CONTROL_CAMERA:
                    // Repeats a head step only while a long press is active. When isLongClick is
                    // cleared by release, messages already queued send nothing.
                    if (isLongClick){
                        if (cameraLeftMove)
                            sendHeadCmd("left");
                        else if (cameraRightMove)
                            sendHeadCmd("right");
                    }
                    break;
                default:
                    break;
            }

            return ret;
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs the sizing once, after the first layout, when adjustLayout has real measurements.
        // The smaller ratio keeps a 480-high, 1280-wide frame inside the space above the controls.
        if (firstCreate) {
            super.onWindowFocusChanged(hasFocus);
            // Example: screen 1080 high, controls 200 high gives (1080 - 200 - 20) * 100 / 480 =
            // 179.1. Against a width ratio of 2340 * 100 / 1280 = 182.8, the smaller value gives
            // 179 percent.
            int percent =
                    (int) Math.min((MainActivity.screenHigh - adjustLayout.getMeasuredHeight() - 20) * 100.0 / 480.0
                            , MainActivity.screenWidth * 100.0 / 1280.0); // 取小值,确保高度和宽度都在webview内
            mVideoView.setInitialScale(percent);
            int width = adjustLayout.getMeasuredWidth();
            // Centers the video horizontally. The height left for video times 1.33 gives its
            // width, and the view shifts by half the spare width. With 880 px left and a 2340 px
            // wide control row, the width is 1170 and the offset is 585.
            int height = (int) ((MainActivity.screenHigh - adjustLayout.getMeasuredHeight()) * 1.33);
            int offset = (width - height) / 2;
            mVideoView.setX(offset);
            firstCreate = false;
        }
    }


    // 发送云台相对转动指令
    public void sendHeadCmd(String orientation) {
        double x = 0;
        double y = 0;
        double z = 0;
        if (orientation.equals("up")) {
            y = 0.05;
        } else if (orientation.equals("down")) {
            y = -0.05;
        } else if (orientation.equals("left")) {
            z = 0.05;
        } else if (orientation.equals("right")) {
            z = -0.05;
        }

        try {
            //设置json格式字符串内容
            JSONObject obj = new JSONObject();
            obj.put("op", "publish");
            obj.put("topic", "/rospider_controller/set_head_relatively");

            JSONObject msg = new JSONObject();
            JSONObject rotation = new JSONObject();
            rotation.put("x", x);
            rotation.put("y", y);
            rotation.put("z", z);
            msg.put("rotation", rotation);
            msg.put("duration", 0.0);
            obj.put("msg", msg);
            Log.i("tellavan3", obj.toString());

            if (client != null && client.isOpen()) {
                client.send(obj.toString());
            }
        } catch (Exception ex) {
        }


    }

    // 云台回到初始位置
    public void sendRestHeadCmd() {
        try {
            //设置json格式字符串内容
            JSONObject obj = new JSONObject();
            obj.put("op", "publish");
            obj.put("topic", "/rospider_controller/set_head_absolute");

            JSONObject msg = new JSONObject();
            JSONObject rotation = new JSONObject();
            rotation.put("x", 0.0);
            rotation.put("y", 0.0);
            rotation.put("z", 0.0);
            msg.put("rotation", rotation);
            msg.put("duration", 1);
            obj.put("msg", msg);
            Log.i("tellavan3", obj.toString());

            if (client != null && client.isOpen()) {
                client.send(obj.toString());
            }
        } catch (Exception ex) {
        }


    }


    /**
     * Drives the inline video gestures. A touch-down or tap shows the title and restarts its hide
     * count, and a fling steps the head camera.
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("tellavan3", "onShowPress: " + e.toString());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("tellavan3", "onSingleTapUp: " + e.toString());
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("tellavan3", "onScroll: " + e1.toString() + ", " + e2.toString());
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("tellavan3", "onLongPress: " + e.toString());

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The dominant axis is chosen first, and only that axis is tested against the
            // thresholds. Example: dx 100, dy 30 is horizontal, so with vx 500 and e2 to the right
            // it sends "right".
            if (Math.abs(e1.getY() - e2.getY()) > Math.abs(e2.getX() - e1.getX())) {
                if (Math.abs(e2.getY() - e1.getY()) > FLING_MIN_DISTANCE
                        && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                    // Screen y grows downward, so a downward swipe sends "down".
                    if (e2.getY() > e1.getY()) {
                        Log.i("tellavan3", "down");
                        sendHeadCmd("down");
                    } else {
                        Log.i("tellavan3", "up");
                        sendHeadCmd("up");
                    }
                }
            } else {
                if (Math.abs(e1.getX() - e2.getX()) > FLING_MIN_DISTANCE
                        && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    if (e2.getX() > e1.getX()) {
                        Log.i("tellavan3", "right");
                        sendHeadCmd("right");
                    } else {
                        Log.i("tellavan3", "left");
                        sendHeadCmd("left");
                    }
                }
            }
            return false;
        }
    };

    /**
     * Only the double tap acts, resetting the head; the other callbacks just log and return false.
     */
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("LOG_TAG", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTap: " + e.toString());
            sendRestHeadCmd();
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTapEvent: " + e.toString());
            return false;
        }
    };

    /**
     * Touches on the surrounding layout only show the title. Touches on the inline video go to the
     * gesture detector and are consumed, so the WebView itself never scrolls or zooms.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Close errors are printed, not rethrown. finally always clears the field, so senders see null
     * after a pause.
     */
    private void disconnectAllSocket() {
        try {
            if (client != null) {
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
        finish();
    }

    @Override
    public void onVerticalChange(int oriention) {
        vControlOriention = oriention;
        Message message = new Message();
        switch (oriention) {
            case 0:
                message.what = MSG_MOVE_DOWM;//low
                Log.d("tellavan", "low");
                break;
            case 1:
                message.what = MSG_MOVE_MID;//mid
                Log.d("tellavan", "mid");
                break;
            case 2:
                message.what = MSG_MOVE_UP;//high
                Log.d("tellavan", "high");
                break;
        }

        mHandler.sendMessage(message);
    }

    @Override
    public void onAttitudeChange(int atti) {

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
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap reports success as a boolean. The success toast appends
                // the path held by SearchDeviceActivity.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            // Switching to full screen loads the same stream URL in the second WebView and pauses
            // the inline one, so only one view is active at a time.
            case R.id.fullscreen:
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                mFullScreenVideoView.loadUrl(url);
                mVideoView.onPause();
                mFullScreenVideoView.onResume();
                break;
            // Reverses the full-screen switch and reloads the inline stream, which was paused
            // while hidden.
            case R.id.fullscreen_back_button:
                mFullScreenVideoView.onPause();
                mVideoView.onResume();
                mVideoView.loadUrl(url);
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.ibtn_middle1:
                sendAttentionCmd();
                break;
            default:
                break;
        }
    }

    private void playVibrator() {
        if (mVibrator != null)
            mVibrator.vibrate(30);
    }

    /**
     * synchronized serializes joystick callbacks around touchViewId and the send state. The first
     * call claims touchViewId for the joystick, and calls carrying any other claimed id are
     * ignored.
     */
    @Override
    public synchronized void onDirection(int direction) {
        if (touchViewId <= 0) {
            touchViewId = R.id.hand_shakex;
        } else if (touchViewId != R.id.hand_shakex) {
            return;
        }
        sendOrientionCmd(direction);
    }

    private void sendOrientionCmd(int direction) {
        // -2 and -1 are treated as released or centered. A stop is sent once, and prevDirection
        // goes back to -20 so the next real angle always sends.
        if (direction == -2 || direction == -1) {
            if (!sendStopFlag) {
                // 停止
                Log.e("tellavan5", "停止");
                sendStopCmd();
                sendStopFlag = true;
                prevDirection = -20;
            }
        } else {
            // A new walk frame is sent only when the angle moves more than 10 from the last one
            // sent. Example: after 90, 98 is ignored and 101 sends. The test is plain subtraction,
            // so 355 then 2 counts as a change of 353.
            if (Math.abs(prevDirection - direction) > 10) {
                Log.e("tellavan2", String.valueOf(direction));
                sendControlCmd(stepHeight, walkStep, getControlOriention(direction), 0.0, true, speed);
                prevDirection = direction;
                sendStopFlag = false;
                playVibrator();
            }
        }
    }

    /**
     * One tilt step per menu press: types 1 and 3 tilt roll by +0.02 and -0.02, and types 2 and 4
     * tilt pitch by -0.02 and +0.02.
     */
    private void handleAttitudeCmd() {
        switch (moveIndex) {
            case 1:
                sendAttitudeCmd2(0.02, 0, 0);
                break;
            case 2:
                sendAttitudeCmd2(0, -0.02, 0);
                break;
            case 3:
                sendAttitudeCmd2(-0.02, 0, 0);
                break;
            case 4:
                sendAttitudeCmd2(0, 0.02, 0);
                break;
        }
    }

    /**
     * Turns a joystick angle in degrees into radians measured from 90, with 57.3 as degrees per
     * radian. Angles below 90 get 360 added to keep the result non-negative. Example: 180 gives
     * 1.57, and 0 becomes 270, giving 4.71.
     */
    private double getControlOriention(int direction) {
        double ret = 0.0;
        if (direction < 90)
            direction += 360;
        ret = (direction - 90) / 57.3;// 角度转成弧度
        ret = keep2DoubleValue(ret);
        return ret;
    }

    /**
     * Rounds half up to two decimals. BigDecimal takes the exact binary value of the double, and
     * NaN or infinite input throws NumberFormatException.
     */
    private double keep2DoubleValue(double value) {
        BigDecimal bigDecimal = new BigDecimal(value);
        BigDecimal rounded = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
        return rounded.doubleValue();
    }

    //直接发送小车与运动有关的指令
    public void sendStopCmd() {
        try {
            //设置json格式字符串内容
            JSONObject obj = new JSONObject();
            obj.put("op", "publish");
            obj.put("topic", "/rospider_controller/traveling");

            JSONObject msg = new JSONObject();
            msg.put("gait", 0);
            msg.put("interrupt", true);

            obj.put("msg", msg);
            Log.i("tellavan3", obj.toString());

            if (client != null && client.isOpen()) {
                client.send(obj.toString());
            }
        } catch (Exception ex) {
        }


    }

    //发送站立命令
    public void sendAttentionCmd() {
        try {
            //设置json格式字符串内容
            JSONObject obj = new JSONObject();
            obj.put("op", "publish");
            obj.put("topic", "/rospider_controller/traveling");

            JSONObject msg = new JSONObject();
            msg.put("gait", -2);
            msg.put("interrupt", true);
            msg.put("time", 1);
            obj.put("msg", msg);
            Log.i("tellavan3", obj.toString());

            if (client != null && client.isOpen()) {
                client.send(obj.toString());
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds one walk or turn frame from the current gait and the given stride, height, direction
     * and rotation, with steps 0 and relative height.
     */
    public void sendControlCmd(int height, int stride, double direction, double rotation, boolean interrupt, double localSpeed) {
        // Maps speed linearly onto 2.0 s down to 0.3 s: (100 - speed) * 1700 / 90 + 300 ms, then
        // to seconds. Example: speed 80 gives (20 * 1700 / 90 + 300) / 1000 = 0.678, rounded to
        // 0.68; speed 10 gives 2.0 and speed 100 gives 0.3.
        double time = keep2DoubleValue(((100 - localSpeed) * (2000 - 300) / 90 + 300) / 1000);
        try {
            //设置json格式字符串内容
            JSONObject obj = new JSONObject();
            obj.put("op", "publish");
            obj.put("topic", "/rospider_controller/traveling");

            JSONObject msg = new JSONObject();
            msg.put("gait", gaitFlag);
            msg.put("stride", stride);
            msg.put("height", height);
            msg.put("direction", direction);
            msg.put("rotation", rotation);
            //结果保留两位小数
            msg.put("time", time);
            msg.put("steps", 0);
            msg.put("interrupt", interrupt);
            msg.put("relative_height", true);
            obj.put("msg", msg);
            Log.i("tellavan3", obj.toString());

            if (client != null && client.isOpen()) {
                client.send(obj.toString());
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Publishes a pose with a translation and Euler rotation on the pose_transform_euler topic
     * with no duration. The vertical slider uses it with z of ±2.
     */
    public void sendAttitudeCmd(double x, double y, double z, double roll, double pitch, double yaw) {
        try {
            //设置json格式字符串内容
            JSONObject obj = new JSONObject();
            obj.put("op", "publish");
            obj.put("topic", "/rospider_controller/pose_transform_euler");

            JSONObject msg = new JSONObject();
            JSONObject translation = new JSONObject();
            translation.put("x", x);
            translation.put("y", y);
            translation.put("z", z);
            msg.put("translation", translation);

            JSONObject rotation = new JSONObject();
            rotation.put("x", roll);
            rotation.put("y", pitch);
            rotation.put("z", yaw);
            msg.put("rotation", rotation);
            obj.put("msg", msg);
            Log.i("tellavan3", obj.toString());

            if (client != null && client.isOpen()) {
                client.send(obj.toString());
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Rotation-only pose step with a 0.1 duration on the same topic. The menu tilts and z buttons
     * call it, including from the timer thread.
     */
    public void sendAttitudeCmd2(double roll, double pitch, double yaw) {
        try {
            //设置json格式字符串内容
            JSONObject obj = new JSONObject();
            obj.put("op", "publish");
            obj.put("topic", "/rospider_controller/pose_transform_euler");

            JSONObject msg = new JSONObject();
            JSONObject rotation = new JSONObject();
            rotation.put("x", roll);
            rotation.put("y", pitch);
            rotation.put("z", yaw);
            msg.put("rotation", rotation);
            msg.put("duration", 0.1);
            obj.put("msg", msg);
            Log.i("tellavan3", obj.toString());

            if (client != null && client.isOpen()) {
                client.send(obj.toString());
            }
        } catch (Exception ex) {
        }
    }

    //发送复位命令
    public void sendResetCmd() {
        try {
            //设置json格式字符串内容
            JSONObject obj = new JSONObject();
            obj.put("op", "publish");
            obj.put("topic", "/rospider_controller/traveling");

            JSONObject msg = new JSONObject();
            msg.put("gait", -2);
            msg.put("interrupt", false);
            obj.put("msg", msg);
            Log.i("tellavan3", obj.toString());

            if (client != null && client.isOpen()) {
                client.send(obj.toString());
            }
        } catch (Exception ex) {
        }
    }

    //发送进入复位命令
    public void sendEnterResetCmd() {
        try {
            //设置json格式字符串内容
            JSONObject obj = new JSONObject();
            obj.put("op", "publish");
            obj.put("topic", "/rospider_controller/traveling");

            JSONObject msg = new JSONObject();
            msg.put("gait", -5);
            msg.put("interrupt", false);
            obj.put("msg", msg);
            Log.i("tellavan3", obj.toString());

            if (client != null && client.isOpen()) {
                client.send(obj.toString());
            }
        } catch (Exception ex) {
        }
    }

    //定时器
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }

                // Reads the title visibility from the timer thread but hides it only through
                // MSG_HIDE_VIDEO_TITLE on the main thread.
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

                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);
                timerCnt++;
                if (timerCnt >= 6) {
                    Message halfSecond = new Message();
                    halfSecond.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(halfSecond);
                    timerCnt = 0;
                }

                // Repeats the body raise or lower every tick while the vertical slider is off
                // center, giving a steady 2-unit step each 50 ms.
                if (vControlOriention != 1) {
                    Message msg = new Message();
                    if (vControlOriention == 0) {

                        msg.what = MSG_MOVE_DOWM; //control
                        mHandler.sendMessage(msg);
                    } else {
                        msg.what = MSG_MOVE_UP; //control;
                        mHandler.sendMessage(msg);
                    }
                }
                if (zMinusFlag == true) { //滑动
                    sendAttitudeCmd2(0, 0, 0.04);
                }
                if (zPlusFlag == true) { //滑动
                    sendAttitudeCmd2(0, 0, -0.04);
                }


                // Counts consecutive ticks a camera button is held without a long press. The
                // fourth tick over the limit sets isLongClick, and releasing the button resets the
                // count.
                if (cameraLeftMove && isLongClick==false) {
                    leftLongClickCnt++;
                    if (leftLongClickCnt > 3) {
                        isLongClick = true;
                        leftLongClickCnt = 0;
                    }
                } else {
                    leftLongClickCnt = 0;
                }
                if (cameraRightMove && isLongClick == false) {
                    rightLongClickCnt++;
                    if (rightLongClickCnt > 3) {
                        isLongClick = true;
                        rightLongClickCnt = 0;
                    }
                } else {
                    rightLongClickCnt = 0;
                }

                // Once a long press is active, every tick posts MSG_CONTROL_CAMERA, so the head
                // steps 0.05 each 50 ms until release.
                if (isLongClick){
                    timeCount++;
                    if (timeCount > 0) {
                        timeCount = 0;
                        Message msg = new Message();
                        msg.what = MSG_CONTROL_CAMERA;
                        mHandler.sendMessage(msg);
                    }

                }
            }
        }, 0, 50); // 发送任务间隔时间
    }

    /**
     * Buckets an angle in degrees: [45, 135) gives 1, [135, 225) gives 3, and [225, 315) gives 2.
     * Angles below 45 or from 315 upward give 4.
     */
    private int getOrientation(int direction) {
        int ret;
        if (direction >= 45 && direction < 135)
            ret = 1;
        else if (direction >= 135 && direction < 225)
            ret = 3;
        else if (direction >= 225 && direction < 315)
            ret = 2;
        else if (direction < 315 && direction >= 45)
            ret = 0;
        else
            ret = 4;
        return ret;
    }

}
