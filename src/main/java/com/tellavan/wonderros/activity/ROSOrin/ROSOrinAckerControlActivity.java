/*
 * Lets the user drive a robot with Ackermann steering while its camera stream plays in a WebView.
 * onCreate wires up the speed seek bar, the steering control and the three-position vertical
 * controller. Each of these writes speedValue, zAngle or xyAngle and then calls sendCarCmd, which
 * publishes a JSON velocity message on /app/cmd_vel over a WebSocket. onResume builds the stream
 * URL, opens that socket on a background thread and sends a zero command; onPause closes it. A 100
 * ms timer counts how long the title bar has been shown and posts messages to a main-thread
 * Handler, which hides the bar.
 */
package com.tellavan.wonderros.activity.ROSOrin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.activity.MainActivity;
import com.tellavan.wonderros.activity.SearchDeviceActivity;
import com.tellavan.wonderros.component.AckerLFControlView;
import com.tellavan.wonderros.component.VerticalController;
import com.tellavan.wonderros.connect.JWebSocketClient;
import com.tellavan.wonderros.utils.DisplayUtils;
import com.tellavan.wonderros.utils.WebSocketUtils;

import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ROSOrinAckerControlActivity extends Activity implements View.OnClickListener {
    /**
     * MsgCallBack acts only on MSG_HIDE_VIDEO_TITLE and MSG_HALF_SECOND; the other codes fall to
     * its default branch.
     */
    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_HIDE_HANDSHAKE = 2;
    public final static int MSG_SEND_TASK = 3;
    public final static int MSG_HIDE_ATTITUDE = 4;
    public final static int MSG_HALF_SECOND = 5;
    public final static int MSG_DISTANCE_UPDATA = 6;
    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL = 8;

    public final static int MSG_HORIZONTAL_SLIDER_CHANGE = 10;
    public final static int MSG_SERVO_PLUS = 11;
    public final static int MSG_SERVO_MINUS = 12;
    public final static int MSG_SWITCH_CLOSE = 13;

    public final static int MSG_CONTROL_CAMERA = 14;
    public final static int MSG_CONTROL_LEFT = 15;
    public final static int MSG_CONTROL_RIGHT = 16;


    public final static int MSG_SEND_MOVE_COMMAND = 9;
    private WebView mVideoView;
    private WebView mFullScreenVideoView;
    /**
     * Filled from the default display metrics in onCreate.
     */
    public static int screenWidth, screenHight;
    private Handler mHandler;
    private String _deviceIp = "";
    /**
     * 任务执行计数
     */
    private int timerCnt = 0;

    /**
     * Counts 100 ms timer ticks while the title bar is visible; a touch on videoLayout resets it
     * to 0.
     */
    private int cntTitle = 0;
    private int Heartbeat = 0;
    private String url;

    Timer timerShow = new Timer();

    /**
     * Seek bar progress plus 10, stored under "rosorin_speed"; convertSpeed turns it into
     * m/s-scale linear x.
     */
    private int speedValue = 80;
    private SeekBar seekbar;
    private SharedPreferences sp;
    private TextView tv_size1, turnValueTv;

    /**
     * Only 0 (stop), 90 (forward) or 270 (reverse) are set, by the vertical controller;
     * getAheadValue turns it into a signed speed.
     */
    private int xyAngle = 0;//水平方向角度
    /**
     * Steering value sent as angular z, within about -0.55..0.55 and rounded to two decimals.
     */
    private double zAngle = 0.0;//z轴角速度
    private AckerLFControlView ackerLFControlView;
    /**
     * Rebuilt on every onResume and stays null until the first one, so sendCarCmd checks for null
     * and isOpen before sending.
     */
    JWebSocketClient client;
    private VerticalController verticalController;

    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private RelativeLayout fullScreenLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rosorin_acker_control);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
        Log.e("niubility","屏幕高："+screenHight);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        _deviceIp = getIntent().getStringExtra("deviceip");

        mVideoView = (WebView) findViewById(R.id.video);
        // Initial scale in percent: the smaller of the height fit and a fit to three quarters of
        // the screen width. For example, a 1080x2340 screen with 640x480 video gives min(225,
        // 274.2) = 225.
        double scaleMin = Math.min(100.0 * MainActivity.screenHigh / MainActivity.videoHeight, 100.0 * MainActivity.screenWidth * 3 / ( MainActivity.videoWidth * 4)); // 计算显示缩放
        int scale = (int)(scaleMin);
        mVideoView.setInitialScale(scale);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
        mFullScreenVideoView = (WebView) findViewById(R.id.fullscreen_video);
        // Uses the larger fit against the full width so the fullscreen video covers the screen and
        // may crop. The same numbers give max(225, 365.6), which becomes 365.
        double scaleMax = Math.max(100.0 * MainActivity.screenHigh / MainActivity.videoHeight, 100.0 * MainActivity.screenWidth / MainActivity.videoWidth); // 计算显示缩放
        int scaleLandscape = (int)(scaleMax);
        mFullScreenVideoView.setInitialScale(scaleLandscape);
        WebSettings settings = mFullScreenVideoView.getSettings();
        settings.setUseWideViewPort(true);// 设置此属性，可任意比例缩放
        settings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        // Only drag moves are consumed, so taps still reach the page and the video cannot be
        // panned.
        mFullScreenVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event){
                if (MotionEvent.ACTION_MOVE == event.getAction()) {
                    return true; // 禁止拖动屏幕
                }
                return false;
            }
        });
        sp = getSharedPreferences("rosorin", MODE_PRIVATE);
        speedValue  = sp.getInt("rosorin_speed", 80);

        seekbar = findViewById(R.id.seekbar);
        tv_size1 = findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(speedValue));
        // Inverse of the onProgressChanged mapping; the default speed 80 shows as progress 70.
        seekbar.setProgress(speedValue - 10);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedValue  = progress + 10;
                tv_size1.setText(String.valueOf(speedValue));
                // commit writes synchronously, then the current motion is resent so the new speed
                // takes effect at once.
                sp.edit().putInt("rosorin_speed", speedValue).commit();
                sendCarCmd(getAheadValue(xyAngle), 0, 0, zAngle);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        turnValueTv = findViewById(R.id.turn_value);
        turnValueTv.setVisibility(View.GONE);
        ackerLFControlView = findViewById(R.id.acker_turn);
        ackerLFControlView.setHorizontalChangeListener(new AckerLFControlView.AckerLFControlChangeListener() {
            @Override
            public void onAckerLFControlChange(View view, int percent) {
                // Maps percent 0..100 linearly onto -0.55..0.55; after negation, percent 0 sends
                // about 0.55, 100 sends about -0.55, and 50 sends 0.
                double angle = percent * 1.1 / 100.0 - 0.55;
                zAngle = keep2DoubleValue(angle) * -1;
                Log.i("tellavan3", "percent:" + percent + "     zAngle:" + zAngle);
                turnValueTv.setText(String.valueOf(zAngle));
                sendCarCmd(getAheadValue(xyAngle), 0, 0, zAngle);
            }
        });
        verticalController = findViewById(R.id.vertical_controller);
        verticalController.setVerticalChangeListener(new VerticalController.VerticalChangeListener() {
            @Override
            public void onVerticalChange(int direction) {
                // Direction 0 gives reverse (270), 1 gives stop (0) and 2 gives forward (90); any
                // other direction leaves 0, which also stops.
                int value = 0;
                switch (direction) {
                    case 0:
                        value = 270;
                        Log.d("tellavan", "low");
                        break;
                    case 1:
                        value = 0;
                        Log.d("tellavan", "mid");
                        break;
                    case 2:
                        value = 90;
                        Log.d("tellavan", "high");
                        break;
                    default:
                        break;
                }
                xyAngle = value;
                sendCarCmd(getAheadValue(xyAngle), 0, 0, zAngle);
            }
        });

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    /**
     * Touching the layout around the video shows the title bar and restarts its hide countdown.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // 触摸视频区域时显示标题栏，计时结束后由MsgCallBack自动隐藏
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        // Consuming every event keeps the WebView from scrolling, and touches on it are not passed
        // on to videoLayout's listener.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 禁止滑动屏幕，同时也禁止控件触摸屏幕的响应
                return true;
            }
        });
    }

    /**
     * Rounds half-up to two decimals using the exact binary value of the double, for example
     * 36.1056 becomes 36.11.
     */
    private double keep2DoubleValue(double value){
        BigDecimal decimal = new BigDecimal(value);
        decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);
        return decimal.doubleValue();
    }

    /**
     * Gives a signed forward speed from the angle's quadrant: 90 gives +speed and 270 gives
     * -speed*cos(0) = -speed. 0 gives sin(0) = 0, and angles outside 0..360 also stay 0.
     */
    private double getAheadValue(int xyAngle) {
        double xValue = 0.0;
        double speed = convertSpeed(speedValue);
        if (xyAngle >= 0 && xyAngle <= 90) {
            xValue = speed * Math.sin(getRadians(xyAngle));
        } else if (xyAngle > 90 && xyAngle <= 180) {
            xValue = speed * Math.sin(getRadians(180 - xyAngle));
        } else if (xyAngle > 180 && xyAngle <= 270){
            xValue = -speed * Math.cos(getRadians(270 - xyAngle));
        } else if (xyAngle > 270 && xyAngle <= 360){
            xValue = -speed * Math.sin(getRadians(360 - xyAngle));
        }
        // Rounds the result to two decimals; with speedValue 80, speed 0.3611 times sin(90/57.3) ≈
        // 1 gives 0.36.
        BigDecimal decimal = new BigDecimal(xValue);
        decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);
        return decimal.doubleValue();
    }
    /**
     * Builds
     * {"op":"publish","topic":"/app/cmd_vel","msg":{"linear":{x,y,z},"angular":{0,0,zAngle}}}; any
     * exception while building or sending is caught and ignored.
     */
    public void sendCarCmd(double x, double y, double z, double zAngle) {
        try {
            JSONObject mainObj = new JSONObject();
            mainObj.put("op", "publish");
            mainObj.put("topic", "/app/cmd_vel");

            JSONObject msgObj = new JSONObject();
            JSONObject linearObj = new JSONObject();
            JSONObject angularObj = new JSONObject();

            linearObj.put("x", x);
            linearObj.put("y", y);
            linearObj.put("z", z);

            angularObj.put("x", 0.0);
            angularObj.put("y", 0.0);
            angularObj.put("z", zAngle);

            msgObj.put("linear", linearObj);
            msgObj.put("angular", angularObj);
            mainObj.put("msg", msgObj);
            Log.i("tellavan3", mainObj.toString());
            // Commands made before the socket is open are dropped, not queued.
            if (client != null && client.isOpen()) {
                client.send(mainObj.toString());
            }
        } catch (Exception e) {
        }
    }
    @Override
    protected void onResume() {
        // Rebuilt on each resume; the fullscreen toggles in onClick reload this same URL.
        url = "http://";
        url += _deviceIp;
        // With recvFlag set, the width and height in MainActivity are asked for in the stream;
        // otherwise the robot sends its raw size.
        if(MainActivity.recvFlag) {
            url += ":8080/stream?topic=/depth_cam/rgb/image_raw&width=" + MainActivity.videoWidth + "&height=" + MainActivity.videoHeight;// webviewUrl
        } else { // 如果机器人那边没有在点击确定按钮之前把size设置正确，就加载原始图像
            url += ":8080/stream?topic=/depth_cam/rgb/image_raw";// webviewUrl
        }
        mVideoView.loadUrl(url);
        mVideoView.setBackgroundColor(0);
        // The command socket uses port 9090 on the same host as the video stream.
        URI uri = URI.create("ws://" +_deviceIp+":9090");
        client = new JWebSocketClient(uri){
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // connectBlocking blocks, so it runs here rather than on the main thread. Once connected,
        // a zero command after 500 ms makes the robot start stopped.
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
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The socket is closed on every pause; onResume creates a new client, so each pause and resume
     * reconnects.
     */
    @Override
    protected void onPause() {
        // 关闭套接字
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    /**
     * The timer is cancelled first so no more ticks post to mHandler while the views are torn
     * down.
     */
    @Override
    protected void onDestroy() {
        // 取消定时器
        timerShow.cancel();

        // 取消WebView
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        mFullScreenVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mFullScreenVideoView.clearCache(true);
        mFullScreenVideoView.destroy();
        mFullScreenVideoView = null;

        // 销毁消息队列
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Returns the absolute difference |a - b|.
     */
    private float absSeft(float a, float b){
        if (a > b){
            return a-b;
        }else {
            return b-a;
        }
    }
    /**
     * Linear map of the slider value, rounded and scaled by 1/100. For example, 80 gives 0.55 +
     * 35.5556 = 36.1056, rounded to 36.11, which is 0.3611; 10 gives 0.0499.
     */
    private double convertSpeed(int speedValue) {
        double value = 0.55 + (speedValue * (0.8 / 1.8));
        return (keep2DoubleValue(value) / 100);
    }
    /**
     * 57.3 is about the number of degrees in a radian, so 90 becomes about 1.5707.
     */
    private double getRadians(int xyAngle) {
        return xyAngle / 57.3;
    }
    @Override
    public void onBackPressed() {
        // 关闭当前页面
        finish();
    }

    /**
     * Handles back, hide-title, snapshot and the two fullscreen toggles; each toggle loads url
     * into the WebView being shown and pauses the other one.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.left_button:
                this.finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                boolean ok = DisplayUtils.getBitmap(mVideoView);
                if(ok){
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.fullscreen:
                videoLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
                fullScreenLayout.setVisibility(View.VISIBLE);
                mFullScreenVideoView.loadUrl(url);
                mFullScreenVideoView.onResume();
                mVideoView.onPause();
                break;
            case R.id.fullscreen_back_button:
                mFullScreenVideoView.onPause();
                mVideoView.loadUrl(url);
                mVideoView.onResume();
                videoLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                fullScreenLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
    /**
     * 启动定时器
     */
    private void SetTimerTaskShowHide() {
        // Timer:隐藏屏幕操控控件
        TimerTask taskShow = new TimerTask() {
            // Runs on the Timer thread, so visibility changes go through mHandler rather than
            // touching views directly.
            public void run() {
                if (titleLayout.getVisibility() == View.VISIBLE){
                    cntTitle ++;

                    // 250 ticks of 100 ms hides the title bar after about 25 s without a touch.
                    if (cntTitle > 250){
                        Message message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                }else {
                    cntTitle = 0;
                }
                // Posted every tick; MsgCallBack has no case for it.
                Message message = new Message();
                message.what = MSG_SEND_TASK;// 这里向handler传递了“MSG_SEND_TASK”的信息
                mHandler.sendMessage(message);

                // Every fifth 100 ms tick posts MSG_HALF_SECOND, once per 500 ms.
                timerCnt ++;
                if (timerCnt >= 5) { // 发送点0.5s的任务
                    Message message0 = new Message();
                    message0.what = MSG_HALF_SECOND;// 传递了“MSG_HALF_SECOND”的信息
                    mHandler.sendMessage(message0);
                    timerCnt = 0;
                }
            }
        };
        // Starts at once and repeats every 100 ms until onDestroy cancels timerShow.
        timerShow.schedule(taskShow, 0, 100);
    }
    /**
     * Runs on the main thread because mHandler was created there in onCreate.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE: // 标题栏显示超时后隐藏操控控件
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    // Cycles through 0..6: reaching 7 resets it to 0, so one cycle covers seven
                    // half-second ticks, about 3.5 s.
                    Heartbeat ++;
                    if (Heartbeat > 6){
                        Heartbeat = 0;
                    }
                    break;
                default:
                    break;

            }
            return true;
        }
    }
}
