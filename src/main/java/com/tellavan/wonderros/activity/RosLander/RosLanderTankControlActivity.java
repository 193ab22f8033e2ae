/*
 * Drives a tracked robot with an arm from one screen: two WebViews show the robot's HTTP video
 * stream on port 8080, and a WebSocket client on port 9090 carries JSON publish requests, velocity
 * on /controller/cmd_vel and one topic per arm joint. Driving comes from the HandShake joystick,
 * two hold-to-turn buttons, or, while the switch is on, phone tilt read from the orientation
 * sensor; controlMode decides whether joystick or tilt is obeyed. Arm joints are stepped by
 * buttons, horizontal sliders, swipes and holds, all through sendArmJoint, which first poses an
 * on-screen arm drawing and refuses the move if that drawing overlaps touchView. A 100 ms Timer on
 * its own thread only posts Messages, and MsgCallBack on the main thread does the long-press
 * repeats, slider sweeps and title hiding. onResume connects and parks the arm, onPause stops the
 * tracks and disconnects, and onDestroy tears down the timer and WebViews.
 */
package com.tellavan.wonderros.activity.RosLander;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.activity.MainActivity;
import com.tellavan.wonderros.activity.SearchDeviceActivity;
import com.tellavan.wonderros.component.HandShake;
import com.tellavan.wonderros.component.HorizontalController;
import com.tellavan.wonderros.component.RemoteControlView;
import com.tellavan.wonderros.connect.JWebSocketClient;
import com.tellavan.wonderros.utils.DisplayUtils;
import com.tellavan.wonderros.utils.WebSocketUtils;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Implements three listener roles at once, HandShake directions, View clicks and sensor events, so
 * every input path ends in the same sendCarCmd and sendArmJoint methods and shares the fields
 * below.
 */
public class RosLanderTankControlActivity extends Activity implements HandShake.DirectionListener, View.OnClickListener, SensorEventListener {

    /**
     * Swipe thresholds for onFling: horizontal travel in pixels and horizontal velocity in pixels
     * per second. Both must be exceeded, so a 100 px swipe at 400 px/s is ignored.
     */
    private static final int FLING_MIN_DISTANCE = 70;
    private static final int FLING_MIN_VELOCITY = 500;

    /**
     * what codes for Messages read by MsgCallBack on the main thread; a code not listed in its
     * switch falls to the default branch and changes nothing.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_SEND_MOVE_COMMAND = 9;
    public static final int MSG_HORIZONTAL_SLIDER_CHANGE = 10;
    public static final int MSG_SERVO_PLUS = 11;
    public static final int MSG_SERVO_MINUS = 12;
    public static final int MSG_SWITCH_CLOSE = 13;
    public static final int MSG_CONTROL_CAMERA = 14;

    /**
     * Pivot of each drawn arm section as a fraction of its measured size, applied in
     * onWindowFocusChanged; 0.5 and 0.95 put the pivot at the horizontal centre, 5% above the
     * bottom edge.
     */
    private static final float JOINT_2_CENTER_WIDTH = 0.5f;
    private static final float JOINT_2_CENTER_HEIGHT = 0.95f;

    private static final float JOINT_3_CENTER_WIDTH = 0.5f;
    private static final float JOINT_3_CENTER_HEIGHT = 0.95f;

    /**
     * The JOINT_4 pair is applied to the joints1 layout, matching setJointAngle where joint index
     * 3 rotates joints1.
     */
    private static final float JOINT_4_CENTER_WIDTH = 0.5f;
    private static final float JOINT_4_CENTER_HEIGHT = 0.925f;

    /**
     * Angle limits in degrees for sliderValues: index 0 uses JOINT1, 1 JOINT2, 2 JOINT3, 3 JOINT4,
     * 4 the claw pair, and 5 falls to the JOINT5 default in each switch.
     */
    private static final int JOINT1_MAX = 120;
    private static final int JOINT1_MIN = -120;
    private static final int JOINT2_MAX = 90;
    private static final int JOINT2_MIN = -90;
    private static final int JOINT3_MAX = 120;
    private static final int JOINT3_MIN = -120;
    private static final int JOINT4_MAX = 110;
    private static final int JOINT4_MIN = -115;
    private static final int JOINT5_MAX = 90;
    private static final int JOINT5_MIN = -90;
    private static final int JOINT6_MAX = 120;
    private static final int JOINT6_MIN = -120;

    /**
     * Claw range for index 4, which starts at 48 both in sliderValues and in the reset pose.
     */
    private static final int SERVO_CLAW_MAX = 120;
    private static final int SERVO_CLAW_MIN = 0;
    /**
     * Dead-zone edges in degrees for tilt driving: roll (values[2]) strictly between FORWARD and
     * BACKWARD and pitch (values[1]) strictly between RIGHT and LEFT count as level and stop the
     * tracks.
     */
    public static final int FORWARD_ANGLE = -15;
    public static final int BACKWARD_ANGLE = 30;
    public static final int LEFT_ANGLE = 15;
    public static final int RIGHT_ANGLE = -15;

    /**
     * Display size in pixels captured in onCreate; being static, it holds the values of the most
     * recently created instance.
     */
    public static int screenHight;
    public static int screenWidth;

    /**
     * Robot address from the "deviceip" intent extra, used for both the stream URL and the
     * WebSocket URI; string concatenation turns a null extra into the text "null".
     */
    private String _deviceIp = "";
    private Vibrator mVibrator;
    private WebView mVideoView;
    private WebView mFullScreenVideoView;
    private RelativeLayout fullScreenLayout;
    private SensorManager mSensorManager;
    /**
     * Last linear x, linear y and (when asked) angular z given to sendCarCmd; the turn buttons
     * resend x and y so a held turn keeps the current forward motion, and joystick stop, forward
     * and back resend zPrev as angular z.
     */
    private double yPrev = 0.0;
    private double zPrev = 0.0;
    private double xPrev = 0.0;
    private Handler mHandler;
    private RelativeLayout titleLayout;
    /**
     * Number of 100 ms timer ticks the title bar has been visible; touches reset it and the timer
     * zeroes it while the bar is hidden.
     */
    private int cntTitle = 0;
    /**
     * Current stream URL; the camera switch in onClick rewrites it and the full-screen button
     * reloads it.
     */
    private String url;
    /**
     * Drawn arm pieces whose on-screen rectangles checkTouch tests against touchView's rectangle.
     */
    private ImageView joint2View;
    private ImageView joint3View;
    private ImageView joint4View;
    private ImageView joint4_2View;
    private ImageView touchView;
    /**
     * Rotating containers for the arm drawing; setJointAngle rotates joints3 for index 1, joints2
     * for index 2 and joints1 for index 3.
     */
    private RelativeLayout joints3;
    private RelativeLayout joints2;
    private RelativeLayout joints1;
    private LinearLayout videoLayout;
    private Bitmap bmp;
    private FileOutputStream photofile;
    private HandShake handShake;
    private LinearLayout controlArmLayout;
    private ImageButton cameraSwitch;
    private boolean msgNeedSend = true;
    /**
     * -1 until onDirection first runs, after which it holds the HandShake view id.
     */
    private int touchViewId = -1;
    /**
     * Speed setting from the SeekBar, at least 10 and saved in SharedPreferences; convertSpeed
     * turns it into the velocity that is sent.
     */
    private int speedValue = 80;
    /**
     * The six-entry arrays share one index per arm control, but the layout ids run in reverse:
     * index 0 is the "5" views, index 4 the "1" views and index 5 the "6" views.
     */
    private HorizontalController[] hControllers = new HorizontalController[6];
    private TextView[] textViews = new TextView[6];
    /**
     * Per-slider state reported by HorizontalController, 0 left, 1 centre, 2 right; while any
     * entry is 0 or 2 the timer has controlArm step that joint every tick.
     */
    private int[] hControlOriention = new int[6];
    /**
     * Commanded angle in degrees per index; the stepped paths store a new value only after
     * sendArmJoint accepts the move.
     */
    private int[] sliderValues = new int[]{0, 0, 0, 0, 48, 0};
    private ImageButton[] servosPlusButton = new ImageButton[6];
    private ImageButton[] servosMinusButton = new ImageButton[6];

    /**
     * true selects the astra_cam stream and camera1 icon, false the gemini_camera stream and
     * camera2 icon.
     */
    private boolean cameraDeep = true;

    /**
     * Set by the timer once a camera button has been held about 400 ms; one flag serves both
     * camera buttons.
     */
    boolean isLongClick;
    /**
     * Plus/minus hold state: a press flag is set on ACTION_DOWN, the timer promotes it to the
     * LongClick flag after about 500 ms, and plusId or minusId records which index repeats.
     */
    boolean isPlusLongClick = false;
    boolean isMinusLongClick = false;
    boolean plusPress = false;
    boolean minusPress = false;
    private int plusId = 0;
    private int minusId = 0;
    private int plusLongClickCnt = 0;
    private int minusLongClickCnt = 0;
    /**
     * Degrees per arm step. All limits are multiples of 5, so stepping from a multiple of 5 lands
     * exactly on a limit; the claw, starting at 48, reaches 118 and is then clamped to 120 by
     * Math.min.
     */
    private int step = 5;
    /**
     * true while driving by joystick; false in tilt mode, where sendOrientionCmd returns at once
     * and onSensorChanged drives instead.
     */
    private boolean controlMode = true;
    /**
     * curOriention is the last tilt direction sent, -2 when stopped, so each tilt change is sent
     * once; curDirection is the last joystick direction, re-sent when the speed changes.
     */
    private int curOriention = -2;
    private int curDirection = -2;
    private GestureDetector mGestureDetector = null;
    private Matrix matrix = new Matrix();
    /**
     * touchViewRect is filled in onWindowFocusChanged; the joint rectangles are cleared and
     * refilled on every checkTouch call and reused across calls.
     */
    private Rect touchViewRect = new Rect();
    private Rect joint2Rect = new Rect();
    private Rect joint3Rect = new Rect();
    private Rect joint4Rect = new Rect();
    private Rect joint4_2Rect = new Rect();
    /**
     * While true, sendArmJoint skips the overlap check so that each command of resetAllServo is
     * sent.
     */
    private boolean reseting = false;
    private Button cameraLeft;
    private Button cameraRight;
    /**
     * Camera-button hold flags and tick counters, read and advanced by the timer thread.
     */
    private boolean cameraLeftMove = false;
    private boolean cameraRightMove = false;
    private int leftLongClickCnt = 0;
    private int rightLongClickCnt = 0;
    /**
     * True while a turn button is held, so a speed change re-sends the turn at the new rate.
     */
    private boolean leftTurnning = false;
    private boolean rightTurnning = false;

    /**
     * Receives events from mVideoView's touch listener through mGestureDetector; since that
     * listener forwards every event by hand, the false returns here do not stop later callbacks.
     */
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // A press on the video shows the title bar and restarts its roughly 25 s hide
            // countdown.
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("tellavan6", "onShowPress: " + e.toString());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("tellavan6", "onSingleTapUp: " + e.toString());
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("tellavan6", "onScroll: " + e1.toString() + ", " + e2.toString());
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("tellavan6", "onLongPress: " + e.toString());

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("tellavan7", "onFling: " + absSeft(e1.getX(), e2.getX()) + "---" +velocityX);
            // Example: a swipe from x=100 to x=250 at 800 px/s passes both tests (150 > 70, 800 >
            // 500) and steps joint index 0 up by 5 degrees.
            if (absSeft(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                //滑动距离、速度
                if (e2.getX() > e1.getX()) {
                    //e1的X坐标小于e2的X坐标，说明是向右滑动
                    servos1Plus();
                } else {
                    servos1Minus();
                }
                if (!msgNeedSend){
                    msgNeedSend = true;
                    playVibrator();
                }
            }
            return false;
        }
    };

    /**
     * Absolute difference of two floats: (40, 100) and (100, 40) both give 60.
     */
    private float absSeft(float x, float y) {
        if (x > y) {
            return x - y;
        }
        return y - x;
    }

    /**
     * Attached to the same detector; a double tap on the video returns joint index 0 to 0 degrees
     * over a 1 s duration.
     */
    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("tellavan6", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Because the detector sees every touch on the video, the taps of a double tap also
            // fire onDown and show the title bar.
            Log.i("tellavan6", "onDoubleTap: " + e.toString());
            sliderValues[0] = 0;
            sendArmJoint(0, sliderValues[0], 1);
            textViews[0].setText(String.valueOf(sliderValues[0]));
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("tellavan6", "onDoubleTapEvent: " + e.toString());
            return false;
        }
    };
    /**
     * Preferences file that keeps roslander_speed across launches.
     */
    private SharedPreferences sp;
    private TextView tv_size1;
    private Button ibtn_left1;
    private Button ibtn_right1;
    private SeekBar seekbar;
    /**
     * Tilt-driving switch; checked means tilt mode.
     */
    private SwitchButton switchButton;

    /**
     * Wires every view and listener, reads the saved speed and starts the 100 ms timer; the socket
     * and the video stream are opened later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roslander_tank_control);
        // The Handler created just above binds to the main thread's Looper, so MsgCallBack runs on
        // the UI thread even for messages posted from the Timer thread.
        Log.e("VideoActivity", "onCreate");
        //创建一个handler类的对象，用来接收并处理来自子线程的消息
        mHandler = new Handler(new MsgCallBack());
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        // Pixel size of the default display, stored in the static fields.
        screenWidth = mDisplayMetrics.widthPixels;
        screenHight = mDisplayMetrics.heightPixels;
        Log.e("niubility","屏幕高：" + screenHight);

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);


        //获取到左上返回按钮和右上隐藏按钮控件
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        //获取视频控件
        mVideoView = (WebView) findViewById(R.id.video);
        // Initial WebView scale as a percent, the smaller of two ratios; e.g. screenHigh 1080 and
        // screenWidth 2340 give min(225.0, 261.16) = 225%.
        double sc = Math.min( MainActivity.screenHigh*100/480.0,MainActivity.screenWidth*3*100/2688.0);
        mVideoView.setInitialScale((int)sc);

        fullScreenLayout =findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = findViewById(R.id.fullscreen_video);
        // The full-screen view takes the larger ratio instead; with the same 1080 by 2340 screen
        // that is max(225.0, 365.63), cast down to 365%.
        double scFull = Math.max( MainActivity.screenHigh*100/480.0,MainActivity.screenWidth*100/640.0);
        mFullScreenVideoView.setInitialScale((int)scFull);

        WebSettings webSettings1 = mFullScreenVideoView.getSettings();
        // Wide viewport with overview mode lets the page lay out at its own width and zoom out to
        // fit the view.
        webSettings1.setUseWideViewPort(true);
        webSettings1.setLoadWithOverviewMode(true);

        // Consumes only ACTION_MOVE, so the full-screen stream cannot be panned while down and up
        // still reach the WebView.
        mFullScreenVideoView.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_MOVE){
                return  true; //禁止滑动
            }
            return false;
        });

        joint2View = (ImageView) findViewById(R.id.joint_2);
        joint3View = (ImageView) findViewById(R.id.joint_3);
        joint4View = (ImageView) findViewById(R.id.joint_4);
        joint4_2View = (ImageView) findViewById(R.id.joint_4_2);
        touchView = findViewById(R.id.touch);
        joints3 = (RelativeLayout) findViewById(R.id.joints_3);
        joints2 = (RelativeLayout) findViewById(R.id.joints_2);
        joints1 = (RelativeLayout) findViewById(R.id.joints_1);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        RemoteControlView remoteControl = (RemoteControlView)findViewById(R.id.rcv_remote);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        handShake = (HandShake) findViewById(R.id.hand_shakex);
        // Joystick directions from now on arrive in onDirection.
        handShake.setDirectionListener(this);
        controlArmLayout = (LinearLayout)findViewById(R.id.control_arm_layout);
        cameraSwitch = (ImageButton)findViewById(R.id.camera_switch);



        //机械臂钉的纯编码方式
        textViews[0] = (TextView)findViewById(R.id.slider5_value);
        textViews[1] = (TextView)findViewById(R.id.slider4_value);
        textViews[2] = (TextView)findViewById(R.id.slider3_value);
        textViews[3] = (TextView)findViewById(R.id.slider2_value);
        textViews[4] = (TextView)findViewById(R.id.slider1_value);
        textViews[5] = (TextView)findViewById(R.id.slider6_value);
        // Labels start from sliderValues, so the claw label reads 48 until resetAllServo runs
        // after the connection opens.
        for (int x=0; x< textViews.length; x++){
            textViews[x].setText(String.valueOf(sliderValues[x]));
        }

        hControllers[0] = (HorizontalController)findViewById(R.id.horizontal_controller5);
        hControllers[1] = (HorizontalController)findViewById(R.id.horizontal_controller4);
        hControllers[2] = (HorizontalController)findViewById(R.id.horizontal_controller3);
        hControllers[3] = (HorizontalController)findViewById(R.id.horizontal_controller2);
        hControllers[4] = (HorizontalController)findViewById(R.id.horizontal_controller1);
        hControllers[5] = (HorizontalController)findViewById(R.id.horizontal_controller6);

        // All sliders start centred (1), so the timer sends no arm steps until one is moved.
        for (int m = 0;m<hControlOriention.length;m++){
            hControlOriention[m] = 1;
        }

        for(int k = 0; k < hControllers.length; k++){
            // Each controller's view tag must be a String holding its array index; a missing or
            // non-numeric tag throws when cast or parsed.
            hControllers[k].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View v, int oriention) {
                    int index = Integer.parseInt((String) v.getTag());
                    Message msg = new Message();
                    // 0: 左, 1: 中, 2: 右
                    switch (oriention){
                        // Only the stored direction changes here; the actual stepping happens on
                        // the timer's next MSG_HORIZONTAL_SLIDER_CHANGE.
                        case 0:
                            Log.d("tellavan1", "left");
                            hControlOriention[index] = 0;
                            break;
                        case 1:
                            Log.d("tellavan1", "mid");
                            hControlOriention[index] = 1;
                            break;
                        case 2:
                            Log.d("tellavan1", "right");
                            hControlOriention[index] = 2;
                            break;
                    }
                    mHandler.sendMessage(msg);
                }
            });
        }

        servosPlusButton[0] = (ImageButton)findViewById(R.id.right_5);
        servosPlusButton[1] = (ImageButton)findViewById(R.id.right_4);
        servosPlusButton[2] = (ImageButton)findViewById(R.id.right_3);
        servosPlusButton[3] = (ImageButton)findViewById(R.id.right_2);
        servosPlusButton[4] = (ImageButton)findViewById(R.id.right_1);
        servosPlusButton[5] = (ImageButton)findViewById(R.id.right_6);
        for (int x = 0; x < servosPlusButton.length; x++){
            // Tap versus hold: ACTION_DOWN arms the hold counter and resets timerCnt, the timer
            // repeats servosPlus after about 500 ms, and release or cancel always adds one last
            // step.
            servosPlusButton[x].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int tag = Integer.parseInt((String) v.getTag());
                    int action = event.getAction();
                    switch (action){
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            timerCnt = 0;
                            plusId = tag;
                            plusPress = true;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            isPlusLongClick = false;
                            // plusPress keeps an UP without a matching DOWN from stepping, and is
                            // cleared right after so a CANCEL following the UP takes no second
                            // step.
                            if (plusPress){
                                servosPlus(tag);
                            }
                            plusPress = false;
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves the button's own touch handling, such as its pressed
                    // state, in effect.
                    return false;
                }
            });
        }

        servosMinusButton[0] =(ImageButton) findViewById(R.id.left_5);
        servosMinusButton[1] = (ImageButton)findViewById(R.id.left_4);
        servosMinusButton[2] = (ImageButton)findViewById(R.id.left_3);
        servosMinusButton[3] = (ImageButton)findViewById(R.id.left_2);
        servosMinusButton[4] = (ImageButton)findViewById(R.id.left_1);
        servosMinusButton[5] = (ImageButton)findViewById(R.id.left_6);
        for (int x = 0; x < servosMinusButton.length; x++){
            // Mirror of the plus buttons for servosMinus, sharing timerCnt and the same 500 ms
            // hold threshold.
            servosMinusButton[x].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int tag = Integer.parseInt((String) v.getTag());
                    int action = event.getAction();
                    switch (action){
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = tag;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            isMinusLongClick = false;
                            if (minusPress) {
                                servosMinus(tag);
                            }
                            minusPress = false;
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }

        _deviceIp = getIntent().getStringExtra("deviceip");

        ibtn_left1 = findViewById(R.id.ibtn_left1);
        // Hold-to-turn left: on press angular z becomes 6 x convertSpeed, rounded, while the last
        // linear x and y are resent so forward motion continues; speed 80 gives 6 x 0.3611 =
        // 2.1666 -> 2.17.
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        leftTurnning = true;

                        sendCarCmd(xPrev,yPrev,0,keep2DoubleValue(3*convertSpeed(speedValue)*2),true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        leftTurnning = false;
                        // Release sends angular 0 with saveWmegaZ true, so zPrev is cleared and a
                        // later joystick stop does not resume the turn.
                        sendCarCmd(xPrev,yPrev,0,0,true);

                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        ibtn_right1 = findViewById(R.id.ibtn_right1);
        // Same as the left button with the sign flipped, e.g. -2.17 at speed 80.
        ibtn_right1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        rightTurnning = true;
                        sendCarCmd(xPrev,yPrev,0,keep2DoubleValue(3*-convertSpeed(speedValue)*2),true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        rightTurnning = false;
                        sendCarCmd(xPrev,yPrev,0,0,true);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        sp = getSharedPreferences("roslander", MODE_PRIVATE);
        // Defaults to 80 when nothing has been stored yet.
        speedValue = sp.getInt("roslander_speed", 80);

        seekbar = (SeekBar) findViewById(R.id.seekbar);
        tv_size1 = (TextView) findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(speedValue));
        // The bar holds speed minus 10, so progress 0 means speed 10; it is set before the
        // listener is attached, so this sends and saves nothing.
        seekbar.setProgress(speedValue-10);
        seekbar .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change is saved with commit(), which writes synchronously on the main
                // thread.
                speedValue =  progress+10;
                tv_size1.setText(String.valueOf(speedValue));
                sp.edit().putInt("roslander_speed", speedValue).commit();

                // Joystick directions 0 to 3 are re-sent at the new speed, while -1 and -2 mean
                // released. In tilt mode sendOrientionCmd returns at once, so tilt driving picks
                // up the speed on its next direction change.
                if (curDirection != -2 && curDirection != -1){
                    sendOrientionCmd(curDirection);
                }
                // A held turn button is re-sent at the new rate as well.
                if(leftTurnning){
                    sendCarCmd(xPrev,yPrev,0,keep2DoubleValue(3*convertSpeed(speedValue)*2),true);
                }else if (rightTurnning){
                    sendCarCmd(xPrev,yPrev,0,keep2DoubleValue(3*-convertSpeed(speedValue)*2),true);
                }
            }
        });


        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checked means tilt driving, so controlMode, the joystick flag, is its inverse.
                controlMode = !isChecked;
                if (!isChecked){
                    // Back to joystick: clear the tilt direction display and state and stop the
                    // tracks, leaving zPrev as it was.
                    handShake.setOriention(-2);
                    curOriention = -2;
                    sendCarCmd(0,0,0,0,false);
                }else{
                    // Tilt mode is refused on devices without a gyroscope: the switch is turned
                    // back off by MSG_SWITCH_CLOSE, queued on the handler so it runs after this
                    // callback returns.
                    if (!existGyroscope(getBaseContext())){
                        Toast.makeText(getBaseContext(), R.string.no_support_gravity_control, Toast.LENGTH_LONG).show();
                        Message message = new Message();
                        message.what = MSG_SWITCH_CLOSE;
                        mHandler.sendMessage(message);
                    }
                }
            }
        });

        cameraLeft = (Button)findViewById(R.id.camera_left_btn);
        // A tap on camera-left steps joint index 0 down once on release; holding about 400 ms lets
        // the timer repeat servos1Minus through MSG_CONTROL_CAMERA, and release still adds one
        // step.
        cameraLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraLeftMove = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        isLongClick = false;
                        if (cameraLeftMove){
                            servos1Minus();
                        }
                        cameraLeftMove = false;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        cameraRight = (Button)findViewById(R.id.camera_right_btn);
        // Upward mirror using servos1Plus; isLongClick is shared and MSG_CONTROL_CAMERA checks
        // left first, so holding both buttons repeats only the left one.
        cameraRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraRightMove = true;

                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        isLongClick = false;
                        if (cameraRightMove){
                            servos1Plus();
                        }
                        cameraRightMove = false;

                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // The timer starts last, after every view and array it reads has been assigned.
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        setVideoViewTouch();
        SetTimerTaskShowHide();

    }

    /**
     * Reports whether the device has a default gyroscope sensor; here it only gates the tilt
     * switch, while the tilt readings themselves come from TYPE_ORIENTATION.
     */
    public static boolean existGyroscope(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return null != sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }

    /**
     * Touch routing for the video area: the outer layout consumes every touch to show the title
     * bar, while the WebView feeds gestures and closes the arm panel.
     */
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Each event reaches the detector first, so swipes and double taps work even
                // though this listener consumes the event and the WebView never scrolls or zooms.
                mGestureDetector.onTouchEvent(event);
                // Any touch on the video slides the arm panel out if it is showing.
                if (controlArmLayout.getVisibility() == View.VISIBLE){
                    Animation operatingAnim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(operatingAnim);
                }
                return true;
            }
        });
    }

    /**
     * Rounds half-up to two decimals using BigDecimal's exact value of the double: 2.1666 -> 2.17
     * and -0.698 -> -0.70. A value whose binary form lies just below a .5 boundary rounds down,
     * and NaN or infinity would throw.
     */
    private double keep2DoubleValue(double src){
        return new BigDecimal(src).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Tick counter for the half-second message; plus and minus presses reset it, restarting that
     * 500 ms phase.
     */
    private int timerCnt = 0;



    /**
     * Short 30 ms pulse used as limit and refusal feedback; skipped when no Vibrator service was
     * returned.
     */
    private void playVibrator(){
        if (mVibrator != null){
            mVibrator.vibrate(30);
        }
    }

    /**
     * Joystick callback: the first call stores the HandShake id in touchViewId, and later calls go
     * on only while that id is stored; synchronized serialises callers on the activity's lock.
     */
    @Override
    public synchronized void onDirection(int oriention) {
        if (touchViewId != R.id.hand_shake){
            if (touchViewId > 0){
                return;
            }else{
                touchViewId = R.id.hand_shake;
            }
        }
        sendOrientionCmd(oriention);
    }

    /**
     * Turns one joystick direction into one velocity message: 0 forward and 2 backward drive along
     * linear x at convertSpeed, 1 and 3 spin in place, -1 and -2 stop. Ignored entirely in tilt
     * mode.
     */
    private void sendOrientionCmd(int oriention) {
        if (!controlMode){
            return;
        }
        // Recorded before sending so a later speed change can replay it.
        curDirection = oriention;
        double yaw = 0 ;
        double aheadS = 0 ;
        int angle = 0;
        switch (oriention){
            case -1:
            case -2:
                //松开即停
                Log.e("tellavan2", "停止");
                // Stop clears linear x and y but keeps zPrev as angular z, so a turn button that
                // is still held keeps turning after the joystick is released.
                sendCarCmd(0, 0, 0, zPrev, false);
                return;
            case 0:
                //前
                angle = 90;
                // Angle 90 gives linear x of +speed and linear y of 0.00; at speed 80 that is
                // 0.3611 x sin(90/57.3) = 0.3611 -> 0.36.
                aheadS = getAheadValue(angle);
                yaw = getYawValue(angle);
                sendCarCmd(aheadS, yaw, 0, zPrev, false);
                break;
            case 1:
                // Spin with negative angular z of 6 x convertSpeed, -2.17 at speed 80; saveWmegaZ
                // false leaves zPrev unchanged.
                sendCarCmd(0, 0, 0, keep2DoubleValue(-convertSpeed(speedValue)*3*2), false);
                break;
            case 2:
                //后
                angle = 270;
                // Angle 270 gives linear x of -speed via -speed x cos(0), -0.36 at speed 80.
                aheadS = getAheadValue(angle);
                yaw = getYawValue(angle);
                sendCarCmd(aheadS, yaw, 0, zPrev, false);
                break;
            case 3:
                // angle is set only for the log lines below; the message spins with positive
                // angular z.
                angle = 180;
                sendCarCmd(0, 0, 0, keep2DoubleValue(convertSpeed(speedValue)*3*2), false);
                break;
            default:
                break;
        }
        Log.e("tellavan2", "angle:" + String.valueOf(angle));
        Log.e("tellavan2", "x:" + String.valueOf(getAheadValue(angle)));
        Log.e("tellavan2", "yaw:" + String.valueOf(getYawValue(angle)));
    }

    /**
     * Linear x for a heading in degrees, 90 being straight ahead: the quadrant picks sin or cos of
     * the offset so the sign follows the heading, then rounds to two places. Angle 45 at speed 80
     * gives 0.3611 x 0.707 = 0.255 -> 0.26; angles outside 0..360 give 0.
     */
    private double getAheadValue(int angle){
        double result = 0.0;
        double speed = convertSpeed(speedValue);
        if (angle >=0 && angle <=90) {
            result = speed * Math.sin(getRadians(angle));
        }else if (angle > 90 && angle <=180){
            result = speed * Math.sin(getRadians(180-angle));
        }else if (angle > 180 && angle <=270){
            result = -speed * Math.cos(getRadians(270-angle));
        }else if(angle > 270 && angle <=360){
            result = -speed * Math.sin(getRadians(360-angle));
        }
        return new BigDecimal(result).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }


    /**
     * Linear y for the same heading. At 90 and 270 it rounds to 0.00; at 180 it is +speed.
     */
    private double getYawValue(int angle){
        // Angle 0 gives -speed x cos(0), -0.36 at speed 80, and 45 gives -0.3611 x 0.707 -> -0.26.
        double result = 0.0;
        double speed = convertSpeed(speedValue);
        if (angle >=0 && angle <=90) {
            result = -speed * Math.cos(getRadians(angle));
        }else if (angle > 90 && angle <=180){
            result = speed * Math.cos(getRadians(180-angle));
        }else if (angle > 180 && angle <=270){
            result = speed * Math.sin(getRadians(270-angle));
        }else if(angle > 270 && angle <=360){
            result = -speed * Math.cos(getRadians(360-angle));
        }
        return new BigDecimal(result).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }


    /**
     * Degrees to radians with 57.3 as the divisor, close to 180/pi (57.2958): 90 -> 1.5707 and -40
     * -> -0.698.
     */
    private double getRadians(int angle){
        return angle/57.3;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Publishes one velocity message on /controller/cmd_vel: linear x, y and z from the first
     * three arguments, angular z from angleSpeed, angular x and y fixed at 0. xPrev and yPrev are
     * overwritten on every call, zPrev only when saveWmegaZ is true. With no open connection the
     * message is built and logged but not sent, and a JSON error is swallowed.
     */
    public void sendCarCmd(double aheadSpeed,double rotate,double riseSpeed, double angleSpeed, boolean saveWmegaZ){
        xPrev = aheadSpeed;
        yPrev = rotate;
        if (saveWmegaZ){
            zPrev = angleSpeed;
        }
        try {
            //construct a JSONObject
            JSONObject json = new JSONObject();
            json.put("op", "publish");
            json.put("topic", "/controller/cmd_vel");

            JSONObject msg = new JSONObject();
            JSONObject linear = new JSONObject();
            JSONObject angular = new JSONObject();
            linear.put("x",aheadSpeed);
            linear.put("y",rotate);
            linear.put("z",riseSpeed);
            angular.put("x",0.0);
            angular.put("y",0.0);
            angular.put("z",angleSpeed);
            msg.put("linear",linear);
            msg.put("angular",angular);
            json.put("msg", msg);
            Log.i("tellavan3", json.toString());
            // client is null before the first onResume and not yet open while onResume's thread is
            // connecting, so both are checked on every send.
            if (client != null && client.isOpen()){
                client.send(json.toString());
            }

        } catch (Exception e) {

        }
    }


    /**
     * Steps one arm index down: indices 0 to 4 move toward min, clamped with Math.max, and the
     * stored value changes only when sendArmJoint accepts the move; index 5 runs the other way and
     * rises toward max. At a limit the value is pinned there and the phone vibrates. An id above 5
     * takes the JOINT5 limits but has no array slot.
     */
    private void servosMinus(int id) {
        int min = 0;
        int max = 0;
        switch (id){
            case 0:
                min = JOINT1_MIN;
                max = JOINT1_MAX;
                break;
            case 1:
                min = JOINT2_MIN;
                max = JOINT2_MAX;
                break;
            case 2:
                min = JOINT3_MIN;
                max = JOINT3_MAX;
                break;
            case 3:
                min = JOINT4_MIN;
                max = JOINT4_MAX;
                break;
            case 4:
                min = SERVO_CLAW_MIN;
                max = SERVO_CLAW_MAX;
                break;
            default:
                min = JOINT5_MIN;
                max = JOINT5_MAX;
                break;
        }
        // Example: the claw at 3 sends max(-2, 0) = 0 and stores 0; the next call finds it at min
        // and vibrates.
        if (id < 5) {
            if (sliderValues[id] > min) {
                if (sendArmJoint(id,Math.max(sliderValues[id]-step,min),0.1)){
                    sliderValues[id] = Math.max(sliderValues[id]-step,min);
                }
            }else{
                sliderValues[id] = min;
                playVibrator();
            }
        }else{
            // Index 5 rises here without a clamp, reaching the limit because 5 divides 90: 85 ->
            // 90, and the following call vibrates.
            if (sliderValues[id] < max) {
                if (sendArmJoint(id,sliderValues[id]+step,0.1)){
                    sliderValues[id]+=step;
                }
            }else{
                sliderValues[id] = max;
                playVibrator();
            }
        }

        textViews[id].setText(String.valueOf(sliderValues[id]));
    }


    /**
     * Mirror of servosMinus: indices 0 to 4 rise toward max, clamped with Math.min, and index 5
     * falls toward min. Example: the claw at 118 sends min(123, 120) = 120 and stores it; a
     * further call vibrates.
     */
    private void servosPlus(int id) {
        int min = 0;
        int max = 0;
        switch (id){
            case 0:
                min = JOINT1_MIN;
                max = JOINT1_MAX;
                break;
            case 1:
                min = JOINT2_MIN;
                max = JOINT2_MAX;
                break;
            case 2:
                min = JOINT3_MIN;
                max = JOINT3_MAX;
                break;
            case 3:
                min = JOINT4_MIN;
                max = JOINT4_MAX;
                break;
            case 4:
                min = SERVO_CLAW_MIN;
                max = SERVO_CLAW_MAX;
                break;
            default:
                min = JOINT5_MIN;
                max = JOINT5_MAX;
                break;
        }
        if (id < 5) {
            if (sliderValues[id] < max) {
                if (sendArmJoint(id,Math.min(sliderValues[id]+step,max),0.1)){
                    sliderValues[id] = Math.min(sliderValues[id]+step,max);
                }
            }else{
                sliderValues[id] = max;
                playVibrator();
            }
        }else{
            if (sliderValues[id] > min) {
                if (sendArmJoint(id,sliderValues[id]-step,0.1)){
                    sliderValues[id]-=step;
                }
            }else{
                sliderValues[id] = min;
                playVibrator();
            }
        }
        textViews[id].setText(String.valueOf(sliderValues[id]));
    }

    /**
     * Single-step path for index 0 used by the camera buttons, swipes and holds, with a 0.05 s
     * duration. Unlike servosMinus it changes the stored value before sending and does not consult
     * the send result; from a multiple of 5 it stops exactly at -120, then vibrates.
     */
    private void servos1Minus(){
        if (sliderValues[0] > JOINT1_MIN) {
            sliderValues[0]-=step;
            sendArmJoint(0,sliderValues[0],0.05);
        }else{
            sliderValues[0] = JOINT1_MIN;
            playVibrator();
        }
        textViews[0].setText(String.valueOf(sliderValues[0]));
    }

    /**
     * Upward counterpart, stopping at 120.
     */
    private void servos1Plus(){
        if (sliderValues[0] < JOINT1_MAX) {
            sliderValues[0]+=step;
            sendArmJoint(0,sliderValues[0],0.05);
        }else{
            sliderValues[0] = JOINT1_MAX;
            playVibrator();
        }
        textViews[0].setText(String.valueOf(sliderValues[0]));
    }

    /**
     * WebSocket client, built fresh in each onResume and null until the first one.
     */
    JWebSocketClient client ;

    /**
     * Loads the astra_cam stream URL into both WebViews, builds a new WebSocket client for port
     * 9090 and connects it on a background thread, then registers for orientation events.
     */
    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/astra_cam/rgb/image_raw&type=ros_compressed";
        mVideoView.loadUrl(url);
        // Color 0 is fully transparent, alpha included.
        mVideoView.setBackgroundColor(0);
        mFullScreenVideoView.loadUrl(url);
        mFullScreenVideoView.setBackgroundColor(0);

        URI uri = URI.create("ws://" + _deviceIp+":9090");
        // Incoming messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        //建立websocket连接
        Thread sendThread = new Thread("sendThread"){
            @Override
            public void run() {
                try {
                    //connectBlocking多出一个等待操作，会先连接再发送，否则未连接发送会报错
                    client.connectBlocking();
                    // Waits 500 ms after connecting, sends a stop so the tracks start still, waits
                    // 200 ms more, then posts the reset pose. If connectBlocking returns without a
                    // connection, the isOpen checks drop those messages while the reset still
                    // poses the drawing.
                    Thread.sleep(500) ;
                    sendCarCmd(0,0,0,0,false);
                    Thread.sleep(200) ;
                    // The reset poses the arm drawing and sets its labels, so it runs on the UI thread.
                    runOnUiThread(() -> resetAllServo());


                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

        };
        sendThread.start();

        super.onResume();

        // Orientation events feed onSensorChanged at SENSOR_DELAY_GAME rate and are acted on only
        // in tilt mode.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onStop() {

        // The listener is unregistered in onStop, onPause and onDestroy alike.
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        mSensorManager.unregisterListener(this);
        // Tilt input stops here, so the tracks are stopped before the connection closes.
        sendCarCmd(0,0,0,0,false);
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        // Cancelling the timer first stops further ticks from being scheduled before the views are
        // torn down.
        timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        //清除网页访问留下的缓存，
        //由于内核缓存是全局的因此这个方法不仅仅针对webview而是针对整个应用程序
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        //清除网页访问留下的缓存，
        //由于内核缓存是全局的因此这个方法不仅仅针对webview而是针对整个应用程序
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;
        // Drops messages the timer already queued so MsgCallBack does not run them after the views
        // are gone.
        mHandler.removeCallbacksAndMessages(null);
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * Maps the speed setting to a velocity: speed x 4/9 + 0.55, rounded to two places, then
     * divided by 100. Example: 80 -> 35.5556 + 0.55 = 36.1056 -> 36.11 -> 0.3611, and 10 -> 4.9944
     * -> 4.99 -> 0.0499. The result is not rounded again after the division.
     */
    private double convertSpeed(int speed){

        double value = speed * 0.4444444444444444 + 0.55;

        value = keep2DoubleValue(value);

        value /= 100.0;

        return value;

    }

    /**
     * Main-thread side of the timer: each what code maps to one UI or arm action, so the Timer
     * thread itself neither changes views nor sends.
     */
    class MsgCallBack implements Handler.Callback{

        @Override

        public boolean handleMessage(Message msg) {

            switch(msg.what){

                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case MSG_HALF_SECOND:
                    // Cycles 0 to 6, one step per half second: 6 goes to 7 and wraps to 0, a 3.5 s
                    // cycle.
                    Heartbeat++;
                    if(Heartbeat > 6)Heartbeat = 0;
                    break;

                case MSG_HORIZONTAL_SLIDER_CHANGE:
                    // One step for each slider held left or right.
                    controlArm();
                    break;
                case MSG_SERVO_PLUS:
                    // Hold repeat on the recorded index; at one message per tick that is 10 steps,
                    // or 50 degrees, per second.
                    servosPlus(plusId);
                    break;
                case MSG_SERVO_MINUS:
                    servosMinus(minusId);
                    break;
                case MSG_SWITCH_CLOSE:
                    // Unchecking restores joystick mode after the gyroscope check failed.
                    switchButton.setChecked(false);
                    break;

                case MSG_CONTROL_CAMERA:
                    // Repeats only after the hold threshold; left wins when both camera flags are
                    // set.
                    if (isLongClick){
                        if (cameraLeftMove){
                            servos1Minus();
                        }else if (cameraRightMove){
                            servos1Plus();
                        }
                    }
                    break;
                default:
                    break;

            }
            // true marks every message handled, unknown codes included.
            return true;

        }

    }

    /**
     * Sends the fixed home pose to all six indices with a 1.5 s duration and copies it into
     * sliderValues and labels; e.g. index 1 gets -40 degrees, sent as -0.70. reseting lets each
     * command through even if the drawing overlaps touchView. Must run on the main thread because
     * it rotates views and sets text.
     */
    private void resetAllServo() {
        int[] values = new int[]{0, -40, 110, 70, 48, 0};
        reseting = true;
        for (int x = 0; x < values.length; x++){
            sendArmJoint(x,values[x],1.5);
            sliderValues[x] = values[x];
            textViews[x].setText(String.valueOf(values[x]));
        }
        sliderValues[0] = 0;
        reseting = false;
    }

    /**
     * Redraws the arm from the stored values, undoing the tentative rotation sendArmJoint applied
     * before a refused move.
     */
    private void backServo(){
        for (int x=0; x< sliderValues.length;x++){
            setJointAngle(x,sliderValues[x]);
        }

    }

    /**
     * Only indices 1 to 3 have a drawn section. Angles are negated because a positive View
     * rotation turns clockwise, so a joint at +30 is drawn 30 degrees counter-clockwise.
     */
    private void setJointAngle(int id, int value){
        if (id == 1){
            joints3.setRotation(value*(-1));
        }else if(id == 2) {
            joints2.setRotation(value * (-1));
        }else if(id ==3) {
            joints1.setRotation(value * (-1));
        }
    }

    /**
     * Timer-driven sweep: a slider at 2 steps its index like servosPlus and one at 0 like
     * servosMinus, with the same clamps, refusal and inverted index 5; centred sliders and their
     * labels are left untouched.
     */
    private void controlArm(){
        for (int x = 0; x < hControlOriention.length; x++){
            int min = 0;
            int max = 0;
            switch (x){
                case 0:
                    min = JOINT1_MIN;
                    max = JOINT1_MAX;
                    break;
                case 1:
                    min = JOINT2_MIN;
                    max = JOINT2_MAX;
                    break;
                case 2:
                    min = JOINT3_MIN;
                    max = JOINT3_MAX;
                    break;
                case 3:
                    min = JOINT4_MIN;
                    max = JOINT4_MAX;
                    break;
                case 4:
                    min = SERVO_CLAW_MIN;
                    max = SERVO_CLAW_MAX;
                    break;
                default:
                    min = JOINT5_MIN;
                    max = JOINT5_MAX;
                    break;

            }
            if (hControlOriention[x] == 2){
                if (x < 5 ){
                    if (sliderValues[x] < max){
                        if(sendArmJoint(x,Math.min(sliderValues[x]+step,max),0.1)){
                            sliderValues[x] = Math.min(sliderValues[x]+step,max);
                        }
                    }else{
                        sliderValues[x] = max;
                        playVibrator();
                    }
                }else{
                    if (sliderValues[x] > min){
                        if(sendArmJoint(x,sliderValues[x]-step,0.1)){
                            sliderValues[x]-=step;
                        }
                    }else{
                        sliderValues[x] = min;
                        playVibrator();
                    }
                }
                textViews[x].setText(String.valueOf(sliderValues[x]));
            }else if (hControlOriention[x] == 0){
                if (x < 5 ){
                    if (sliderValues[x] > min){
                        if(sendArmJoint(x,Math.max(sliderValues[x]-step,min),0.1)){
                            sliderValues[x] = Math.max(sliderValues[x]-step,min);
                        }
                    }else{
                        sliderValues[x] = min;
                        playVibrator();
                    }
                }else{
                    if (sliderValues[x] < max){
                        if(sendArmJoint(x,sliderValues[x]+step,0.1)){
                            sliderValues[x]+=step;
                        }
                    }else{
                        sliderValues[x] = max;
                        playVibrator();
                    }
                }
                textViews[x].setText(String.valueOf(sliderValues[x]));
            }
        }
    }

    /**
     * Sends one joint command and reports whether it was accepted. The drawing is posed first so
     * checkTouch sees the new geometry; on overlap, outside a reset, the drawing is put back, the
     * phone vibrates and false is returned without sending. Otherwise it returns true even when
     * the socket is closed or building the JSON failed.
     */
    private boolean sendArmJoint(int id, int angle, double time){
        try {
            setJointAngle(id,angle);
            if (checkTouch()){
                if (!reseting){
                    backServo();
                    playVibrator();
                    return false;
                }
            }
            // Topic by index: 0 to 3 map to joint1 to joint4, 4 to r_joint and 5 to joint5; e.g.
            // index 2 gives /joint3_controller/command_duration.
            String topic = null;
            if (id == 4){
                topic = "/r_joint_controller/command_duration";
            }else if(id == 5){
                topic = "/joint"+id+"_controller/command_duration";
            }else{
                topic = "/joint"+(id+1)+"_controller/command_duration";
            }
            JSONObject json = new JSONObject();
            json.put("op", "publish");
            json.put("topic", topic);

            JSONObject msg = new JSONObject();
            // data is radians rounded to two places, 90 -> 1.5707 -> 1.57; duration is the time
            // argument, which callers here pass as 0.05, 0.1, 1 or 1.5.
            msg.put("data",keep2DoubleValue(getRadians(angle)));
            msg.put("duration",time);
            json.put("msg", msg);
            Log.i("tellavan3", json.toString());
            if (client != null && client.isOpen()){
                client.send(json.toString());
            }

        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Tilt driving: ignored in joystick mode and for any sensor but TYPE_ORIENTATION. Inside the
     * dead zone it stops once; otherwise the axis tilted further past its edge decides, and one of
     * four commands is sent, each only when the direction changes.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (controlMode){
            return;
        }

        float[] values = event.values;
        Sensor sensor = event.sensor;


        if (sensor.getType() == Sensor.TYPE_ORIENTATION){
            // For TYPE_ORIENTATION values[2] is roll and values[1] pitch; both must lie strictly
            // inside the band, so a roll of exactly 30 counts as tilted.
            if (values[2] > FORWARD_ANGLE && values[2] < BACKWARD_ANGLE && values[1] < LEFT_ANGLE && values[1] > RIGHT_ANGLE){
                if (curOriention != -2) {
                    handShake.setOriention(-2);
                    curOriention = -2;
                    // saveWmegaZ true clears zPrev as well.
                    sendCarCmd(0,0,0,0,true);
                }
            }else{
                // afterZ and afterY hold how far roll and pitch lie past their nearer edge, 0 when
                // inside. Example: roll -25 with pitch 5 gives afterZ |-25+15| = 10 and afterY 0,
                // so roll decides.
                double afterZ = 0;
                double afterY = 0;
                if (values[2] > BACKWARD_ANGLE){
                    afterZ = Math.abs(values[2]-BACKWARD_ANGLE);
                }else if (values[2] < FORWARD_ANGLE ){
                    afterZ = Math.abs(values[2]-FORWARD_ANGLE);
                }

                if (values[1] < RIGHT_ANGLE){
                    afterY = Math.abs(values[1]-RIGHT_ANGLE);
                }else if (values[1] > LEFT_ANGLE ){
                    afterY = Math.abs(values[1]-LEFT_ANGLE);
                }
                // Ties go to the pitch branch.
                if (afterZ > afterY){
                    // Equality with the distance from FORWARD_ANGLE marks roll below -15 as
                    // forward; roll 40 gives afterZ 10 but |40+15| = 55, so it drives backward.
                    if (afterZ == Math.abs(values[2]-FORWARD_ANGLE)){
                        if (curOriention != 0) {
                            handShake.setOriention(0);
                            curOriention = 0;
                            // Forward sends linear x of +speed, 0.36 at speed 80, with angular 0,
                            // clearing zPrev.
                            sendCarCmd(getAheadValue(90),getYawValue(90),0,0,true);
                        }

                    }else{
                        if (curOriention != 2) {
                            handShake.setOriention(2);
                            curOriention = 2;
                            sendCarCmd(getAheadValue(270),getYawValue(270),0,0,true);
                        }
                    }
                }else{
                    // Pitch above 15 turns with positive angular z and pitch below -15 with
                    // negative, both at 6 x convertSpeed; zPrev is kept.
                    if (afterY == Math.abs(values[1]-LEFT_ANGLE)){
                        if (curOriention != 3) {
                            handShake.setOriention(3);
                            curOriention = 3;
                            sendCarCmd(0,0,0,keep2DoubleValue(3*convertSpeed(speedValue)*2),false);
                        }
                    }else{
                        if (curOriention != 1) {
                            handShake.setOriention(1);
                            curOriention = 1;
                            sendCarCmd(0,0,0,keep2DoubleValue(3*-convertSpeed(speedValue)*2),false);
                        }
                    }
                }
            }
        }
    }


    /**
     * Refreshes the on-screen rectangles of the four drawn arm pieces and reports whether any
     * overlaps touchViewRect, which is updated only on window focus changes.
     */
    public boolean checkTouch(){
        boolean result = false;
        joint2Rect.setEmpty();
        joint3Rect.setEmpty();
        joint4Rect.setEmpty();
        joint4_2Rect.setEmpty();
        joint2View.getGlobalVisibleRect(joint2Rect);
        joint3View.getGlobalVisibleRect(joint3Rect);
        joint4View.getGlobalVisibleRect(joint4Rect);
        joint4_2View.getGlobalVisibleRect(joint4_2Rect);
        if (Rect.intersects(joint2Rect,touchViewRect)) {
            Log.i("tellavan5", "joint2Rect包含");
            result = true;
        }
        if (Rect.intersects(joint3Rect,touchViewRect)) {
            Log.i("tellavan5", "joint3Rect包含");
            result = true;
        }
        if (Rect.intersects(joint4Rect,touchViewRect)) {
            Log.i("tellavan5", "joint4Rect包含");
            result = true;
        }
        if (Rect.intersects(joint4_2Rect,touchViewRect)) {
            Log.i("tellavan5", "joint4_2Rect包含");
            result = true;
        }
        Log.i("tellavan5", "touch rect:"+touchViewRect.toString());
        Log.i("tellavan5", "joint2Rect rect:"+joint2Rect.toString());
        Log.i("tellavan5", "joint3Rect rect:"+joint3Rect.toString());
        Log.i("tellavan5", "joint4Rect rect:"+joint4Rect.toString());
        return result;
    }

    /**
     * The home pose is sent before finishing, so it goes out before onPause disconnects.
     */
    @Override
    public void onBackPressed() {
        resetAllServo();
        finish();
    }

    /**
     * Routes clicks by view id: title, full screen, arm panel and camera source only change
     * visibility or URLs, while the back and reset buttons send the home pose.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.left_button:
                // The title bar's back button behaves like the system back key.
                resetAllServo();
                finish();
                break;
            //  截图
            case R.id.video_take_photo:
                // getBitmap reports success; the toast then shows the path from
                // SearchDeviceActivity.photofile_path.
                if(DisplayUtils.getBitmap(mVideoView) == true) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+ SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.reset_btn:
                resetAllServo();
                break;

            // Full screen hides the small video and title and reloads the current url, so it shows
            // whichever camera is selected.
            case R.id.fullscreen:

                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                mFullScreenVideoView.loadUrl(url);

                break;
            case R.id.fullscreen_back_button:
                // The title returns with cntTitle at 0, since the timer zeroes it while hidden,
                // giving a full 25 s before it hides again.
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.show_arm:
                // Toggles the arm panel, sliding it out or in.
                if(controlArmLayout.getVisibility() == View.VISIBLE){
                    Animation operatingAnim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(operatingAnim);
                }else{
                    Animation operatingAnim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_left_in);
                    controlArmLayout.setVisibility(View.VISIBLE);
                    controlArmLayout.setAnimation(operatingAnim);
                }
                break;
            case R.id.camera_switch:
                // Only the small view is reloaded; the full-screen view loads url when full screen opens.
                cameraDeep =! cameraDeep;
                url = "http://";
                url += _deviceIp;
                if (cameraDeep){
                    cameraSwitch.setImageResource(R.drawable.camera1);
                    url += ":8080/stream?topic=/astra_cam/rgb/image_raw&type=ros_compressed";
                    mVideoView.loadUrl(url);
                }else{
                    cameraSwitch.setImageResource(R.drawable.camera2);
                    url += ":8080/stream?topic=/gemini_camera/rgb/image_raw&type=ros_compressed";
                    mVideoView.loadUrl(url);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Repeated on every focus change: refreshes touchView's screen rectangle for checkTouch and
     * sets each arm section's pivot from its measured size, e.g. a 200 by 400 px joints1 gets
     * pivot (100, 370) from 0.5 and 0.925.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        touchViewRect.setEmpty();
        touchView.getGlobalVisibleRect(touchViewRect);

        joints3.setPivotX(joints3.getMeasuredWidth() * JOINT_3_CENTER_WIDTH);
        joints3.setPivotY(joints3.getMeasuredHeight() * JOINT_3_CENTER_HEIGHT);

        joints2.setPivotX(joints2.getMeasuredWidth() * JOINT_2_CENTER_WIDTH);
        joints2.setPivotY(joints2.getMeasuredHeight() * JOINT_2_CENTER_HEIGHT);

        joints1.setPivotX(joints1.getMeasuredWidth() * JOINT_4_CENTER_WIDTH);
        joints1.setPivotY(joints1.getMeasuredHeight() * JOINT_4_CENTER_HEIGHT);

    }

    /**
     * java.util.Timer runs its task on its own background thread; cancelled in onDestroy.
     */
    Timer timerShow = new Timer();

    /**
     * Half-second counter advanced by MSG_HALF_SECOND.
     */
    private int Heartbeat = 0;

    //每100毫秒：标题栏自动隐藏、心跳、滑块与长按处理
    private void SetTimerTaskShowHide() {

        // Every 100 ms from the start, this posts messages instead of acting, since views may only
        // be changed on the main thread; all arm and title changes happen in MsgCallBack.
        timerShow.schedule(new TimerTask() {
            public void run() {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle>250)  //25秒
                    {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }
                else cntTitle = 0;

                Message msgSendTask = new Message();
                msgSendTask.what = MSG_SEND_TASK;
                mHandler.sendMessage(msgSendTask);

                timerCnt++;
                if (timerCnt >=5){
                    //半秒钟处理一次
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }

                // While any slider is off centre, one sweep message per tick steps every
                // off-centre slider.
                boolean needSend = false;
                for (int x=0; x< hControlOriention.length;x++){

                    if(hControlOriention[x]==0 || hControlOriention[x]==2){
                        needSend = true;
                    }
                }

                if (needSend){
                    Message msg = new Message();
                    msg.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg);
                }

                // Hold detection: the counter passes 4 on the fifth tick, about 500 ms, after
                // which a repeat message is posted every tick until release clears the flags.
                if (plusPress && !isPlusLongClick) {
                    plusLongClickCnt++;
                    if (plusLongClickCnt > 4) {
                        isPlusLongClick = true;
                        plusLongClickCnt = 0;
                    }
                } else {
                    plusLongClickCnt = 0;
                }
                if (minusPress && !isMinusLongClick) {
                    minusLongClickCnt++;
                    if (minusLongClickCnt > 4) {
                        isMinusLongClick = true;
                        minusLongClickCnt = 0;
                    }
                } else {
                    minusLongClickCnt = 0;
                }
                if (isPlusLongClick){
                    Message msg = new Message();
                    msg.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(msg);
                }
                if (isMinusLongClick){
                    Message msg = new Message();
                    msg.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(msg);
                }

                // Camera buttons use a shorter threshold of more than 3 ticks, about 400 ms.
                if (cameraLeftMove && !isLongClick) {
                    leftLongClickCnt++;
                    if (leftLongClickCnt > 3) {
                        isLongClick = true;
                        leftLongClickCnt = 0;
                    }
                } else {
                    leftLongClickCnt = 0;
                }
                if (cameraRightMove && !isLongClick) {
                    rightLongClickCnt++;
                    if (rightLongClickCnt > 3) {
                        isLongClick = true;
                        rightLongClickCnt = 0;
                    }
                } else {
                    rightLongClickCnt = 0;
                }
                if (isLongClick){
                    Message msg = new Message();
                    msg.what = MSG_CONTROL_CAMERA;
                    mHandler.sendMessage(msg);
                }

            }
        }, 0, 100);
    }
}
