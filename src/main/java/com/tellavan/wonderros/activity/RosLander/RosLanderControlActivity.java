/*
 * Runs the remote-control screen for a wheeled robot with an arm. It shows a camera stream in a
 * WebView and sends JSON "publish" messages over a WebSocket: velocity commands on one topic and
 * joint angles on per-joint topics. Driving input comes from the joystick, two hold-to-turn
 * buttons, a speed bar and, in tilt mode, the orientation sensor. Arm input comes from plus/minus
 * buttons, horizontal controllers, camera-pan buttons and fling or double-tap gestures on the
 * video. A 50 ms Timer thread counts ticks and posts messages to mHandler, which repeats arm steps
 * on the UI thread. sliderValues holds each joint's last accepted angle in degrees and is shared
 * by every arm path; onResume opens the connection and then resets the arm.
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
 * Joystick directions arrive through onDirection, orientation readings through onSensorChanged,
 * and view clicks through onClick, which switches on the clicked view's id.
 */
public class RosLanderControlActivity extends Activity implements HandShakeX.DirectionListener, View.OnClickListener,SensorEventListener {
    /**
     * Tilt dead zone in degrees. Readings with z between -15 and 30 and y between -15 and 15 mean
     * "stop"; a reading past a bound picks a direction in onSensorChanged.
     */
    public static final int LEFT_ANGLE = 15, FORWARD_ANGLE = -15,RIGHT_ANGLE = -15, BACKWARD_ANGLE = 30;
    /**
     * Joint limits in degrees, chosen per slider index by a switch in servosPlus, servosMinus and
     * controlArm. Index 1 and index 5 both keep the JOINT2 pair that the switch starts with.
     */
    private static final int JOINT1_MAX = 120, JOINT2_MAX = 90, JOINT3_MAX = 120, JOINT4_MAX =110, JOINT5_MAX = 90, JOINT6_MAX = 120,
            JOINT1_MIN = -120, JOINT2_MIN = -90, JOINT3_MIN = -120, JOINT4_MIN = -115, JOINT5_MIN = -90, JOINT6_MIN = -120,
            SERVO_CLAW_MAX = 120, SERVO_CLAW_MIN = 0;
    /**
     * Message codes posted to mHandler, mostly from the timer thread. MsgCallBack dispatches on
     * them, so each handled code must stay distinct.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1, MSG_HIDE_HANDSHAKE = 2, MSG_HIDE_ATTITUDE = 4, MSG_DISTANCE_UPDATA = 6,
            MSG_SEND_TASK = 3, MSG_HALF_SECOND = 5, MSG_PLAYTYPE_SUCCESS = 7, MSG_PLAYTYPE_FAIL = 8, MSG_SEND_MOVE_COMMAND = 9,
            MSG_HORIZONTAL_SLIDER_CHANGE = 10, MSG_SERVO_PLUS = 11, MSG_SERVO_MINUS = 12, MSG_SWITCH_CLOSE = 13;
    public static final int MSG_CONTROL_CAMERA = 14,MSG_LOAD_VIDEO = 15;

    /**
     * Pivot positions as fractions of a layout's measured size, applied in onWindowFocusChanged.
     * For example, a layout 200 px tall with fraction 0.95 gets its pivot at y = 190.
     */
    private static final float JOINT_2_CENTER_WIDTH = 0.5f, JOINT_2_CENTER_HEIGHT = 0.95f, //关节2中心点位置(比例)
            JOINT_3_CENTER_WIDTH = 0.5f, JOINT_3_CENTER_HEIGHT = 0.95f,
            JOINT_4_CENTER_WIDTH = 0.5f, JOINT_4_CENTER_HEIGHT = 0.925f;
    /**
     * Read from the launching Intent's "deviceip" extra; onResume and the camera switch build the
     * HTTP stream URL and the WebSocket URL from it.
     */
    private String _deviceIp = "";
    private WebView mVideoView, mFullScreenVideoView;
    private RelativeLayout titleLayout, joints1,joints2,joints3, fullScreenLayout;
    private LinearLayout controlArmLayout, videoLayout;
    private HandShakeX handShake;
    private ImageButton cameraSwitch;

    /**
     * Counts 50 ms timer ticks; reaching 10 posts MSG_HALF_SECOND. The plus/minus touch listeners
     * also set it back to 0.
     */
    private int timerCnt = 0;//500毫秒计数器
    /**
     * Counts ticks while the title bar is visible; on the 501st tick (about 25 s) the title is
     * hidden. Touches on the video set it back to 0.
     */
    private int cntTitle = 0;
    /**
     * Advanced on each MSG_HALF_SECOND and wrapped to 0 once it passes 6, so it cycles through 0
     * to 6.
     */
    private int Heartbeat = 0;   //心跳
    // 用来启动计时器的变量(超过一定的时间后，隐藏按钮)
    Timer timerShow = new Timer();
    /**
     * onFling vibrates only when it finds this false, and then sets it to true.
     */
    private boolean msgNeedSend = true;
    /**
     * Holds -1 until the first joystick callback; onDirection then stores the joystick's id and
     * after that accepts only that id.
     */
    private int touchViewId = -1;
    /**
     * Speed on the seek bar's scale (progress + 10), default 80, persisted under
     * "roslander_speed". convertSpeed turns it into a command value.
     */
    private int speedValue = 80 ;
    private SharedPreferences sp;
    /**
     * The arrays below share one index per joint: index 0 holds controller/slider/buttons "5", 1
     * holds "4", 2 holds "3", 3 holds "2", 4 holds "1", and 5 holds "6". The listeners parse each
     * view's tag as this index, so a tag must be the string of its own array slot.
     */
    private HorizontalController hControllers[] = new HorizontalController[6];//水平滚动条布局，共6组
    private TextView textViews[] = new TextView[6];       //水平滚动条数值，共6组
    /**
     * Written by the controller listener. The timer posts MSG_HORIZONTAL_SLIDER_CHANGE on every
     * tick while any entry is 0 or 2.
     */
    private int hControlOriention[] = new int[6];         //控制方向，1：middle（默认）、2：right、0：left
    /**
     * Last accepted joint angles in degrees. Index 4 starts at 48, the same value resetAllServo
     * uses for that joint.
     */
    private int sliderValues[] = new int[]{0,0,0,0,48,0};        //滑动条的值
    private ImageButton servosPlusButton[] = new ImageButton[6];    //水平手动滚动条 <->
    private ImageButton servosMinusButton[] = new ImageButton[6];
    /**
     * true selects the astra_camera topic and false the gemini_camera topic when the camera switch
     * builds the stream URL.
     */
    private boolean cameraDeep = true;
    private FileOutputStream photofile = null;
    JWebSocketClient client;
    private Handler mHandler;
    /**
     * Long-press state for the camera pan buttons and the servo plus/minus buttons. Touch
     * listeners set the press flags and plusId/minusId, the timer counts held ticks and raises the
     * long-click flags, and those flags make the timer post one repeat step per tick.
     */
    boolean isLongClick;
    boolean isPlusLongClick = false;
    boolean isMinusLongClick = false;
    boolean plusPress = false;
    boolean minusPress = false;
    private int plusId = 0;
    private int minusId = 0;
    private int plusLongClickCnt = 0;
    private int minusLongClickCnt = 0;
    /**
     * Degrees moved by each step. Joint values start at even numbers and the limits are even, so
     * stepping by 2 lands on a limit exactly.
     */
    private int step = 2;
    /**
     * true means joystick control and false means tilt control. The switch sets it to the inverse
     * of its checked state.
     */
    private boolean controlMode = true;//控制模式，false为陀螺仪控制
    /**
     * curOriention is the last tilt direction sent (0 forward, 1 right, 2 back, 3 left, -2
     * stopped), so each direction is sent only once. curDirection is the last joystick angle,
     * where -1 and -2 mean released.
     */
    private int curOriention = -2, curDirection = -2;
    private GestureDetector mGestureDetector = null;
    /**
     * Last values passed to sendCarCmd. The turn buttons resend the linear part with a new angular
     * part, and joystick stops keep the angular part, so a held turn survives joystick changes and
     * the reverse.
     */
    private double xPrev = 0, yPrev = 0, zPrev = 0;

    //陀螺仪
    private SensorManager mSensorManager;
    private Matrix matrix = new Matrix();

    /**
     * Screen rectangles of the touch-zone image and of the arm drawing parts, compared in
     * checkTouch to refuse moves that make the drawing overlap that zone.
     */
    private Rect touchViewRect = new Rect();
    private ImageView touchView, joint2View, joint3View, joint4View, joint4_2View;
    private Rect joint2Rect = new Rect();
    private Rect joint3Rect = new Rect();
    private Rect joint4Rect = new Rect();
    private Rect joint4_2Rect = new Rect();
    private String url;
    /**
     * Set only during resetAllServo, so the reset pose is sent even if the drawing overlaps the
     * touch zone.
     */
    private boolean reseting = false;
    /**
     * Camera-pan buttons and turn buttons held down. The seek bar reads the turn flags to resend
     * the turn at a new speed.
     */
    private boolean cameraLeftMove = false;
    private boolean cameraRightMove = false;
    private int leftLongClickCnt = 0;
    private int rightLongClickCnt = 0;
    private boolean leftTurnning = false;
    private boolean rightTurnning = false;
    private SwitchButton switchButton;
    /**
     * Vertical scroll offset that centres the cropped full-screen video, computed in onCreate.
     */
    private int yPos = 0;

    /**
     * Set by the camera switch. The timer clears it after 10 ticks (about 500 ms) and posts
     * MSG_LOAD_VIDEO, so the new stream loads after the old page has been blanked.
     */
    private boolean needLoadVideo = false;
    private int loadVideoCnt = 0;

    public static int screenWidth, screenHight;
    private Bitmap bmp;
    private Button ibtn_left1, ibtn_right1;
    private Button cameraLeft, cameraRight;
    private SeekBar seekbar;
    private TextView tv_size1;
    private Vibrator mVibrator;// 震动效果

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roslander_control);
        Log.e("VideoActivity", "onCreate");
        // The Handler is built on the UI thread, so messages posted from the Timer thread run
        // their view and arm work there.
        mHandler = new Handler(new MsgCallBack());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility", "屏幕高：" + screenHight);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        mVideoView = (WebView) findViewById(R.id.video);
        // setInitialScale takes a percentage. The smaller ratio is used so the whole video fits
        // the embedded view: with a 1080 px high, 2340 px wide screen, 100*1080/480 = 225 and
        // 100*2340*3/2688 ≈ 261, so the scale is 225.
        double initScale = Math.min(100 * MainActivity.screenHigh / 480.0,//高度缩放率
                100 * MainActivity.screenWidth * 3 / 2688.0);
        mVideoView.setInitialScale((int)initScale);
        /* 视频全屏显示模块 */
        fullScreenLayout = (RelativeLayout)findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView)findViewById(R.id.fullscreen_video);
        // The full-screen view uses the larger ratio, so the video fills the screen and overflows
        // on one axis. With 1080 by 2340 the values are 225 and 365.625, so the scale is 365. yPos
        // then becomes ((int)(365.625*480/100) - 1080)/2 = (1755 - 1080)/2 = 337, half the
        // vertical overflow.
        initScale = Math.max(100 * MainActivity.screenHigh / 480.0,//高度缩放率
                100 * MainActivity.screenWidth/ 640.0);
        mFullScreenVideoView.setInitialScale((int)initScale);
        mFullScreenVideoView.setHorizontalScrollBarEnabled(false);
        yPos = ((int)(initScale * 480 / 100) - MainActivity.screenHigh) / 2;

        WebSettings webSettings = mFullScreenVideoView.getSettings();
        webSettings.setUseWideViewPort(true);      // 将图片调整到适合webview大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        mFullScreenVideoView.setHorizontalScrollBarEnabled(false);
        mFullScreenVideoView.setVerticalScrollBarEnabled(false);
        mFullScreenVideoView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.i("tellavan123","progress:" + newProgress);
                // Scrolls to yPos only while the load progress is between 21 and 69, so the offset
                // is set while the stream page is still loading.
                if (newProgress > 20 && newProgress < 70)
                    mFullScreenVideoView.scrollTo(0, yPos);
            }
        });

        joint2View = (ImageView)findViewById(R.id.joint_2);
        joint3View = (ImageView)findViewById(R.id.joint_3);
        joint4View = (ImageView)findViewById(R.id.joint_4);
        joint4_2View = (ImageView)findViewById(R.id.joint_4_2);
        touchView = (ImageView)findViewById(R.id.touch);

        joints3 = (RelativeLayout)findViewById(R.id.joints_3);
        joints2 = (RelativeLayout)findViewById(R.id.joints_2);
        joints1 = (RelativeLayout)findViewById(R.id.joints_1);
        videoLayout = (LinearLayout)findViewById(R.id.video_layout);
        RemoteControlView rcvRemote = (RemoteControlView) findViewById(R.id.rcv_remote);

        //获取传感器服务
        mSensorManager =(SensorManager) getSystemService(SENSOR_SERVICE);

        handShake = (HandShakeX) findViewById(R.id.hand_shakex);
        handShake.setDirectionListener(this);

        controlArmLayout = (LinearLayout)findViewById(R.id.control_arm_layout);
        cameraSwitch = (ImageButton)findViewById(R.id.camera_switch);
        textViews[0] = (TextView)findViewById(R.id.slider5_value);
        textViews[1] = (TextView)findViewById(R.id.slider4_value);
        textViews[2] = (TextView)findViewById(R.id.slider3_value);
        textViews[3] = (TextView)findViewById(R.id.slider2_value);
        textViews[4] = (TextView)findViewById(R.id.slider1_value);
        textViews[5] = (TextView)findViewById(R.id.slider6_value);
        // Labels start from sliderValues, so index 4 shows 48 and the others 0.
        for (int i = 0; i < textViews.length; i++)
            textViews[i].setText(String.valueOf(sliderValues[i]));
        hControllers[0] = (HorizontalController)findViewById(R.id.horizontal_controller5);
        hControllers[1] = (HorizontalController)findViewById(R.id.horizontal_controller4);
        hControllers[2] = (HorizontalController)findViewById(R.id.horizontal_controller3);
        hControllers[3] = (HorizontalController)findViewById(R.id.horizontal_controller2);
        hControllers[4] = (HorizontalController)findViewById(R.id.horizontal_controller1);
        hControllers[5] = (HorizontalController)findViewById(R.id.horizontal_controller6);
        // Every controller starts at middle (1), so the timer posts no arm steps until one is
        // moved.
        for (int i = 0; i < hControlOriention.length; i++)
            hControlOriention[i] = 1;//初始中间位置
        for (int i = 0; i < hControllers.length; i++) {
            hControllers[i].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
                @Override
                public void onHorizontalChange(View view, int orientation) {
                    // The posted Message has what 0, which matches no case in MsgCallBack. The
                    // repeated arm steps come from the timer, which reads hControlOriention on
                    // each tick.
                    int tag = Integer.parseInt((String)view.getTag());//获取TAG
                    Message msg = new Message();
                    switch (orientation) {
                        case 0:
                            Log.d("tellavan1","left");
                            hControlOriention[tag] = 0;
                            break;
                        case 2:
                            Log.d("tellavan1","right");
                            hControlOriention[tag] = 2;
                            break;
                        case 1:
                            Log.d("tellavan1","mid");
                            hControlOriention[tag] = 1;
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
        for (int i = 0; i < servosPlusButton.length; i++) {
            servosPlusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Press records the index and starts the long-press count. Release always adds
                    // one step if the button was down, including after a long press that the timer
                    // has already been repeating. Returning false lets the button keep its own
                    // pressed look.
                    int tag = Integer.parseInt((String)view.getTag());//获取TAG
                    switch(motionEvent.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            RosLanderControlActivity.this.isPlusLongClick = false;
                            timerCnt = 0;
                            plusId = tag;
                            plusPress = true;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            RosLanderControlActivity.this.isPlusLongClick = false;
                            if (plusPress)
                                RosLanderControlActivity.this.servosPlus(tag);
                            plusPress = false;
                            break;
                    }
                    return false;
                }
            });
        }
        servosMinusButton[0] = (ImageButton)findViewById(R.id.left_5);
        servosMinusButton[1] = (ImageButton)findViewById(R.id.left_4);
        servosMinusButton[2] = (ImageButton)findViewById(R.id.left_3);
        servosMinusButton[3] = (ImageButton)findViewById(R.id.left_2);
        servosMinusButton[4] = (ImageButton)findViewById(R.id.left_1);
        servosMinusButton[5] = (ImageButton)findViewById(R.id.left_6);
        for (int i = 0; i < servosMinusButton.length; i++) {
            servosMinusButton[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Same flow as the plus buttons, recording minusId and calling servosMinus on
                    // release.
                    int tag = Integer.parseInt((String)view.getTag());//获取TAG
                    switch(motionEvent.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            RosLanderControlActivity.this.isMinusLongClick = false;
                            timerCnt = 0;
                            minusPress = true;
                            minusId = tag;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            RosLanderControlActivity.this.isMinusLongClick = false;
                            if (minusPress)
                                RosLanderControlActivity.this.servosMinus(tag);
                            minusPress = false;
                            break;
                    }
                    return false;
                }
            });
        }

        //获取设备地址
        _deviceIp = getIntent().getStringExtra("deviceip");

        ibtn_left1 = (Button)findViewById(R.id.ibtn_left1);
        ibtn_left1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        leftTurnning = true;
                        // Turning sends angular z = convertSpeed(speed) * 6 and keeps the last
                        // linear x and y. At speed 80 this is 0.3611 * 6 = 2.1666, rounded to
                        // 2.17; the right button sends -2.17. Release sends angular 0 with the
                        // same linear values.
                        sendCarCmd(xPrev,yPrev,0,keep2DoubleValue(convertSpeed(speedValue) * 6));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        leftTurnning = false;
                        sendCarCmd(xPrev,yPrev,0,0);
                        break;
                }
                return false;
            }
        });
        ibtn_right1 = (Button)findViewById(R.id.ibtn_right1);
        ibtn_right1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        rightTurnning = true;
                        sendCarCmd(xPrev,yPrev,0,keep2DoubleValue(-convertSpeed(speedValue) * 6));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        rightTurnning = false;
                        sendCarCmd(xPrev,yPrev,0,0);
                        break;
                }
                return false;
            }
        });

        //速度SeekBar
        sp = getSharedPreferences("roslander", MODE_PRIVATE);
        // The saved speed is loaded before the bar is set up, so the label, bar position and
        // commands all start from it.
        speedValue = sp.getInt("roslander_speed", 80);//获取小车运动速度，默认为80

        seekbar = (SeekBar) findViewById(R.id.seekbar);
        tv_size1 = (TextView) findViewById(R.id.tv_size1);//读取当前缓存的值，并显示
        tv_size1.setText(String.valueOf(speedValue));
        // The bar's progress is speed minus 10, so progress 0 means speed 10 and 70 restores the
        // default 80.
        seekbar.setProgress(speedValue - 10);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedValue = progress + 10;
                tv_size1.setText(String.valueOf(speedValue));
                // commit() writes the preference synchronously on each progress change.
                sp.edit().putInt("roslander_speed", speedValue).commit();

                // While the joystick is held, the current raw direction is resent at the new
                // speed, keeping the last angular value. A held turn button is also resent with
                // its rescaled angular value.
                if(curDirection != -2 && curDirection != -1){
                    sendCarCmd(getAheadValue(curDirection), getYawValue(curDirection),0,zPrev);
                }
                if(leftTurnning){
                    sendCarCmd(xPrev,yPrev,0,keep2DoubleValue(convertSpeed(speedValue) * 6));
                }
                else if (rightTurnning){
                    sendCarCmd(xPrev,yPrev,0,keep2DoubleValue(-convertSpeed(speedValue) * 6));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        //陀螺仪控制模式切换
        switchButton = (SwitchButton)findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Unchecking the switch returns to joystick mode: the joystick arrow is cleared
                // and the car is stopped. Checking it without a gyroscope shows a toast and posts
                // MSG_SWITCH_CLOSE. The handler then unchecks the switch, which runs this listener
                // again with false and stops the car.
                controlMode = !isChecked;
                if(!isChecked){
                    handShake.setOriention(-2);
                    curOriention = -2;
                    sendCarCmd(0,0,0,0);
                } else {
                    boolean gravitySensorEable = existGyroscope(getBaseContext());
                    if (!gravitySensorEable) {
                        Toast.makeText(getBaseContext(), R.string.no_support_gravity_control, Toast.LENGTH_LONG).show();
                        Message msg = new Message();
                        msg.what = MSG_SWITCH_CLOSE;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        });


        cameraLeft = (Button)findViewById(R.id.camera_left_btn);
        // The camera buttons pan joint index 0 by one step on release. A hold of more than 6 ticks
        // sets the shared isLongClick, after which the timer repeats steps until release.
        cameraLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraLeftMove = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick = false;
                        if (cameraLeftMove)
                            servos1Minus();
                        cameraLeftMove = false;
                        break;
                }
                return false;
            }
        });

        cameraRight = (Button)findViewById(R.id.camera_right_btn);
        cameraRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        isLongClick = false;
                        cameraRightMove = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isLongClick = false;
                        if (cameraRightMove)
                            servos1Plus();
                        cameraRightMove = false;
                        break;
                }
                return false;
            }
        });
        //手势处理器
        mGestureDetector = new GestureDetector(this,mOnGestureListener);
        // Both listeners get events only through mVideoView's touch listener, which forwards every
        // event to this detector.
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        setVideoViewTouch();

        SetTimerTaskShowHide();
    }
    /**检查陀螺仪传感器硬件支持**/
    public static boolean existGyroscope(Context context) {
        // Support is judged only by whether a default gyroscope sensor exists.
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        return gyroscopeSensor != null;
    }

    /**视频View点击事件**/
    public void setVideoViewTouch() {
        //添加webview的触屏事件
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            // Any touch on the video layout shows the title bar and restarts its hide countdown.
            // Returning true consumes the event.
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The detector drives the title, fling and double-tap actions. Any touch also
                // slides the arm panel away, and returning true keeps the WebView from handling
                // the touch itself.
                mGestureDetector.onTouchEvent(event);
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(anim);
                }
                return true;
            }
        });
    }
    /** double保留两位小数 */
    private double  keep2DoubleValue(double value){
        // Rounds half-up to two places using the exact binary value of the double. So 2.1666 gives
        // 2.17, 0.125 gives 0.13, and 1.005, stored just below 1.005, gives 1.0.
        BigDecimal b   =   new  BigDecimal(value);
        double  f1   =   b.setScale(2,  BigDecimal.ROUND_HALF_UP).doubleValue();
        return  f1;
    }
    /**
     * 触发短震
     * */
    private void playVibrator(){
        // A 30 ms pulse, used when a joint hits a limit or a move is refused.
        if(mVibrator != null){
            mVibrator.vibrate(30);
        }
    }

    /**手势监听器**/
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

        // Any tap on the video shows the title bar and restarts its hide countdown.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("tellavan6", "onSingleTapUp: " + e.toString());
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.i("tellavan6", "onShowPress: " + e.toString());
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            Log.i("tellavan6", "onScroll: " + e1.toString() + ", " + e2.toString());
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("tellavan6", "onLongPress: " + e.toString());
        }

        // A fling must travel more than 70 px horizontally at more than 500 px/s. A rightward
        // fling pans joint 0 one step up and a leftward fling one step down.
        private static final int FLING_MIN_DISTANCE = 70;
        private static final int FLING_MIN_VELOCITY = 500;
        @Override
        public boolean onFling(MotionEvent e1,MotionEvent e2,float velocityX,float velocityY) {
            Log.i("tellavan7", "onFling: " + absSeft(e1.getX(),e2.getX()) + "---" + velocityX);
            if (absSeft(e1.getX(),e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                if (e2.getX() > e1.getX()) {
                    servos1Plus();
                }else{
                    servos1Minus();
                }
                if (msgNeedSend == false) {
                    msgNeedSend = true;
                    playVibrator();//触发短震
                }
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }
    };

    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("tellavan6", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("tellavan6", "onDoubleTapEvent: " + e.toString());
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap returns the pan joint (index 0) to 0 over 1.0 s. The stored value is
            // set to 0 even if sendArmJoint refuses the move.
            Log.i("tellavan6", "onDoubleTap: " + e.toString());
            //双击复位水平转动舵机
            sliderValues[0] = 0;
            sendArmJoint( 0, sliderValues[0],1.0);
            textViews[0].setText(String.valueOf(sliderValues[0]));
            return false;
        }
    };
    //===============================================
    /**
     * 计算方向、角度-->运行轨迹----遥感控制算法
     */
    @Override
    public synchronized void onDirection(int direction) {
        //如果上一次触摸View不是自己，那么return
        if (touchViewId != R.id.hand_shake) {
            // The first joystick callback claims touchViewId because it starts at -1. A positive
            // id from another view would block the joystick.
            if (touchViewId > 0) {
                return;
            }
            touchViewId = R.id.hand_shake;
        }
        sendOrientionCmd(direction);

    }

    /**
     * In tilt mode joystick input is ignored entirely, and curDirection is not updated.
     */
    private void sendOrientionCmd(int direction) {
        if(!controlMode){
            return;
        }
        curDirection = direction;
        // Release stops linear motion but keeps zPrev, so a turn button held during release keeps
        // turning.
        if (direction == -1 || direction == -2) {
            Log.e("tellavan2", "停止");
            sendCarCmd(0,0,0,zPrev);
            return;
        }
        // Angles within 15 degrees of an axis snap to it: 350 and 10 become 0, 80 becomes 90, and
        // 40 stays 40.
        if (direction > 345 || direction < 15) {//前
            direction = 0;
        }
        else if (direction > 75  && direction  < 105) {//右
            direction = 90;
        }
        else if(direction > 165  && direction  < 195) {//下
            direction = 180;
        }
        else if(direction > 255  && direction  < 285) {//左
            direction = 270;
        }
        Log.e("tellavan2", "修复后的direction:" + String.valueOf(direction) );
        Log.e("tellavan2", "x:" + String.valueOf(getAheadValue(direction)) );
        Log.e("tellavan2", "yaw:" + String.valueOf(getYawValue(direction)) );
        sendCarCmd(getAheadValue(direction), getYawValue(direction),0,zPrev);
    }

    //向前，向后；传入当前方向值
    private double getAheadValue(int direction) {
        // In every branch the result works out to speed * sin(direction): 90 gives +speed, 270
        // gives -speed, and 0 or 180 give 0. Angles outside 0 to 360 give 0. At speed 80 and 45
        // degrees: 0.3611 * 0.7071 ≈ 0.2553, rounded to 0.26.
        double value = 0;
        double speed = convertSpeed(speedValue);
        if (direction >= 0 && direction <= 90) {
            value = speed * Math.sin(getRadians(direction));
        } else if (direction > 90 && direction <= 180) {
            value = speed * Math.sin(getRadians(180 - direction));
        } else if (direction > 180 && direction <= 270) {
            value = -speed * Math.cos(getRadians(270 - direction));
        } else if (direction > 270 && direction <= 360) {
            value = -speed * Math.sin(getRadians(360 - direction));
        }
        BigDecimal b   =   new  BigDecimal(value);
        double  f1   =   b.setScale(2,  BigDecimal.ROUND_HALF_UP).doubleValue();
        return f1;
    }

    //向左，向右；传入当前方向值
    private double getYawValue(int direction) {
        // In every branch the result works out to -speed * cos(direction): 0 and 360 give -speed,
        // 180 gives +speed, and 90 or 270 give about 0 after rounding. At speed 80 and 45 degrees
        // this is -0.26.
        double value = 0;
        double speed = convertSpeed(speedValue);
        if (direction >= 0 && direction <= 90) {
            value = -speed * Math.cos(getRadians(direction));
        } else if (direction > 90 && direction <= 180) {
            value = speed * Math.cos(getRadians(180 - direction));
        } else if (direction > 180 && direction <= 270) {
            value = speed * Math.sin(getRadians(270 - direction));
        } else if (direction > 270 && direction <= 360) {
            value = -speed * Math.cos(getRadians(360 - direction));
        }
        BigDecimal b   =   new  BigDecimal(value);
        double  f1   =   b.setScale(2,  BigDecimal.ROUND_HALF_UP).doubleValue();
        return f1;
    }

    /**
     * The last values are stored before the send, so later commands reuse them even when the
     * socket is closed. Angular x and y are always 0. Example message:
     * {"op":"publish","topic":"/controller/cmd_vel","msg":{"linear":{"x":0.36,"y":0,"z":0},"angular":{"x":0,"y":0,"z":0}}}.
     * Any exception during building or sending is dropped.
     */
    public void sendCarCmd(double x, double y , double linearZ ,double angularZ) {
        xPrev = x;
        yPrev = y;
        zPrev = angularZ;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "publish");
            jsonObject.put("topic", "/controller/cmd_vel");
            JSONObject jsonObject_msg = new JSONObject();
            JSONObject jsonObject_linear = new JSONObject();
            JSONObject jsonObject_angular = new JSONObject();
            jsonObject_linear.put("x", x);
            jsonObject_linear.put("y", y);
            jsonObject_linear.put("z", linearZ);
            jsonObject_angular.put("x", 0.0);
            jsonObject_angular.put("y", 0.0);
            jsonObject_angular.put("z", angularZ);
            jsonObject_msg.put("linear", jsonObject_linear);
            jsonObject_msg.put("angular", jsonObject_angular);
            jsonObject.put("msg", jsonObject_msg);
            Log.i("tellavan3",jsonObject.toString());
            if (client != null && client.isOpen())
                client.send(jsonObject.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Moves the joint at this index one step down, kept inside the per-index range below, the
     * limits controlArm uses for the same index (0 ±120, 1 ±90, 2 ±120, 3 -115..110, 4 0..120,
     * 5 ±90).
     */
    private void servosMinus(int position) {
        // max/min start at the JOINT2 pair, which cases 1 and 5 keep; the default branch is index
        // 0.
        int max = JOINT2_MAX, min = JOINT2_MIN;

        switch (position) {
            case 1:
                break;
            case 2:
                max = JOINT3_MAX;
                min = JOINT3_MIN;
                break;
            case 3:
                max = JOINT4_MAX;
                min = JOINT4_MIN;
                break;
            case 4:
                max = SERVO_CLAW_MAX;
                min = SERVO_CLAW_MIN;
                break;
            case 5:
                break;
            default:
                max = JOINT1_MAX;
                min = JOINT1_MIN;
                break;
        }

        // Indices 0 to 4 step down, while index 5 steps up toward its max, so the button direction
        // is inverted for that joint. The stored value changes only when sendArmJoint accepts the
        // move. At or past the bound the value is pinned to it and the phone vibrates.
        if (position < 5) {
            if (sliderValues[position] > min) {
                if (sendArmJoint(position, sliderValues[position] - step,0.02))
                    sliderValues[position] -= step;
            } else {
                sliderValues[position] = min;
                playVibrator();
            }
        } else {
            if (sliderValues[position] < max) {
                if (sendArmJoint( position, sliderValues[position] + step,0.02))
                    sliderValues[position] += step;
            } else {
                sliderValues[position] = max;
                playVibrator();
            }
        }
        textViews[position].setText(String.valueOf(sliderValues[position]));
    }

    private void servosPlus(int position) {
        // The same limit selection as servosMinus, with the step direction reversed, including the
        // reversal for index 5.
        int max = JOINT2_MAX, min = JOINT2_MIN;

        switch (position) {
            case 1:
                break;
            case 2:
                max = JOINT3_MAX;
                min = JOINT3_MIN;
                break;
            case 3:
                max = JOINT4_MAX;
                min = JOINT4_MIN;
                break;
            case 4:
                max = SERVO_CLAW_MAX;
                min = SERVO_CLAW_MIN;
                break;
            case 5:
                break;
            default:
                max = JOINT1_MAX;
                min = JOINT1_MIN;
                break;
        }

        // Example: index 4 at 118 moves to 120. The next press finds 120, which is not below max,
        // so it stays at 120 and vibrates.
        if (position < 5) {
            if (sliderValues[position] < max) {
                if (sendArmJoint( position, sliderValues[position] + step,0.02))
                    sliderValues[position] += step;
            } else {
                sliderValues[position] = max;
                playVibrator();
            }
        } else {
            if (sliderValues[position] > min) {
                if (sendArmJoint( position, sliderValues[position] - step,0.02))
                    sliderValues[position] -= step;
            } else {
                sliderValues[position] = min;
                playVibrator();
            }
        }
        textViews[position].setText(String.valueOf(sliderValues[position]));
    }

    /**
     * Unlike servosMinus, the stored pan value changes before sending and is kept even if
     * sendArmJoint refuses the move. From 0 in steps of 2 it stops exactly at -120.
     */
    private void servos1Minus() {
        if (sliderValues[0] > JOINT1_MIN) {
            sliderValues[0] -= step;
            sendArmJoint( 0, sliderValues[0],0.02);
        } else {
            sliderValues[0] = JOINT1_MIN;
            playVibrator();
        }
        textViews[0].setText(String.valueOf(sliderValues[0]));
    }

    /**
     * Mirrors servos1Minus, stopping at +120.
     */
    private void servos1Plus() {
        if (sliderValues[0] < JOINT1_MAX) {
            sliderValues[0] += step;
            sendArmJoint( 0, sliderValues[0],0.02);
        } else {
            sliderValues[0] = JOINT1_MAX;
            playVibrator();
        }
        textViews[0].setText(String.valueOf(sliderValues[0]));
    }

    @Override
    protected void onResume() {
        // The stream is read over HTTP on port 8080 of the device, and the control socket uses
        // port 9090.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/astra_camera/rgb/image_raw&type=ros_compressed";
        mVideoView.loadUrl(url);
        // A zero colour makes the WebView background transparent.
        mVideoView.setBackgroundColor(0);
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // A new client is made on every resume, replacing the one onPause disconnected. Incoming
        // messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        Thread sendThread = new Thread("sendThread") {
            @Override
            public void run() {
                // connectBlocking waits for the handshake on this thread. The pauses space out the
                // socket opening, a stop command and the arm reset. If connecting throws, the
                // reset is skipped.
                try {
                    client.connectBlocking();
                    Thread.sleep(500);
                    sendCarCmd(0,0,0,0);
                    Thread.sleep(200);
                    // The reset poses the arm drawing and sets its labels, so it runs on the UI thread.
                    runOnUiThread(() -> resetAllServo());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        sendThread.start();

        super.onResume();
        //注册mSensorManager
        mSensorManager.registerListener(this,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onResume. onDestroy unregisters again as well.
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Tilt or a held control may be driving, so the car is stopped before the connection closes.
        sendCarCmd(0,0,0,0);
        // Disconnects after the stop command above has been handed to the client.
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so no new messages are posted. Pending ones are removed
        // below before the views are released.
        timerShow.cancel();
        // Each WebView is blanked and its cache cleared before destroy(), which ends the stream
        // connection it was showing.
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
     * Maps the bar scale to a command speed: 0.55 + speed*4/9, rounded to two places, then divided
     * by 100. Speed 80 gives 36.11, so 0.3611; speed 10 gives 4.99, so 0.0499.
     */
    private double convertSpeed(int speed) {
        double convertSpeed =  0.55 + 0.4444444444444444*speed;
        convertSpeed = keep2DoubleValue(convertSpeed);
        return convertSpeed/100;
    }

    /**
     * The reset pose in degrees. Each joint is sent with a 1.5 s duration, and stored values and
     * labels are set even if a send fails. reseting suppresses the overlap check during the loop.
     */
    private void resetAllServo() {
        int jointAngles[] = {0,-40,110,70,48, 0};
        reseting = true;
        for (int i = 0; i < jointAngles.length; i++) {
            sendArmJoint( i, jointAngles[i],1.5);
            sliderValues[i] = jointAngles[i];
            textViews[i].setText(String.valueOf(jointAngles[i]));
        }
        sliderValues[0] = 0;
        reseting = false;
    }

    /**
     * Redraws every drawing joint from the stored values. sendArmJoint uses this to undo a preview
     * rotation after a refused move.
     */
    private void backServo() {
        for (int i = 0; i < sliderValues.length; i++)
            setJointAngle(i, sliderValues[i]);
    }
    /**
     * 机械臂关节角度设置动画
     * @param position 关节id(0到5)
     * @param angle 转过角度
     */
    private void setJointAngle(int position, int angle) {
        // Only indices 1, 2 and 3 have a drawing part: 1 rotates joints3, 2 rotates joints2 and 3
        // rotates joints1. The angle is negated because a positive View rotation turns clockwise.
        switch (position) {
            case 1:
                joints3.setRotation(angle * (-1));
                break;
            case 2:
                joints2.setRotation(angle * (-1));
                break;
            case 3:
                joints1.setRotation(angle * (-1));
                break;
            case 4:
                break;
            case 5:
                break;
            default:
                break;
        }
    }

    /**
     * 根据本地记录的水平滚动条状态进行控制
     */
    private void controlArm() {
        // Runs once per timer tick while any controller is pushed. Each pushed joint moves one
        // step (2 degrees per 50 ms, about 40 degrees per second) until it hits its limit or the
        // overlap check refuses. Direction 2 acts like servosPlus and 0 like servosMinus, with the
        // same reversal for index 5.
        for (int i = 0; i < hControlOriention.length; i++) {
            int max = JOINT2_MAX, min = JOINT2_MIN;
            switch (i) {
                case 1:
                    break;
                case 2:
                    max = JOINT3_MAX; min = JOINT3_MIN;
                    break;
                case 3:
                    max = JOINT4_MAX; min = JOINT4_MIN;
                    break;
                case 4:
                    max = SERVO_CLAW_MAX; min = SERVO_CLAW_MIN;
                    break;
                case 5:
                    break;
                default:
                    max = JOINT1_MAX; min = JOINT1_MIN;
                    break;
            }
            if (hControlOriention[i] == 2) {
                if (i < 5) {
                    if (sliderValues[i] < max) {
                        if (sendArmJoint( i, sliderValues[i] + step,0.02))
                            sliderValues[i] += step;
                    } else {
                        sliderValues[i] = max;
                        playVibrator();
                    }
                } else {
                    if (sliderValues[i] > min) {
                        if (sendArmJoint( i, sliderValues[i] - step,0.02))
                            sliderValues[i] -= step;
                    } else {
                        sliderValues[i] = min;
                        playVibrator();
                    }
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            } else if (hControlOriention[i] == 0) {
                if (i < 5) {
                    if (sliderValues[i] > min) {
                        if (sendArmJoint( i, sliderValues[i] - step,0.02))
                            sliderValues[i] -= step;
                    } else {
                        sliderValues[i] = min;
                        playVibrator();
                    }
                } else {
                    if (sliderValues[i] < max) {
                        if (sendArmJoint( i, sliderValues[i] + step,0.02))
                            sliderValues[i] += step;
                    } else {
                        sliderValues[i] = max;
                        playVibrator();
                    }
                }
                textViews[i].setText(String.valueOf(sliderValues[i]));
            }
        }
    }


    /**
     * 发送机械臂指令
     * @param position 机械臂ID (0到5)
     * @param angle 角度
     * @param time 时间(s)
     */
    private boolean sendArmJoint( int position, int angle,double time) {
        // The drawing is rotated to the new angle first, so checkTouch tests the proposed pose. On
        // overlap, outside a reset, the drawing goes back to stored values and false tells the
        // caller to keep its old angle.
        try {
            setJointAngle(position, angle);
            if (checkTouch() && !reseting) {
                backServo();
                playVibrator();
                return false;
            }
            String servoName = "";
            // Topic names: index 4 uses r_joint_controller, index 5 uses joint5, and indices 0 to
            // 3 use joint1 to joint4.
            if(position == 4){
                servoName = "/r_joint_controller/command_duration";
            }else if(position == 5){
                servoName = "/joint" + position + "_controller/command_duration";
            }
            else{
                servoName = "/joint" + (position+1) + "_controller/command_duration";
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "publish");
            jsonObject.put("topic", servoName);
            JSONObject jsonObject_msg = new JSONObject();
            // The angle is sent in radians rounded to two places, so 90 degrees becomes 1.57. The
            // duration is in seconds.
            jsonObject_msg.put("data", keep2DoubleValue(getRadians(angle)));
            jsonObject_msg.put("duration", time);
            jsonObject.put("msg", jsonObject_msg);
            Log.i("tellavan3",jsonObject.toString());
            if (client != null && client.isOpen())
                client.send(jsonObject.toString());
        } catch (Exception e) {
        }
        // true is returned whenever the overlap check passes, even if the socket is closed or
        // building the message threw.
        return true;
    }

    // 180/PI ≈ 57.3
    private double getRadians(int direction) {
        // Example: 90 gives 1.5707, and 45 gives 0.7853.
        return direction / 57.3d;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // In joystick mode readings are dropped before any parsing.
        if (controlMode) return;
        float y,z;
        float[] values = event.values;
        y = values[1];
        z = values[2];

        int sensorType = event.sensor.getType();
        //values[0]:X轴，values[1]：Y轴，values[2]：Z轴
        if(sensorType == Sensor.TYPE_ORIENTATION){
            // Inside the dead zone the car is stopped once, only if a tilt direction was active.
            if (z > FORWARD_ANGLE && z < BACKWARD_ANGLE && y < LEFT_ANGLE && y > RIGHT_ANGLE) {
                if (curOriention != -2) {
                    handShake.setOriention(-2);
                    curOriention = -2;
                    sendCarCmd(0,0,0,0);
                }
            } else {
                // cofT and cofR measure how far past the bound the forward/back and sideways tilts
                // go. The larger one picks the axis, and a tie goes to sideways. Example: z = -40
                // and y = 5 give cofT = 25 and cofR = 0, so the forward branch runs.
                double cofT = 0, cofR = 0;
                if (z > BACKWARD_ANGLE) {
                    cofT = Math.abs(z - BACKWARD_ANGLE);
                }
                else if (z < FORWARD_ANGLE) {
                    cofT = Math.abs(z - FORWARD_ANGLE);
                }
                if (y < RIGHT_ANGLE) {
                    cofR = Math.abs(y - RIGHT_ANGLE);
                } else if (y > LEFT_ANGLE) {
                    cofR = Math.abs(y - LEFT_ANGLE);
                }
                if (cofT > cofR) {
                    // Which bound was crossed is found by comparing cofT with the distance from
                    // the forward bound. The same check on LEFT_ANGLE picks left or right.
                    if (cofT == Math.abs(z - FORWARD_ANGLE)) {//前
                        if (curOriention != 0) {
                            handShake.setOriention(0);
                            curOriention = 0;
                            // Tilt commands reuse the joystick formulas: 90 gives linear x =
                            // +speed, 270 gives -speed, 180 gives y = +speed and 0 gives y =
                            // -speed. Angular z is 0. Each is sent only when the tilt direction
                            // changes.
                            sendCarCmd(getAheadValue(90), getYawValue(90), 0, 0);
                        }
                    } else {//后
                        if (curOriention != 2) {
                            handShake.setOriention(2);
                            curOriention = 2;
                            sendCarCmd(getAheadValue(270), getYawValue(270), 0, 0);
                        }
                    }
                } else {
                    if (cofR == Math.abs(y - LEFT_ANGLE)) {//左
                        if (curOriention != 3) {
                            handShake.setOriention(3);
                            curOriention = 3;
                            sendCarCmd(getAheadValue(180), getYawValue(180), 0, 0);
                        }
                    } else {//右
                        if (curOriention != 1) {
                            handShake.setOriention(1);
                            curOriention = 1;
                            sendCarCmd(getAheadValue(0), getYawValue(0), 0, 0);
                        }
                    }
                }
            }
        }
    }

    public boolean checkTouch() {
        // Rectangles are emptied first so each call reads fresh positions. The result is true if
        // any of the four drawing parts overlaps the touch zone rectangle captured in
        // onWindowFocusChanged.
        joint2Rect.setEmpty();
        joint3Rect.setEmpty();
        joint4Rect.setEmpty();
        joint4_2Rect.setEmpty();

        joint2View.getGlobalVisibleRect(joint2Rect);
        joint3View.getGlobalVisibleRect(joint3Rect);
        joint4View.getGlobalVisibleRect(joint4Rect);
        joint4_2View.getGlobalVisibleRect(joint4_2Rect);

        boolean hasTouch = false;
        if (Rect.intersects(joint2Rect, touchViewRect)) {
            Log.i("tellavan5", "joint2Rect包含");
            hasTouch = true;
        }
        if (Rect.intersects(joint3Rect, touchViewRect)) {
            Log.i("tellavan5", "joint3Rect包含");
            hasTouch = true;
        }
        if (Rect.intersects(joint4Rect, touchViewRect)) {
            Log.i("tellavan5", "joint4Rect包含");
            hasTouch = true;
        }
        if (Rect.intersects(joint4_2Rect, touchViewRect)) {
            Log.i("tellavan5", "joint4_2Rect包含");
            hasTouch = true;
        }
        Log.i("tellavan5", "touch rect:" + touchViewRect.toString());
        Log.i("tellavan5", "joint2Rect rect:" + joint2Rect.toString());
        Log.i("tellavan5", "joint3Rect rect:" + joint3Rect.toString());
        Log.i("tellavan5", "joint4Rect rect:" + joint4Rect.toString());
        return hasTouch;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onBackPressed() {
        // The reset messages are handed to the client before finishing; onPause then stops the car
        // and disconnects.
        resetAllServo();
        finish();
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reset_btn:
                resetAllServo();
                break;
            case R.id.show_arm:
                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(anim);
                } else {
                    Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_left_in);
                    controlArmLayout.setVisibility(View.VISIBLE);
                    controlArmLayout.setAnimation(anim);
                }
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.camera_switch:
                // Changing the camera blanks the current page and rebuilds the URL. Loading is
                // left to the timer about 500 ms later through needLoadVideo.
                cameraDeep = !cameraDeep;
                url = "http://";
                url += _deviceIp;
                mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                if (cameraDeep) {
                    cameraSwitch.setImageResource(R.drawable.camera1);
                    url += ":8080/stream?topic=/astra_camera/rgb/image_raw&type=ros_compressed";
                } else {
                    cameraSwitch.setImageResource(R.drawable.camera2);
                    url += ":8080/stream?topic=/gemini_camera/rgb/image_raw&type=ros_compressed";
                }
                needLoadVideo = true;
                break;
            case R.id.fullscreen_back_button:
                // Leaving full screen blanks the full-screen view and restarts the stream in the
                // embedded view. Entering it below does the reverse, so only one view streams at a
                // time.
                mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                mVideoView.loadUrl(url);
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            case R.id.left_button:
                resetAllServo();
                this.finish();
                break;
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap reports success as a boolean; the success toast appends
                // the save path from SearchDeviceActivity.
                if(DisplayUtils.getBitmap(mVideoView)){
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.fullscreen:
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                mFullScreenVideoView.loadUrl(url);

                if (controlArmLayout.getVisibility() == View.VISIBLE) {
                    Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.dialog_right_out);
                    controlArmLayout.setVisibility(View.GONE);
                    controlArmLayout.setAnimation(anim);
                }
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Positions and sizes are read here, once the layout has been measured. touchViewRect is
        // recaptured on every focus change, and each drawing layout gets its rotation pivot.
        // joints3 and joints2 both use the JOINT_2 fractions.
        super.onWindowFocusChanged(hasFocus);
        // 获取touchView在窗口中的位置
        touchViewRect.setEmpty();
        touchView.getGlobalVisibleRect(touchViewRect);

        joints3.setPivotX(joints3.getMeasuredWidth() * JOINT_2_CENTER_WIDTH);
        joints3.setPivotY(joints3.getMeasuredHeight() * JOINT_2_CENTER_HEIGHT);

        joints2.setPivotX(joints2.getMeasuredWidth() * JOINT_2_CENTER_WIDTH);
        joints2.setPivotY(joints2.getMeasuredHeight() * JOINT_2_CENTER_HEIGHT);

        joints1.setPivotX(joints1.getMeasuredWidth() * JOINT_4_CENTER_WIDTH);
        joints1.setPivotY(joints1.getMeasuredHeight() * JOINT_4_CENTER_HEIGHT);
    }
    /**定时器，过段时间隐藏该View*/
    private void SetTimerTaskShowHide() {
        // Runs on the Timer's own thread every 50 ms. It only reads and counts shared fields and
        // posts messages; view changes and arm sends run in MsgCallBack on the UI thread.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (titleLayout.getVisibility() == View.VISIBLE) {  //显示的话，就增加（计数器）
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message msg = new Message();                 //隐藏消息
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else
                    cntTitle = 0;
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                if(timerCnt >= 10){//每500毫秒检测心跳
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }
                //纯手动控制，不受陀螺仪控制
                boolean sendMsg = false;
                for(int i = 0;i < hControlOriention.length;i++){
                    if(hControlOriention[i] == 0 || hControlOriention[i] == 2){
                        sendMsg = true;
                    }
                }
                if(sendMsg){
                    Message msg1 = new Message();
                    msg1.what = MSG_HORIZONTAL_SLIDER_CHANGE;
                    mHandler.sendMessage(msg1);
                }

                // A plus or minus button becomes a long press after 9 held ticks (about 450 ms).
                // From then on every tick posts one repeat step until release clears the flag.
                if(plusPress && !isPlusLongClick){
                    plusLongClickCnt++;
                    if(plusLongClickCnt > 8)
                    {
                        isPlusLongClick = true;
                        plusLongClickCnt = 0;
                    }
                }
                else
                {
                    plusLongClickCnt = 0;
                }

                if(minusPress && !isMinusLongClick){
                    minusLongClickCnt++;
                    if(minusLongClickCnt > 8)
                    {
                        isMinusLongClick = true;
                        minusLongClickCnt = 0;
                    }
                }
                else
                {
                    minusLongClickCnt = 0;
                }

                if(isPlusLongClick){
                    Message msg1 = new Message();
                    msg1.what = MSG_SERVO_PLUS;
                    mHandler.sendMessage(msg1);
                }

                if(isMinusLongClick){
                    Message msg1 = new Message();
                    msg1.what = MSG_SERVO_MINUS;
                    mHandler.sendMessage(msg1);
                }


                // Camera buttons need only 7 held ticks (about 350 ms). Both share isLongClick, so
                // the first to reach the count turns on repeats for whichever is held.
                if(cameraLeftMove && !isLongClick){
                    leftLongClickCnt++;
                    if(leftLongClickCnt > 6)
                    {
                        isLongClick = true;
                        leftLongClickCnt = 0;
                    }
                }else{
                    leftLongClickCnt = 0;
                }

                if(cameraRightMove && !isLongClick){
                    rightLongClickCnt++;
                    if(rightLongClickCnt > 6)
                    {
                        isLongClick = true;
                        rightLongClickCnt = 0;
                    }
                }else{
                    rightLongClickCnt = 0;
                }
                if(isLongClick){
                    Message msg1 = new Message();
                    msg1.what = MSG_CONTROL_CAMERA;
                    mHandler.sendMessage(msg1);
                }

                if (needLoadVideo) {
                    loadVideoCnt ++;
                    if (loadVideoCnt >= 10) {
                        loadVideoCnt = 0;
                        needLoadVideo = false;

                        Message msg1 = new Message();
                        msg1.what = MSG_LOAD_VIDEO;
                        mHandler.sendMessage(msg1);
                    }
                }

            }
        }, 0, 50);                                           //50毫秒定时
    }

    /**
     * Absolute difference of two floats, used for the horizontal fling distance.
     */
    private float absSeft(float a,float b){
        return a > b ? a - b : b - a;
    }
    //消息队列处理机制
    @SuppressWarnings("HandlerLeak")
    class MsgCallBack implements Handler.Callback {

        /**
         * Runs on the UI thread. Returning true marks every message as handled, including codes
         * with no case.
         */
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {//显示消息还是隐藏消息
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_HANDSHAKE:
                    break;
                //定时消息，每隔0.05秒发送一次任务
                case MSG_SEND_TASK:

                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Heartbeat cycles through 0 to 6: the seventh increment from 6 wraps it back
                    // to 0.
                    if (Heartbeat > 6){
                        Heartbeat = 0;
                    }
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
                case MSG_CONTROL_CAMERA:{
                    // isLongClick and the move flags are checked again here because a release
                    // between posting and handling clears them, which makes a late message do
                    // nothing.
                    if(isLongClick){
                        if(cameraLeftMove){
                            servos1Minus();
                        }else if(cameraRightMove){
                            servos1Plus();
                        }
                    }
                }
                break;
                case MSG_LOAD_VIDEO:
                    // Loads the URL last set by the camera switch into the embedded view.
                    mVideoView.loadUrl(url);
                    break;

            }
            return true;
        }
    }

}
