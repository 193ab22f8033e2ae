/*
 * Drives a wheeled car and a robot arm over a WebSocket from one screen, while a web view shows a
 * camera stream from the same device address. The joystick, turn buttons, tilt sensor and speed
 * bar all feed sendCarCmd, which remembers the last linear and angular values so each input can
 * change only its own part of the velocity. Arm buttons, sliding controllers, camera buttons and
 * flings step the shared sliderValues array through sendArmJoint, which first rotates an on-screen
 * arm preview and refuses the move if the preview overlaps the touch area. A 100 ms Timer thread
 * posts messages to a main-thread Handler, which turns held buttons and off-center controllers
 * into repeated steps and hides the title bar after a period without touches. The socket is
 * created in onResume and disconnected in onPause, so commands sent outside that span are dropped.
 */
package com.tellavan.wonderros.activity.ROSOrin;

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
import android.webkit.WebChromeClient;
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
import com.tellavan.wonderros.component.HandShakeX;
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
 * Receives joystick angles through onDirection, layout clicks through onClick and orientation
 * readings through onSensorChanged, all on the same instance state.
 */
public class ROSOrinControlActivity extends Activity implements HandShakeX.DirectionListener, View.OnClickListener, SensorEventListener {

    /**
     * Device address from the launching intent's "deviceip" extra; used for the stream URL on port
     * 8080 and for the WebSocket on port 9090.
     */
    private  String _deviceIp="";


    private WebView mVideoView;
    private WebView mFullScreenVideoView;
    private RelativeLayout fullScreenLayout;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private LinearLayout controlArmLayout;

    private ImageButton cameraSwitch;
    private SwitchButton switchButton;
    private RelativeLayout joints3,joints2,joints1;
    private ImageButton[] servosMinusButton = new ImageButton[5];
    private ImageButton[] servosPlusButton = new ImageButton[5];
    private SeekBar seekbar;
    private TextView tv_size1;
    private Button cameraLeft,cameraRight;
    private Button ibtn_left1 ,ibtn_right1;

    private Handler mHandler;

    /**
     * Message codes for mHandler; posts come from the Timer thread and from listeners, and
     * MsgCallBack handles them on the thread that created the Handler in onCreate.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;

    public static final int MSG_PLAYTYPE_SUCCESS= 7;
    public static final int MSG_PLAYTYPE_FAIL= 8;

    public static final int MSG_SEND_MOVE_COMMAND= 9;
    public static final int MSG_HORIZONTAL_SLIDER_CHANGE= 10;


    public static final int MSG_SERVO_PLUS= 11;
    public static final int MSG_SERVO_MINUS= 12;
    public static final int MSG_SWITCH_CLOSE= 13;
    public static final int MSG_CONTROL_CAMERA= 14;

    /**
     * Tilt thresholds in degrees, compared against orientation-sensor pitch (values[1]) and roll
     * (values[2]); roll between FORWARD_ANGLE and BACKWARD_ANGLE with pitch between RIGHT_ANGLE
     * and LEFT_ANGLE counts as level.
     */
    public static final int BACKWARD_ANGLE = 30;
    public static final int FORWARD_ANGLE = -15;
    public static final int LEFT_ANGLE = 15;
    public static final int RIGHT_ANGLE = -15;

    /**
     * Static copies of this screen's pixel size, written in onCreate; the web view scaling reads
     * MainActivity's sizes instead.
     */
    public static int screenHight=0;
    public static int screenWidth=0;


    private String url;

    /**
     * Timer ticks toward the half-second message; each arm button press also resets it, which
     * restarts the half-second count.
     */
    private int timerCnt = 0;
    /**
     * Ticks the title bar has stayed visible; touches reset it, and after more than 250 ticks the
     * bar is hidden.
     */
    private int cntTitle = 0;
    /**
     * Counts half-second messages; every seventh one calls updateVideoShow.
     */
    private int Heartbeat = 0;
    /**
     * Replaced with a new client in each onResume and disconnected in onPause; every send checks
     * isOpen first.
     */
    JWebSocketClient client;


    /**
     * One timer for the whole activity; its task is scheduled once in onCreate and the timer is
     * cancelled in onDestroy.
     */
    Timer timerShow = new Timer();
    private boolean msgNeedSend = true;
    private HandShakeX handShake;

    /**
     * Owner of car direction input; starts at -1, and onDirection claims it for the joystick view.
     */
    private int touchViewId = -1;
    private ImageView  joint2View,joint3View,joint4View,joint4_2View;

    private ImageView touchView;

    /**
     * Speed setting from the seek bar and preferences, shown as 10 or more; convertSpeed turns it
     * into the velocity magnitude.
     */
    private int speedValue = 80;
    /**
     * The five-entry arrays below share one index taken from each view's string tag: index 0 is
     * the base joint, 1 to 3 the following arm joints, 4 the claw, and index i uses the views
     * whose layout ids end in 5 - i.
     */
    private HorizontalController[] hControllers = new HorizontalController[5];
    private TextView[] textViews = new TextView[5];
    /**
     * Per-controller position: 0 left, 1 center, 2 right; any non-center value makes the timer
     * step that joint on every tick.
     */
    private int[] hControlOriention = new int[5];
    /**
     * Commanded angle of each joint in degrees, starting at 0; changed in steps of step, clamped
     * to a bound, or set to 0 by a double tap.
     */
    private int[] sliderValues = {0,0,0,0,0};


    private boolean cameraDeep = true;
    /**
     * Hold state of the plus and minus arm buttons: the press flags are set on ACTION_DOWN and
     * cleared on release, and the timer promotes a held press to a long click.
     */
    boolean isPlusLongClick = false;
    boolean isMinusLongClick = false;
    boolean plusPress = false;
    boolean minusPress = false;
    /**
     * Index of the plus or minus button last pressed, read by the handler for the repeated steps
     * of a long click.
     */
    private int plusId = 0;
    private int minusId = 0;
    private int plusLongClickCnt = 0;
    private int minusLongClickCnt = 0;

    /**
     * Degrees added or removed per step, for every joint and for camera pan.
     */
    private int step = 5;
    private SensorManager mSensorManager;
    private boolean controlMode = true; //true:手动模式   false:体感模式
    /**
     * curOriention is the tilt direction last shown on the joystick (0 to 3, or -2 for level), so
     * tilt commands go out only on change; curDirection is the last raw joystick angle, where -1
     * and -2 mean no direction.
     */
    private int curOriention = -2;
    private int curDirection = -2;

    private GestureDetector mGestureDetector=null;
    private Vibrator mVibrator;

    private  SharedPreferences sp;

    //视频截屏
    private Bitmap bmp;
    private FileOutputStream photofile;


    /**
     * A horizontal fling must cover more than 70 px at more than 500 px/s to pan the camera.
     */
    private static final int FLING_MIN_DISTANCE = 70;
    private static final int FLING_MIN_VELOCITY = 500;

    /**
     * Last values given to sendCarCmd as linear x, linear y and angular z; later commands reuse
     * them to keep the parts they do not change.
     */
    private double xPrev = 0;
    private double yPrev = 0;
    private double zPrev = 0;

    /**
     * Joint bounds in degrees; values are converted to radians only when sent.
     */
    private static final int JOINT1_MIN     =  -120; //底盘关节
    private static final int JOINT1_MAX     =  120;

    private static final int JOINT2_MIN     =  -90;  //大臂关节
    private static final int JOINT2_MAX     =  90;

    private static final int JOINT3_MIN     =  -120; //小臂关节
    private static final int JOINT3_MAX     =  120;

    private static final int JOINT4_MIN     =  -120; //机械爪关节
    private static final int JOINT4_MAX     =  90;

    private static final int SERVO_CLAW_MIN =  -48;  //舵机爪
    private static final int SERVO_CLAW_MAX =  72;

    /**
     * Camera pan bounds; pan steps sliderValues[0], the same entry the base joint buttons use.
     */
    private static final int JOINT6_MIN     =  -120; //摄像头关节
    private static final int JOINT6_MAX     =  120;

    private Matrix matrix = new Matrix();


    /**
     * Screen rectangles for the overlap test: touchViewRect is filled in onWindowFocusChanged, the
     * joint rectangles on each checkTouch call.
     */
    private Rect touchViewRect = new Rect();
    private Rect joint2Rect = new Rect();
    private Rect joint3Rect = new Rect();
    private Rect joint4Rect = new Rect();
    private Rect joint4_2Rect = new Rect();
    /**
     * When true, sendArmJoint skips the overlap refusal.
     */
    private boolean reseting = false;
    /**
     * Set while a camera button is down; the single isLongClick flag below serves both camera
     * buttons.
     */
    private boolean cameraLeftMove = false;
    private boolean cameraRightMove = false;

    private int leftLongClickCnt = 0;
    private int rightLongClickCnt = 0;
    boolean isLongClick;

    /**
     * True while a turn button is held, so a speed change re-sends the turn rate.
     */
    private boolean leftTurnning = false;
    private boolean rightTurnning = false;

    /**
     * Pivot of each preview part as a fraction of its measured size, applied in
     * onWindowFocusChanged; 0.5 with 0.95 puts the pivot at the horizontal center near the bottom.
     */
    private static final float JOINT_2_CENTER_WIDTH = 0.5f;
    private static final float JOINT_2_CENTER_HEIGHT = 0.95f;

    private static final float JOINT_3_CENTER_WIDTH = 0.5f;
    private static final float JOINT_3_CENTER_HEIGHT = 0.95f;

    private static final float JOINT_4_CENTER_WIDTH = 0.5f;
    private static final float JOINT_4_CENTER_HEIGHT = 0.925f;

    /**
     * Vertical scroll that centers the full-screen stream, computed in onCreate.
     */
    private int yPos = 0;



    /**
     * Looks up views, sets both web views' scales, wires every control listener, restores the
     * saved speed and starts the 100 ms timer; the socket is created in onResume instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rosorin_control);

        Log.e("VideoActivity", "onCreate");

        //动态获取屏幕长宽函数

        mHandler = new Handler(new MsgCallBack());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility","屏幕高："+screenHight);

        _deviceIp=getIntent().getStringExtra("deviceip");
        mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        mVideoView = (WebView) findViewById(R.id.video);


        // setInitialScale takes a percentage. With a 640x480 stream on a 2400x1080 screen, height
        // gives 1080*100/480 = 225 and width gives 2400*300/(640*4.2) ≈ 267.9, so the smaller 225
        // is used.
        double scale =  Math.min(MainActivity.screenHigh * 100.0 / MainActivity.videoHeight ,MainActivity.screenWidth * 3 * 100.0 / (MainActivity.videoWidth * 4.2));

        mVideoView.setInitialScale((int) scale);

        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);

        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);



        // Full screen takes the larger ratio so the frame covers the screen; with the same
        // numbers, max(225, 2400*100/640 = 375) gives 375.
        double fullScreenScale = Math.max(MainActivity.screenHigh * 100.0 / MainActivity.videoHeight ,MainActivity.screenWidth  * 100.0 / MainActivity.videoWidth );
        mFullScreenVideoView.setInitialScale((int) fullScreenScale);
        mFullScreenVideoView.setHorizontalScrollBarEnabled(false);


        // Overflowing height halved to center the frame: 480*375/100 = 1800 px, minus 1080 leaves
        // 720, so yPos is 360.
        double scaledHeight = MainActivity.videoHeight * fullScreenScale / 100;
        int dis = (int) scaledHeight - MainActivity.screenHigh;
        yPos = dis / 2;


        WebSettings webSettings = mFullScreenVideoView.getSettings();
        webSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小

        mFullScreenVideoView.setHorizontalScrollBarEnabled(false);
        //垂直滚动条不显示
        mFullScreenVideoView.setVerticalScrollBarEnabled(false);
        // The scroll to yPos is reapplied on each progress report strictly between 20 and 70.
        mFullScreenVideoView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.i("tellavan123", "progress:" + newProgress);
                if (newProgress > 20 && newProgress < 70){
                    mFullScreenVideoView.scrollTo(0, yPos);
                }

            }
        });


        joint2View = (ImageView) findViewById(R.id.joint_2);
        joint3View = (ImageView) findViewById(R.id.joint_3);
        joint4View = (ImageView) findViewById(R.id.joint_4);
        joint4_2View = (ImageView) findViewById(R.id.joint_4_2);

        touchView = (ImageView) findViewById(R.id.touch);

        joints3 = (RelativeLayout) findViewById(R.id.joints_3);
        joints2 = (RelativeLayout) findViewById(R.id.joints_2);
        joints1 = (RelativeLayout) findViewById(R.id.joints_1);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);


        /* 遥感控制 */
        RemoteControlView remoteControlView = (RemoteControlView) findViewById(R.id.rcv_remote);

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        handShake = (HandShakeX) findViewById(R.id.hand_shakex);
        handShake.setDirectionListener(this);

        controlArmLayout = (LinearLayout) findViewById(R.id.control_arm_layout);
        cameraSwitch = (ImageButton) findViewById(R.id.camera_switch);





        textViews[0] = (TextView) findViewById(R.id.slider5_value);
        textViews[1] = (TextView) findViewById(R.id.slider4_value);
        textViews[2] = (TextView) findViewById(R.id.slider3_value);
        textViews[3] = (TextView) findViewById(R.id.slider2_value);
        textViews[4] = (TextView) findViewById(R.id.slider1_value);

        // Labels start from sliderValues, all 0.
        for(int i=0; i<textViews.length; i++){
            textViews[i].setText(String.valueOf(sliderValues[i]));
        }


        // 0:左  1:中  2:右
        for(int i=0; i<hControlOriention.length; i++){
            // Every controller starts centered, so the timer sends no arm steps until one is
            // moved.
            hControlOriention[i] = 1;
        }

        hControllers[0] = (HorizontalController) findViewById(R.id.horizontal_controller5);
        hControllers[1] = (HorizontalController) findViewById(R.id.horizontal_controller4);
        hControllers[2] = (HorizontalController) findViewById(R.id.horizontal_controller3);
        hControllers[3] = (HorizontalController) findViewById(R.id.horizontal_controller2);
        hControllers[4] = (HorizontalController) findViewById(R.id.horizontal_controller1);

        for (int i=0; i<hControllers.length; i++){
            // The view's tag, parsed as an int, selects the hControlOriention entry that the timer
            // then acts on; an orientation outside 0..2 leaves the entry unchanged.
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View v, int orientiton) {
                    String tagId = (String) v.getTag();
                    int id = Integer.parseInt(tagId);
                    Message msg = new Message();
                    switch (orientiton){
                        case 0:
                            Log.d("tellavan1", "left");
                            hControlOriention[id] = 0;
                            break;
                        case 2:
                            Log.d("tellavan1", "right");
                            hControlOriention[id] = 2;
                            break;
                        case 1:
                            Log.d("tellavan1", "mid");
                            hControlOriention[id] = 1;
                            break;
                        default:
                            break;
                    }
                    mHandler.sendMessage(msg);
                }
            });
        }

        servosPlusButton[0] = (ImageButton) findViewById(R.id.right_5);
        servosPlusButton[1] = (ImageButton) findViewById(R.id.right_4);
        servosPlusButton[2] = (ImageButton) findViewById(R.id.right_3);
        servosPlusButton[3] = (ImageButton) findViewById(R.id.right_2);
        servosPlusButton[4] = (ImageButton) findViewById(R.id.right_1);



        // A tap steps once on release; a hold also gets repeated timer steps, and its release adds
        // one more step. Returning false lets the button's own touch handling run.
        for(int i=0; i<servosPlusButton.length; i++){
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    String tag = (String) view.getTag();
                    int id = Integer.parseInt(tag);
                    switch(event.getAction()){
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            isPlusLongClick = false;
                            if(plusPress){
                                servosPlus(id);
                            }
                            plusPress = false;
                            break;
                        case MotionEvent.ACTION_DOWN:
                            isPlusLongClick = false;
                            // Resetting timerCnt here also shifts the half-second message.
                            timerCnt  = 0;
                            plusId = id;
                            plusPress = true;
                            break;
                    }
                    return false;
                }
            });

        }

        servosMinusButton[0] = (ImageButton) findViewById(R.id.left_5);
        servosMinusButton[1] = (ImageButton) findViewById(R.id.left_4);
        servosMinusButton[2] = (ImageButton) findViewById(R.id.left_3);
        servosMinusButton[3] = (ImageButton) findViewById(R.id.left_2);
        servosMinusButton[4] = (ImageButton) findViewById(R.id.left_1);

        // Same scheme as the plus buttons, using minusPress, minusId and isMinusLongClick.
        for(int i=0; i<servosMinusButton.length; i++){
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    String tag = (String) view.getTag();
                    int id = Integer.parseInt(tag);
                    switch(event.getAction()){
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            isMinusLongClick = false;
                            if(minusPress){
                                servosMinus(id);
                            }
                            minusPress = false;
                            break;
                        case MotionEvent.ACTION_DOWN:
                            isMinusLongClick = false;
                            timerCnt  = 0;
                            minusPress = true;
                            minusId = id;
                            break;
                    }
                    return false;
                }
            });
        }

        ibtn_left1 = (Button) findViewById(R.id.ibtn_left1);
        // Held left turn: angular z is positive, six times the converted speed; at speed 80,
        // 0.3611 * 6 = 2.1666 rounds to 2.17. Linear x and y come from the last command, so a
        // joystick drive keeps going while turning.
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        //停
                        leftTurnning = false;
                        // Release zeroes only the turn rate.
                        sendCarCmd(xPrev, yPrev, 0, 0);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        //左转
                        leftTurnning = true;
                        double angularZ = keep2DoubleValue(convertSpeed(speedValue) * 6);
                        sendCarCmd(xPrev, yPrev, 0, angularZ);
                        break;
                }
                return false;
            }
        });

        ibtn_right1 = (Button) findViewById(R.id.ibtn_right1);
        // Same as the left button with a negative rate, such as -2.17 at speed 80.
        ibtn_right1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        //停
                        rightTurnning = false;
                        sendCarCmd(xPrev, yPrev, 0, 0);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        //右转
                        rightTurnning = true;
                        double angularZ = keep2DoubleValue(-convertSpeed(speedValue) * 6);
                        sendCarCmd(xPrev, yPrev, 0, angularZ);
                        break;
                }
                return false;
            }
        });

        // Speed lives under "rosorin_speed" in a private preferences file, 80 when absent.
        sp = getSharedPreferences("rosorin", MODE_PRIVATE);
        speedValue = sp.getInt("rosorin_speed", 80);


        seekbar = (SeekBar) findViewById(R.id.seekbar);
        tv_size1 = (TextView) findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(speedValue));
        // Bar progress p stands for speed p + 10. The listener is attached after this call, so
        // restoring the bar sends no command.
        seekbar.setProgress(speedValue - 10);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedValue = progress + 10;
                tv_size1.setText(String.valueOf(speedValue));

                // Saved on every change; commit writes before returning.
                sp.edit().putInt("rosorin_speed", speedValue).commit();
                // If the joystick holds a direction, it is re-sent at the new speed with the turn
                // rate in zPrev kept.
                if(curDirection != -2 && curDirection != -1){
                    sendCarCmd(getAheadValue(curDirection), getYawValue(curDirection), 0, zPrev);
                }
                if(leftTurnning){
                    double angularZ = keep2DoubleValue(convertSpeed(speedValue) * 6);
                    sendCarCmd(xPrev, yPrev, 0, angularZ);
                }else if(rightTurnning){
                    double angularZ = keep2DoubleValue(-convertSpeed(speedValue) * 6);
                    sendCarCmd(xPrev, yPrev, 0, angularZ);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        // Checked means tilt mode (controlMode false). Leaving tilt mode clears the joystick
        // indicator and stops the car.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                controlMode = !isChecked;
                if(!isChecked){
                    handShake.setOriention(-2);
                    curOriention = -2;
                    sendCarCmd(0, 0, 0, 0);
                }else{
                    //没有陀螺仪时关闭体感模式
                    if(!existGyroscope(getBaseContext())){
                        Toast.makeText(getBaseContext(), R.string.no_support_gravity_control, Toast.LENGTH_LONG).show();
                        // The switch is turned off through the handler, after this callback
                        // returns; that change then runs the unchecked branch and stops the car.
                        Message msg = new Message();
                        msg.what = MSG_SWITCH_CLOSE;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        });

        cameraLeft = (Button) findViewById(R.id.camera_left_btn);
        // A tap pans once on release; a hold of four timer ticks sets isLongClick, after which the
        // handler pans every tick, and release adds one more step.
        cameraLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        isLongClick = false;
                        if(cameraLeftMove){
                            servos1Minus();
                        }
                        cameraLeftMove = false;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraLeftMove = true;
                        break;
                }
                return false;
            }
        });

        cameraRight = (Button) findViewById(R.id.camera_right_btn);
        cameraRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        isLongClick = false;
                        if(cameraRightMove){
                            servos1Plus();
                        }
                        cameraRightMove = false;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraRightMove = true;
                        break;
                }
                return false;
            }
        });


        // The detector receives only touches on the preview web view, fed from setVideoViewTouch.
        mGestureDetector = new GestureDetector(this,mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);

        setVideoViewTouch();


        // Comes after the view lookups, because the task's first run is immediate and reads
        // titleLayout and the control arrays.
        SetTimerTaskShowHide();

    }

    /**
     * Reports whether the platform returns a default gyroscope; in this class it gates switching
     * into tilt mode.
     */
    public static boolean existGyroscope(Context context) {
        // 检查设备是否可以使用陀螺仪类传感器
        SensorManager sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor defaultSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (defaultSensor != null) {
            return true;
        }
        return false;
    }

    /**
     * Touches on the layout around the video show the title bar and restart its hide count.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        // Returning true consumes the touch, so the preview WebView does not scroll or zoom; a
        // touch feeds the gesture detector and hides the arm panel.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mGestureDetector.onTouchEvent(motionEvent);
                if(controlArmLayout.getVisibility() == View.VISIBLE) {
                    //隐藏动画
                    Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animation);
                }
                return true;
            }
        });
    }

    /**
     * 保留两位小数
     * @param value
     * @return
     */
    private double keep2DoubleValue(double value){
        // Rounds half up, e.g. 36.1055 -> 36.11.
        BigDecimal bigDecimal = new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP);//将value保留2位小数点，四舍五入
        return bigDecimal.doubleValue();
    }

    /**
     * 30 ms buzz used as feedback at a bound or on a refused move; skipped when no vibrator
     * service was returned.
     */
    private void playVibrator(){
        if(mVibrator != null){
            mVibrator.vibrate(30);
        }
    }


    /**
     * Joystick callback. It passes when touchViewId is not positive (it starts at -1) or already
     * belongs to the joystick, claiming it on first use; any other positive owner blocks it. The
     * method is synchronized on the activity.
     */
    @Override
    public synchronized void onDirection(int orientation) {

        if(touchViewId != R.id.hand_shake){
            if(touchViewId > 0){
                return;
            }
            touchViewId = R.id.hand_shake;
        }
        sendOrientionCmd(orientation);
    }

    /**
     * Ignored in tilt mode. Angles within 15 degrees of an axis snap to it: 350 and 14 become 0,
     * 80 becomes 90, while 15 stays 15. The stop codes -1 and -2 zero linear motion but keep the
     * turn rate in zPrev.
     */
    private void sendOrientionCmd(int orientation){
        if(!controlMode){
            return;
        }
        curDirection = orientation;

        if(orientation!= -2 && orientation!= -1){

            if(orientation> 345 || orientation < 15){
                orientation = 0;
            }else if(orientation > 75 && orientation < 105){
                orientation  = 90;
            }else if(orientation >165 &&orientation<195){
                orientation  = 180;
            }else if(orientation>255&&orientation<285){
                orientation = 270;
            }
            Log.e("tellavan2","修复后的direction:"+orientation);
            Log.e("tellavan2", "x:" + getAheadValue(orientation));
            Log.e("tellavan2", "yaw:" + getYawValue(orientation));
            sendCarCmd(getAheadValue(orientation), getYawValue(orientation), 0, zPrev);

        }else{
            //停止
            Log.e("tellavan2", "停止");
            sendCarCmd(0, 0, 0, zPrev);
        }


    }




    /**
     * Forward part of a joystick angle: 90 gives full speed, 270 full speed backward, 0 and 180
     * about zero. At speed 80, 45 gives 0.3611 * sin(45/57.3) ≈ 0.255, rounded to 0.26. Angles
     * outside 0..360, such as the stop codes, give 0.
     */
    private double getAheadValue(int orientation){
        double linearX = 0;
        double speedVal;
        speedVal = convertSpeed(speedValue);
        if(orientation >= 0 && orientation <= 90){
            linearX = speedVal * Math.sin(getRadians(orientation));
        }else if(orientation > 90 && orientation <= 180){
            linearX = speedVal * Math.sin(getRadians(180 - orientation));
        }else if(orientation > 180 && orientation <= 270){
            linearX = -speedVal * Math.cos(getRadians(270 - orientation));
        }else if(orientation >270 && orientation <=360){
            linearX = -speedVal * Math.sin(getRadians(360- orientation));
        }else{
            linearX = 0;
        }

        linearX = keep2DoubleValue(linearX);

        return linearX;
    }
    /**
     * Sideways part, sent as linear y: 0 gives minus full speed, 180 plus full speed, 90 and 270
     * about zero. At speed 80, orientation 0 gives -0.3611 * cos(0), rounded to -0.36, and 45
     * gives -0.26.
     */
    private double getYawValue(int orientation){
        double linearY = 0;
        double speedVal;

        speedVal = convertSpeed(speedValue);
        if(orientation >= 0 && orientation <= 90){
            linearY = -speedVal * Math.cos(getRadians(orientation));
        }else if(orientation > 90 && orientation <= 180){
            linearY = speedVal * Math.cos(getRadians(180 - orientation));
        }else if(orientation > 180 && orientation <= 270){
            linearY = speedVal * Math.sin(getRadians(270 - orientation));
        }else if(orientation >270 && orientation <=360){
            linearY = -speedVal * Math.cos(getRadians(360- orientation));
        }else{
            linearY = 0;
        }

        linearY = keep2DoubleValue(linearY);

        return linearY;
    }

    /**
     * Records the values first, so they change even when nothing is sent. The text published is
     * {op:publish, topic:/controller/cmd_vel, msg:{linear:{x,y,z}, angular:{x:0,y:0,z}}}. Called
     * on the UI thread and once on the connect thread from onResume; exceptions from building or
     * sending are caught and dropped.
     */
    public void sendCarCmd(double linearxValue, double linearyValue, double linearzValue, double angularZValue) {
        xPrev = linearxValue;
        yPrev = linearyValue;
        zPrev = angularZValue;
        try {
            JSONObject topData = new JSONObject();
            topData.put("op", "publish");
            topData.put("topic", "/controller/cmd_vel");
            JSONObject msgData = new JSONObject();
            JSONObject linearData = new JSONObject();
            JSONObject angularData = new JSONObject();
            linearData.put("x", linearxValue);
            linearData.put("y", linearyValue);
            linearData.put("z", linearzValue);
            angularData.put("x", 0.0);
            angularData.put("y", 0.0);

            angularData.put("z", angularZValue);
            msgData.put("linear", linearData);
            msgData.put("angular", angularData);
            topData.put("msg", msgData);
            Log.i("tellavan3",topData.toString());
            if(client != null && client.isOpen()) {
                client.send(topData.toString());
            } else {
                Log.i("tellavan", "socket error");
            }


        } catch(Exception e){

        }

    }


    /**
     * One minus step. For indices 2 and 3 it raises the angle, for the others it lowers it. At the
     * bound in that direction it clamps and vibrates; otherwise the stepped value is stored only
     * if sendArmJoint accepts it. Example: index 1 at -85 sends and stores -90; the next press
     * finds -90 not above -90 and only vibrates.
     */
    private void servosMinus(int id){
        // Defaults used for an index outside 0..4.
        int max = JOINT1_MAX, min = JOINT1_MIN;
        switch (id) {
            case 0://底盘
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
            case 3://机械爪
                min = JOINT4_MIN;
                max = JOINT4_MAX;
                break;
            case 4://舵机爪
                min = SERVO_CLAW_MIN;
                max = SERVO_CLAW_MAX;
                break;
            default:
                break;
        }
        if(id == 3 || id == 2){
            if(sliderValues[id] < max) {
                if(sendArmJoint(id, sliderValues[id] + step, 100)){
                    sliderValues[id] += step;
                }
            }else{
                sliderValues[id] = max;
                playVibrator();
            }
        }else{
            if(sliderValues[id] > min ) {
                if(sendArmJoint(id, sliderValues[id] - step, 100)){
                    sliderValues[id] -= step;
                }
            }else{
                sliderValues[id] = min;
                playVibrator();
            }

        }


        textViews[id].setText(String.valueOf(sliderValues[id]));
    }
    /**
     * One plus step, the reverse of servosMinus: indices 2 and 3 go down toward their minimum, the
     * others up toward their maximum. Example: index 3 at -115 sends and stores -120; the next
     * press only vibrates.
     */
    private void servosPlus(int id){
        int max = JOINT1_MAX, min = JOINT1_MIN;

        switch (id) {
            case 0://底盘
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
            case 3://机械爪
                min = JOINT4_MIN;
                max = JOINT4_MAX;
                break;
            case 4://舵机爪
                min = SERVO_CLAW_MIN;
                max = SERVO_CLAW_MAX;
                break;
            default:
                break;
        }
        if(id == 3 || id == 2){
            if(sliderValues[id] > min) {
                if(sendArmJoint(id, sliderValues[id] - step, 100)){
                    sliderValues[id] -= step;
                }
            }else{
                sliderValues[id] = min;
                playVibrator();
            }
        }else{
            if(sliderValues[id] < max ) {
                if(sendArmJoint(id, sliderValues[id] + step, 100)){
                    sliderValues[id] += step;
                }
            }else{
                playVibrator();
                sliderValues[id] = max;
            }
        }

        textViews[id].setText(String.valueOf(sliderValues[id]));
    }
    /**
     * Camera pan turns the base joint, so it steps sliderValues[0], the value the base buttons
     * step, within JOINT6 limits. Unlike the arm buttons, the value is updated before sending,
     * whatever sendArmJoint returns.
     */
    private void servos1Minus(){
        if(sliderValues[0] > JOINT6_MIN ) {
            sliderValues[0] -= step;
            sendArmJoint(0, sliderValues[0], 20);
        }else{
            sliderValues[0] = JOINT6_MIN;
            playVibrator();
        }
        textViews[0].setText(String.valueOf(sliderValues[0]));
    }
    /**
     * Mirror of servos1Minus toward JOINT6_MAX.
     */
    private void servos1Plus(){
        if(sliderValues[0] < JOINT6_MAX ) {
            sliderValues[0] += step;
            sendArmJoint(0, sliderValues[0], 20);
        }else{
            sliderValues[0] = JOINT6_MAX;
            playVibrator();
        }
        textViews[0].setText(String.valueOf(sliderValues[0]));
    }


    /**
     * Builds the stream URL, adding the stream size from MainActivity when recvFlag is set, loads
     * it, and creates a fresh socket client whose incoming messages are only logged. Connecting
     * runs on a separate thread, followed by a 500 ms pause and a zero-velocity command.
     * Orientation events are registered at game rate but acted on only in tilt mode.
     */
    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp;
        if(MainActivity.recvFlag){
            url += ":8080/stream?topic=/depth_cam/rgb/image_raw&width="+ MainActivity.videoWidth +"&height="+ MainActivity.videoHeight;
        }else {
            url += ":8080/stream?topic=/depth_cam/rgb/image_raw";
        }

        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0x00000000);
        URI uri = URI.create("ws://"+_deviceIp+":9090");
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
                    client.connectBlocking();
                    Thread.sleep(500);
                    sendCarCmd(0, 0, 0, 0);
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.start();
        super.onResume();

        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onStop() {
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        mSensorManager.unregisterListener(this);
        // Tilt input stops here, so the car is stopped before the connection closes.
        sendCarCmd(0, 0, 0, 0);
        // The next onResume creates a new client.
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();

    }

    /**
     * The timer is cancelled before the handler queue is cleared, so no new messages arrive after
     * the queue is emptied. Loading an empty page ends each stream before its view is destroyed.
     */
    @Override
    protected void onDestroy() {
        this.timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;



        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;
        mHandler.removeCallbacksAndMessages(null);

        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * Speed 80 gives 80/2.25 + 0.55 = 36.1056, rounded to 36.11, divided by 100 = 0.3611; speed 10
     * gives 0.0499 and 100 gives 0.4499. The division comes after rounding, so the result can have
     * four decimals.
     */
    private double convertSpeed(int speed){//将10~100的速度值换算为运动速度
        return keep2DoubleValue(speed * (1 / 2.25) + 0.55) / 100;
    }

    /**
     * Puts the preview back to the stored angles after a refused move; only indices 1 to 3 have
     * preview parts.
     */
    private void backServo(){

        for(int i=0; i<5; i++){
            setJointAngle(i, sliderValues[i]);
        }
    }

    /**
     * Rotates the on-screen arm preview about the pivots set in onWindowFocusChanged: index 1
     * turns joints3 the opposite way, 2 turns joints2, 3 turns joints1; indices 0 and 4 have no
     * preview part.
     */
    private void setJointAngle(int id, int value){
        switch(id) {
            case 1:
                joints3.setRotation(-value);
                break;
            case 2:
                joints2.setRotation( value);
                break;
            case 3:
                joints1.setRotation( value);
                break;
            default:
                break;
        }
    }

    /**
     * Runs on each timer tick while a controller is off center: right (2) acts like a plus button
     * and left (0) like a minus button for that index, with the same reversal for indices 2 and 3
     * and the same bounds. Each off-center controller steps once per tick; centered ones keep
     * their labels.
     */
    private void controlArm(){

        for(int i = 0; i<hControlOriention.length; i++){
            int max = JOINT1_MAX, min = JOINT1_MIN;
            switch (i) {
                case 0://底盘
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
                case 3://机械爪
                    min = JOINT4_MIN;
                    max = JOINT4_MAX;
                    break;
                case 4://舵机爪
                    min = SERVO_CLAW_MIN;
                    max = SERVO_CLAW_MAX;
                    break;
                default:
                    break;
            }
            if(i == 3 || i == 2 ){
                if(hControlOriention[i] == 2) {
                    if (sliderValues[i] > min) {
                        if (sendArmJoint(i, sliderValues[i] - step, 100)) {
                            sliderValues[i] -= step;
                        }
                    } else {
                        sliderValues[i] = min;
                        playVibrator();
                    }
                    textViews[i].setText(String.valueOf(sliderValues[i]));
                }else if(hControlOriention[i] == 0){
                    if(sliderValues[i] < max) {
                        if(sendArmJoint(i, sliderValues[i] + step, 100)){
                            sliderValues[i] += step;
                        }
                    }else{
                        sliderValues[i] = max;
                        playVibrator();
                    }

                    textViews[i].setText(String.valueOf(sliderValues[i]));
                }
            }else {

                if (hControlOriention[i] == 2) {
                    if (sliderValues[i] < max) {
                        if (sendArmJoint(i, sliderValues[i] + step, 100)) {
                            sliderValues[i] += step;
                        }
                    } else {
                        sliderValues[i] = max;
                        playVibrator();
                    }

                    textViews[i].setText(String.valueOf(sliderValues[i]));

                } else if (hControlOriention[i] == 0) {
                    if (sliderValues[i] > min) {
                        if (sendArmJoint(i, sliderValues[i] - step, 100)) {
                            sliderValues[i] -= step;
                        }
                    } else {
                        sliderValues[i] = min;
                        playVibrator();
                    }
                    textViews[i].setText(String.valueOf(sliderValues[i]));
                }
            }

        }
    }

    /**
     * Moves the preview first and tests it against the touch area; on overlap, unless reseting is
     * set, the preview is restored, the phone vibrates and false is returned with nothing sent.
     * Otherwise it publishes the angle in radians, rounded to two decimals, with the given
     * duration: index 1 at 45 sends data 0.79. It then returns true whether or not the socket was
     * open.
     */
    private boolean sendArmJoint(int id, int value, int duration){
        try {
            setJointAngle(id, value);
            if(checkTouch() && !reseting){
                backServo();
                playVibrator();
                return false;
            }

            String topicStr;
            // Index 4 has its own topic; indices 0 to 3 map to joint1 to joint4.
            if (id == 4) {//舵机爪
                topicStr = "/r_joint_controller/command_duration";
            } else {
                topicStr = "/joint" + (id + 1) + "_controller/command_duration";
            }
            JSONObject topData1 = new JSONObject();
            topData1.put("op", "publish");
            topData1.put("topic", topicStr);
            JSONObject msgData1 = new JSONObject();
            msgData1.put("data", keep2DoubleValue(getRadians(value)));
            msgData1.put("duration", duration);
            topData1.put("msg", msgData1);
            Log.i("tellavan3",topData1.toString());
            if(client != null && client.isOpen()) {
                client.send(topData1.toString());
            }

        } catch(Exception e){

        }
        return true;
    }

    /**
     * Tilt mode only. Inside the level band the car stops once. Otherwise z is how far roll is
     * past its threshold and y how far pitch is past its own, and the larger decides. Example:
     * roll -40 and pitch 20 give z = 25 and y = 5, so forward with indicator 0. A direction is
     * sent only when it differs from curOriention, with the turn rate zeroed.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        if (!controlMode) {
            float[] values = event.values;
            int sensorType = event.sensor.getType();

            switch (sensorType) {
                case Sensor.TYPE_ORIENTATION:

                    if (values[2] > FORWARD_ANGLE && values[2] < BACKWARD_ANGLE && values[1] < LEFT_ANGLE && values[1] > RIGHT_ANGLE){//屏幕水平状态: 速度设为0
                        if(curOriention != -2){
                            handShake.setOriention(-2);
                            curOriention = -2;
                            sendCarCmd(0, 0, 0, 0);

                        }
                    }else{
                        float z = 0;
                        float y = 0;
                        if(values[2] > 30){
                            z = Math.abs(values[2] - BACKWARD_ANGLE);
                        }else if (values[2] < -15){
                            z = Math.abs(values[2] - FORWARD_ANGLE);
                        }

                        if(values[1] < -15){
                            y = Math.abs(values[1] - RIGHT_ANGLE);
                        }else if(values[1] > 15){
                            y = Math.abs(values[1] - LEFT_ANGLE);
                        }
                        if(z > y){
                            // Roll beyond the negative threshold means forward; beyond the
                            // positive one, z no longer matches this distance, so it means
                            // backward.
                            if(z == Math.abs(values[2] - FORWARD_ANGLE)){
                                if(curOriention != 0){
                                    handShake.setOriention(0);
                                    curOriention = 0;
                                    sendCarCmd(getAheadValue(90), getYawValue(90), 0, 0);

                                }
                            }else{
                                if(curOriention != 2){
                                    handShake.setOriention(2);
                                    curOriention = 2;
                                    sendCarCmd(getAheadValue(270), getYawValue(270), 0, 0);

                                }
                            }

                        }else{
                            // Pitch above 15 sends orientation 180, positive linear y, shown as 3;
                            // pitch below -15 sends orientation 0, negative linear y, shown as 1.
                            if(y == Math.abs(values[1] - LEFT_ANGLE)){
                                if(curOriention != 3){
                                    handShake.setOriention(3);
                                    curOriention = 3;
                                    sendCarCmd(getAheadValue(180), getYawValue(180), 0, 0);
                                }
                            }else{
                                if(curOriention != 1){
                                    handShake.setOriention(1);
                                    curOriention = 1;
                                    sendCarCmd(getAheadValue(0), getYawValue(0), 0, 0);
                                }
                            }
                        }

                    }

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /* 下面是手势识别*/
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        // Any touch on the preview shows the title bar and restarts its hide count.
        @Override
        public boolean onDown(MotionEvent motionEvent) {


            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
            Log.i("tellavan6", "onShowPress: " + motionEvent.toString());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            Log.i("tellavan6", "onSingleTapUp: " + motionEvent.toString());
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            Log.i("tellavan6", "onScroll: " + motionEvent.toString() + ", " + motionEvent1.toString());
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            Log.i("tellavan6", "onLongPress: " + motionEvent.toString());
        }

        // A fast horizontal swipe pans the camera one step: rightward calls servos1Plus, leftward
        // servos1Minus.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("tellavan7", "onFling: " + absSeft(e1.getX(), e2.getX()) + "---" + velocityX);
            if (absSeft(e1.getX(), e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                if(e2.getX() > e1.getX()){
                    servos1Plus();
                }else {
                    servos1Minus();
                }
                if(!msgNeedSend){
                    msgNeedSend = true;
                    playVibrator();
                }

            }
            return false;
        }
    };

    /**
     * Absolute difference of two coordinates.
     */
    private float absSeft(float xa, float xb){
        if(xa> xb){
            return xa - xb;
        }else{
            return xb -xa;
        }
    }

    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            Log.i("tellavan6", "onSingleTapConfirmed: " + motionEvent.toString());
            return false;
        }

        // Centers the base joint: the stored value becomes 0 before the send, which uses a 1000
        // duration and no bound check.
        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            Log.i("tellavan6", "onDoubleTap: " + motionEvent.toString());
            sliderValues[0] = 0;
            sendArmJoint(0, sliderValues[0], 1000);
            textViews[0].setText(String.valueOf(sliderValues[0]));
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            Log.i("tellavan6", "onDoubleTapEvent: " + motionEvent.toString());
            return false;
        }
    };

    /**
     * Reads the current screen rectangles of the four preview parts and reports whether any
     * intersects touchViewRect. Each rectangle is cleared first, so a call starts from empty
     * rectangles rather than those of the previous call.
     */
    public boolean checkTouch(){

        joint2Rect.setEmpty();
        joint3Rect.setEmpty();
        joint4Rect.setEmpty();
        joint4_2Rect.setEmpty();

        joint2View.getGlobalVisibleRect(joint2Rect);
        joint3View.getGlobalVisibleRect(joint3Rect);
        joint4View.getGlobalVisibleRect(joint4Rect);
        joint4_2View.getGlobalVisibleRect(joint4_2Rect);
        boolean touched = false;

        if(Rect.intersects(joint2Rect, touchViewRect)){
            Log.i("tellavan5","joint2Rect包含");
            touched = true;
        }
        if(Rect.intersects(joint3Rect, touchViewRect)){
            Log.i("tellavan5","joint3Rect包含");
            touched = true;
        }
        if(Rect.intersects(joint4Rect, touchViewRect)){
            Log.i("tellavan5","joint4Rect包含");
            touched = true;
        }
        if(Rect.intersects(joint4_2Rect, touchViewRect)){
            Log.i("tellavan5","joint4_2Rect包含");
            touched = true;
        }

        Log.i("tellavan5","touch rect:" + touchViewRect.toString());
        Log.i("tellavan5","joint2Rect rect:" + joint2Rect.toString());
        Log.i("tellavan5","joint3Rect rect:" + joint3Rect.toString());
        Log.i("tellavan5","joint4Rect rect:" + joint4Rect.toString());

        return touched;
    }


    /**
     * Divides by 57.3, close to 180/π, so 90 gives about 1.5707.
     */
    private double getRadians(int degress){
        return degress/57.3;
    }
    @Override
    public void onBackPressed() {
        finish();
    }
    /**
     * Dispatches by view id; show_arm toggles the arm panel with slide-in and slide-out
     * animations.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.left_button:    //点击返回键
                finish();
                break;
            case R.id.show_arm:
                if(controlArmLayout.getVisibility() == View.VISIBLE) {
                    //隐藏动画
                    Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(animation);
                }else{
                    //显示动画
                    Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_left_in);
                    controlArmLayout.setVisibility(View.VISIBLE);
                    controlArmLayout.setAnimation(animation);
                }
                break;
            case R.id.fullscreen:
                // Full screen blanks the preview page and loads the same URL into the full-screen
                // view, so one stream is loaded at a time; the back button does the reverse.
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                mFullScreenVideoView.loadUrl(url);
                break;
            case R.id.fullscreen_back_button:
                mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                mVideoView.loadUrl(url);
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
            {
                // On success the toast shows the save path from SearchDeviceActivity.
                boolean res = DisplayUtils.getBitmap(mVideoView);
                if(res){
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Runs on each focus change, after layout, so measured sizes exist. It records the touch area
     * used by checkTouch and sets each preview pivot: a part 200 px wide and 400 px high with the
     * JOINT_2 fractions pivots at (100, 380). Until the first call, touchViewRect is empty.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        touchViewRect.setEmpty();
        touchView.getGlobalVisibleRect(touchViewRect);
        // 设置各关节的旋转中心
        joints3.setPivotX(joints3.getMeasuredWidth() * JOINT_2_CENTER_WIDTH);
        joints3.setPivotY(joints3.getMeasuredHeight() * JOINT_2_CENTER_HEIGHT);
        joints2.setPivotX(joints2.getMeasuredWidth() * JOINT_3_CENTER_WIDTH);
        joints2.setPivotY(joints2.getMeasuredHeight() * JOINT_3_CENTER_HEIGHT);
        joints1.setPivotX(joints1.getMeasuredWidth() * JOINT_4_CENTER_WIDTH);
        joints1.setPivotY(joints1.getMeasuredHeight() * JOINT_4_CENTER_HEIGHT);
    }



    /**
     * Runs on the thread that created mHandler in onCreate, so view and slider changes requested
     * by timer ticks happen there. Codes without a case fall to default; every message returns
     * true.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    //隐藏标题栏
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Fires on every seventh half-second message, about every 3.5 s.
                    if (Heartbeat > 6) {
                        Heartbeat = 0;
                        updateVideoShow();
                    }
                    break;
                case  MSG_PLAYTYPE_SUCCESS:

                    break;

                case MSG_HORIZONTAL_SLIDER_CHANGE:
                    controlArm();
                    break;

                case MSG_SERVO_PLUS:
                    servosPlus(plusId);
                    break;
                case MSG_SERVO_MINUS:
                    servosMinus(minusId);
                    break;
                case MSG_SWITCH_CLOSE:
                    switchButton.setChecked(false);

                    break;
                case MSG_CONTROL_CAMERA:
                    // Only a held camera button pans here; a tap pans once on release.
                    if(isLongClick){
                        if(cameraLeftMove){
                            servos1Minus();
                        } else if(cameraRightMove){
                            servos1Plus();
                        }
                    }
                    break;
                default:
                    break;

            }
            return true;
        }
    }

    /**
     * 设置定时器，完成程序中的一些任务的处理
     */
    private void SetTimerTaskShowHide() {
        // Runs every 100 ms on the Timer thread; it reads titleLayout's visibility and shared
        // flags and changes views only by posting messages.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // More than 250 ticks, about 25 s of visibility.
                    if (cntTitle > 250) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                Message msg1 = new Message();
                msg1.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg1);

                timerCnt++;

                // Five ticks of 100 ms.
                if(timerCnt >= 5) {//每过半秒执行一次
                    Message msg2 = new Message();
                    msg2.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg2);
                    timerCnt = 0;
                }

                boolean controlArmMove = false;
                for(int i = 0; i < hControlOriention.length; i++){
                    if(hControlOriention[i] == 0
                            || hControlOriention[i] == 2){
                        controlArmMove = true;
                    }
                }
                if(controlArmMove){
                    Message msg = new Message();
                    msg.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg);
                }

                // A held arm button becomes a long click once the count exceeds 4, after five
                // ticks or about 500 ms; from then on a step message goes out every tick until
                // release. Ticks without a press zero the count, so each press starts from 0.
                if(plusPress && !isPlusLongClick){//按住加按钮不放时，开启加按钮长按状态
                    plusLongClickCnt = plusLongClickCnt + 1;
                    if(plusLongClickCnt > 4){
                        plusLongClickCnt = 0;
                        isPlusLongClick = true;
                    }
                } else{
                    plusLongClickCnt = 0;
                }
                if(minusPress && !isMinusLongClick){//按住减按钮不放时，开启减按钮长按状态
                    minusLongClickCnt = minusLongClickCnt + 1;
                    if(minusLongClickCnt > 4){
                        minusLongClickCnt = 0;
                        isMinusLongClick = true;
                    }
                } else{
                    minusLongClickCnt = 0;
                }
                if(isPlusLongClick){
                    Message msg = new Message();
                    msg.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(msg);
                }
                if(isMinusLongClick){
                    Message msg = new Message();
                    msg.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(msg);
                }

                // Camera buttons need the count to exceed 3, four ticks or about 400 ms.
                if(cameraLeftMove && !isLongClick){//按住摄像头左按钮不放时，开启长按状态
                    leftLongClickCnt = leftLongClickCnt + 1;
                    if(leftLongClickCnt > 3){
                        leftLongClickCnt = 0;
                        isLongClick = true;
                    }
                } else{
                    leftLongClickCnt = 0;
                }
                if(cameraRightMove && !isLongClick){//按住摄像头右按钮不放时，开启长按状态
                    rightLongClickCnt = rightLongClickCnt + 1;
                    if(rightLongClickCnt > 3){
                        rightLongClickCnt = 0;
                        isLongClick = true;
                    }
                } else{
                    rightLongClickCnt = 0;
                }
                if(isLongClick){//长按时持续转动摄像头
                    Message msg = new Message();
                    msg.what = MSG_CONTROL_CAMERA;
                    mHandler.sendMessage(msg);
                }

            }
        };
        // First run at once, then every 100 ms.
        this.timerShow.schedule(task, 0, 100);
    }

    private void updateVideoShow(){
    }

}
