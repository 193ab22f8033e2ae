/*
 * Runs a screen that drives a robot's line-following service, or its visual patrol service, over a
 * websocket to the device at the given IP, and shows the robot's processed camera stream in a
 * WebView. onResume loads the stream, builds a fresh websocket client, connects it on a background
 * thread and enters the mode; onPause closes it and pauses the timer. A 50 ms timer counts ticks
 * and posts messages to a main-thread handler, which hides the title bar after inactivity and
 * sends heartbeats. To pick a target color, the user taps the choose button, drags a picker over
 * the video, then taps again: the point is sent as fractions of the video size and
 * get_target_color is polled until handleRecvMsg reports a color. A seekbar sends the color
 * threshold and saves it in shared preferences.
 */
package com.tellavan.wondernex.activity.ROSPug;

import android.app.Activity;
import android.content.Context;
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
import com.tellavan.wondernex.component.ColorCircle;
import com.tellavan.wonderros.connect.JWebSocketClient;
import com.tellavan.wonderros.dialog.ContactDialog;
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
 * Click handling is in onClick, which switches on view ids; the constructor-free fields below are
 * shared between the UI thread, the timer thread, the websocket callback thread and the
 * color-polling thread.
 */
public class PugLineTrackingActivity extends Activity implements View.OnClickListener {

    /**
     * Message codes handled by MsgCallBack. The timer posts MSG_HIDE_VIDEO_TITLE, MSG_HALF_SECOND
     * and MSG_HIDE_HANDSHAKE, and handleRecvMsg posts the two color result codes.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_COUNT_CHANGE = 9;
    public static final int MSG_HIDE_COUNT = 10;
    public static final int MSG_GET_COLOR_SUCCESS = 11;
    public static final int MSG_GET_COLOR_FAIL = 12;

    /**
     * Replaced by a new instance on every onResume and closed in onPause, so any send must check
     * both null and isOpen.
     */
    JWebSocketClient client;
    private String _deviceIp = "";
    private String _deviceId = "";
    /**
     * Counts 50 ms timer ticks toward a half-second message; handleRecvMsg also resets it when a
     * color reply arrives.
     */
    private int timerCnt = 0;
    /**
     * Counts half-second messages; a heartbeat goes out when it reaches 4.
     */
    private int Heartbeat = 0;

    private boolean m_TaskFlag;
    private int selectMode = 0;
    private int selectModeBck = 0;
    private TextView titleTv;
    private WebView mVideoView;
    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;
    /**
     * Timer ticks while the title bar is visible; touches reset it, so the bar hides only after
     * about 25 s without a touch.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    /**
     * Set in onPause so the still-scheduled timer task does nothing while the screen is paused.
     */
    private boolean stopFlag = false;
    private String url;
    private int timerURL = 0;
    /**
     * Marks that the next unchecked event from the switch comes from onResume resetting it, so no
     * stop command is sent for it.
     */
    private boolean resumeSetCheck = false;
    /**
     * Prefix of every service path sent; onCreate switches it to line_following for device ids
     * containing ROS2_1.0.
     */
    private String service = "visual_patrol";

    /**
     * Last picked point actually sent; sendColorXY skips a point equal to it.
     */
    private float preX = 0.0f;
    private float preY = 0.0f;


    private Handler mHandler;
    private SwitchButton switchButton;
    private ColorCircle colorCircle;
    private SharedPreferences sp;
    private TextView colorThresholdValueTv;
    private SeekBar colorSeek;
    private Button getColorBtn;
    private boolean startGetColor = false;
    private int startGetColorCnt = 0;
    /**
     * Written by the websocket callback thread and read by the polling thread, hence volatile.
     */
    private volatile boolean hasGetColor = false;
    /**
     * Color threshold; the seekbar maps progress p to (p + 5) / 100, so progress 30 gives 0.35.
     */
    private double colorValue = 0.35;
    /**
     * Picked point in WebView coordinates, already shifted up by offsetY from the finger.
     */
    private float colorX = 0.0f;
    private float colorY = 0.0f;
    private int offsetX = 0;
    private int offsetY = 100;
    private ImageView circlePicker;
    private boolean firstShowCircle = true;
    private LinearLayout countDownLayout;
    private TextView countDownTv;
    private LinearLayout instructionLayout;
    private RelativeLayout videoRl;
    /**
     * Displayed video width, derived from the view height and the stream's aspect ratio rather
     * than from the view width.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private FileOutputStream photofile;
    private Bitmap bmp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roslander_driving);
        // The handler is created here on the main thread, so MsgCallBack runs there and may touch
        // views.
        mHandler = new Handler(new MsgCallBack());
        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        // Both intent extras are expected; getStringExtra returns null for a missing one and
        // contains would then throw.
        if(_deviceId.contains("ROS2_1.0")) {
            service = "line_following";
        }

        titleTv = findViewById(R.id.title_text);
        titleTv.setText(R.string.roslander_title4);
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // Initial zoom in percent is the smaller of the height fit and a width fit. Example:
        // screen 1920x1080 and video 640x480 give heightScale 225 and widthScale 576000 / 2688 ≈
        // 214.3, so scale 214.
        double heightScale = MainActivity.screenHigh * 100.0 / MainActivity.videoHeight;
        double widthScale = MainActivity.screenWidth * 3 * 100.0 / (MainActivity.videoWidth * 4.2);
        double scale = Math.min(heightScale, widthScale);
        mVideoView.setInitialScale((int) scale);
        colorCircle = findViewById(R.id.color_circle);
        videoLayout = findViewById(R.id.video_layout);
        getColorBtn = findViewById(R.id.choose_color_btn);
        countDownLayout = findViewById(R.id.count_down_layout);
        countDownTv = findViewById(R.id.count_down_tv);
        circlePicker = findViewById(R.id.circle_picker);
        instructionLayout = findViewById(R.id.instruction_layout);
        videoRl = findViewById(R.id.video_relativelayout);

        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {

                if (isChecked) {
                    // Run line Follow
                    if(client != null && client.isOpen()){
                        client.send(JSONutils.sendRunning(service, true));
                        Toast.makeText(getBaseContext(), R.string.start_line_follow, Toast.LENGTH_SHORT).show();
                    }
                    // Clearing the flag when the user checks the switch keeps a later user uncheck
                    // from being swallowed.
                    resumeSetCheck = false;
                } else {
                    if(resumeSetCheck) {
                        //unchecked by onResume, not by the user
                        resumeSetCheck = false;
                        return;
                    }

                    if(client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, false));

                        Toast.makeText(getBaseContext(), R.string.stop_line_following, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        sp = this.getSharedPreferences("rospug", Context.MODE_PRIVATE);
        // The stored value is a float; rounding it to two places turns 0.35f, which widens to
        // 0.3499999940…, back into 0.35.
        colorValue = sp.getFloat("rospug_line_color", (float) 0.35);
        colorValue = keep2DoubleValue(colorValue);
        colorThresholdValueTv = findViewById(R.id.color_threshold_tv);
        colorSeek = findViewById(R.id.color_seekbar);
        colorThresholdValueTv.setText(String.valueOf(colorValue));
        // Set before the listener is attached, so restoring the saved value does not send a
        // threshold command at startup. Example: 0.35 gives progress 35 - 5 = 30.
        colorSeek.setProgress((int) Math.round(colorValue * 100) - 5);
        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress step sends set_threshold at once and commits the preference
                // synchronously.
                double value = (progress + 5) / 100.0;
                sendColorThreshold(value);
                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue(value)));
                colorValue = value;
                sp.edit().putFloat("rospug_line_color", (float)colorValue).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        setVideoViewTouch();

        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        // The stream topic follows the same device-id test that chose service in onCreate.
        url =  "http://";
        url += _deviceIp;
        if(_deviceId.contains("ROS2_1.0")) {
            url += ":8080/stream?topic=/line_following/image_result";
        } else {
            url += ":8080/stream?topic=/visual_patrol/image_result";
        }
        mVideoView.loadUrl(url);
        stopFlag = false;
        URI uri = URI.create("ws://"+ _deviceIp +":9090");
        // Set before setChecked(false) so the listener treats the resulting unchecked event as
        // coming from onResume.
        resumeSetCheck = true;
        switchButton.setChecked(false);

        // onMessage runs on the websocket library's thread, so handleRecvMsg must not assume the
        // UI thread.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };

        // connectBlocking waits for the handshake, so it runs off the main thread; the mode-enter
        // command is sent only once the socket is open.
        new Thread("sendThread"){
            @Override
            public void run() {
                try {
                    //connect to websocket server
                    client.connectBlocking();
                    if(client != null && client.isOpen()){
                        client.send(JSONutils.modeEnter(service));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        super.onResume();
    }

    protected void onPause() {
        // Only the socket is closed; the timer stays scheduled and stopFlag makes its task skip
        // until onResume clears it.
        WebSocketUtils.disconnectAllSocket(client);
        stopFlag = true;
        super.onPause();
    }


    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Loads a blank page before destroying the WebView; the timer is cancelled and queued
        // messages removed so nothing touches views after destruction.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Only replies whose service contains get_target_color are acted on; all others are logged and
     * ignored. A parse error is caught and printed.
     */
    private void handleRecvMsg(String recvdata) {
        Log.d("tellavan4",recvdata);
        try {
            JSONObject res = new JSONObject(recvdata);
            String cmdservice = res.getString("service");
            if (cmdservice.contains("get_target_color")) {
                JSONObject values = res.getJSONObject("values");
                Boolean success = values.getBoolean("success");
                String message = values.getString("message");
                if(success) {
                    // A successful message is "r,g,b" in decimal. Example: "255,128,0" gives
                    // 0xff000000 | 0xff0000 | 0x8000 | 0x00 = 0xffff8000. Any other number of
                    // parts posts the failure toast; success false posts nothing.
                    String[] colors = message.split(",");
                    if(colors.length == 3) {
                        int red = Integer.parseInt(colors[0]);
                        int green = Integer.parseInt(colors[1]);
                        int blue = Integer.parseInt(colors[2]);

                        int color = 0xff000000 | (red << 16) | (green << 8) | blue;
                        onColorChanged(color);

                        // Setting this stops the polling thread started by the confirm tap.
                        hasGetColor = true;
                        Message msg = new Message();
                        msg.what = MSG_GET_COLOR_SUCCESS;
                        mHandler.sendMessage(msg);

                        // Restarts the half-second tick count, which delays the next heartbeat
                        // check.
                        timerCnt = 0;
                    } else {
                        Message msg = new Message();
                        msg.what = MSG_GET_COLOR_FAIL;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Outside picking mode a touch on either view shows the title bar and restarts its hide
     * countdown.
     */
    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                // Returning true consumes the layout's touches.
                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (startGetColor == false) {
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle = 0;
                } else {
                    Log.i("tellavan5", "w:" + v.getWidth() + "----h:" + v.getHeight());
                    Log.i("tellavan5", "x:" + event.getX() + "----y:" + event.getY());
                    Log.i("tellavan5", "videoLeft:" + mVideoView.getLeft() + "----videoTop:" + mVideoView.getTop() + "---videoRight:" + mVideoView.getRight()+ "---videoBottom:" + mVideoView.getBottom());
                    Log.i("tellavan5", "width:" + MainActivity.screenWidth + "----height:" + MainActivity.screenHigh);
                    // Example: a view 600 px high with a 640x480 stream gives mVideoHeight 600 and
                    // mVideoWidth 600 * 640 / 480 = 800.
                    mVideoHeight = mVideoView.getBottom() - mVideoView.getTop();
                    mVideoWidth = (mVideoView.getBottom() - mVideoView.getTop()) * MainActivity.videoWidth / MainActivity.videoHeight;
                    Log.i("tellavan5", "video_width:" + mVideoWidth + "----video_height:" + mVideoHeight);
                    //判断点是否在指定的区域内
                    if(event.getAction() == MotionEvent.ACTION_MOVE) {
                        // The allowed area runs offsetY below the video because the picked point
                        // sits offsetY above the finger; with the numbers above, x must be in
                        // 0..785 and y in 0..685.
                        if (pointInRect(event.getX(), event.getY(), 0, 0, mVideoWidth - 15, mVideoHeight + offsetY - 15)){
                            // The picked point moves with the picker only. It sits offsetY (100 px)
                            // above the finger so it is not hidden under it, and at least 15 px
                            // from the top.
                            colorX = event.getX();
                            if(event.getY() - offsetY > 15) {
                                colorY = event.getY() - offsetY;
                            } else {
                                colorY = 15;
                            }
                            // The picker view is placed in parent coordinates, so the WebView's
                            // left and top are added, and it is pulled back to the view's left or
                            // top edge instead of going negative.
                            float left = event.getX() + mVideoView.getLeft() - 15;
                            float top;
                            if(event.getY() < offsetY + 15) {
                                top = mVideoView.getTop();
                            } else {
                                top = event.getY() + mVideoView.getTop() - 15 - offsetY;
                            }
                            circlePicker.setX(left > 0 ? left : mVideoView.getLeft());
                            circlePicker.setY(top > 0 ? top : mVideoView.getTop());
                            Log.i("tellavan5", "区域里");
                        }else{
                            Log.i("tellavan5", "区域外 ");
                        }
                    }
                }
                // Returning false lets the WebView still receive the touch.
                return false;
            }

        });
    }

    /**
     * Sends the point as fractions of the displayed video, rounded to two places. Example: (400,
     * 300) on an 800x600 video sends x 0.5 and y 0.5. preX and preY change only when the send
     * happens, so a point dropped on a closed socket is sent again next time.
     */
    private void sendColorXY(float x, float y) {
        if(x!=this.preX || y!=this.preY ) {
            mVideoHeight = mVideoView.getBottom() - mVideoView.getTop();
            mVideoWidth = (mVideoView.getBottom() - mVideoView.getTop()) * MainActivity.videoWidth / MainActivity.videoHeight;
            double realX = x / mVideoWidth;
            realX = keep2DoubleValue(realX);
            double realY = y / mVideoHeight;
            realY = keep2DoubleValue(realY);
            try {
                JSONObject cmd = new JSONObject();
                cmd.put("op", "call_service");
                cmd.put("service", "/" + service + "/set_target_color");
                JSONObject arg = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("x", realX);
                data.put("y", realY);
                data.put("z", 0);
                arg.put("data", data);
                cmd.put("args", arg);
                //发指令
                System.out.println(cmd.toString());
                if(client != null && client.isOpen()){
                    client.send(cmd.toString());
                    this.preX = x;
                    this.preY = y;
                }
            }
            catch (Exception e) {

            }
        }
    }

    /**
     * Sends the same set_target_color call as sendColorXY, with x and y of -1 in place of a picked
     * point.
     */
    private void sendClearColor() {
        try {
            JSONObject cmd = new JSONObject();
            cmd.put("op", "call_service");
            cmd.put("service", "/" + service + "/set_target_color");
            JSONObject arg = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("x", -1);
            data.put("y", -1);
            data.put("z", 0);
            arg.put("data", data);
            cmd.put("args", arg);
            //发指令
            System.out.println(cmd.toString());
            if(client != null && client.isOpen()){
                client.send(cmd.toString());
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * The reply to this call is handled by handleRecvMsg.
     */
    private void sendGetColorCmd() {
        try {
            JSONObject cmd = new JSONObject();
            cmd.put("op", "call_service");
            cmd.put("service", "/" + service + "/get_target_color");
            cmd.put("args", new JSONObject());
            //发指令
            System.out.println(cmd.toString());
            if(client != null && client.isOpen()){
                client.send(cmd.toString());
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * The threshold is sent as the bare data value of args.
     */
    private void sendColorThreshold(double threshold) {
        try {
            JSONObject cmd = new JSONObject();
            cmd.put("op", "call_service");
            cmd.put("service", "/" + service + "/set_threshold");
            JSONObject arg = new JSONObject();
            arg.put("data", threshold);
            cmd.put("args", arg);
            //发指令
            System.out.println(cmd.toString());
            if(client != null && client.isOpen()){
                client.send(cmd.toString());
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * new BigDecimal(double) uses the exact binary value, so 0.345, stored as 0.34499…, rounds to
     * 0.34. NaN or infinity throw and come back unchanged.
     */
    private double keep2DoubleValue(double value) {
        try {
            BigDecimal b = new BigDecimal(value);
            return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        }catch (Exception e) {
            e.printStackTrace();
            return value;
        }
    }

    /**
     * Closes the socket and clears the field even when close throws.
     */
    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            client = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The mode-exit command goes out only if the socket is still open; the screen finishes
        // either way.
        if(client != null && client.isOpen()){
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
            break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
            break;
            case R.id.choose_color_btn:
                // The first tap enters picking mode and centres the picker; the second confirms
                // the point.
                if(startGetColor == false) {
                    startGetColor = true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
                    circlePicker.setVisibility(View.VISIBLE);
                    // The picker starts at the view centre minus 25 px; if the user does not drag,
                    // this point is the one sent.
                    colorX = mVideoView.getWidth() / 2 - 25;
                    colorY = mVideoView.getHeight() / 2 - 25;
                    circlePicker.setX(colorX);
                    circlePicker.setY(colorY);
                    if(firstShowCircle) {
                        firstShowCircle = false;
                    }
                } else {
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor = false;
                    // Cleared before sending so a success flag left from an earlier pick cannot
                    // end the new polling at once.
                    hasGetColor = false;
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_button_unpress_orange));
                    getColorBtn.setText(R.string.get_color);
                    sendColorXY(colorX, colorY);
                    // After 500 ms, polls get_target_color up to 10 times 100 ms apart, stopping
                    // as soon as handleRecvMsg sets hasGetColor, so it gives up after about 1.5 s.
                    new Thread("sendThread"){
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                                for(int i = 0; i < 10; i++) {
                                    if(hasGetColor) {
                                        // Consumed here so the next pick starts clean.
                                        hasGetColor = false;
                                        return;
                                    }
                                    sendGetColorCmd();
                                    Thread.sleep(100);
                                }
                            } catch (Exception e) {}
                        }
                    }.start();
                }

            break;
            case R.id.left_button:
                if(client != null && client.isOpen()){
                    client.send(JSONutils.modeExit(service));
                }
                finish();
            break;
            case R.id.video_take_photo:
                // getBitmap reports success as a boolean; the toast then shows the shared photo
                // path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
            break;
        }
    }

    /**
     * Splits the ARGB int into the red, green and blue fields with masks and shifts, logs them,
     * and paints the circle. Example: 0xffff8000 gives 255, 128, 0.
     */
    public void onColorChanged(int color) {
        red = ((color & 0xff0000) >> 16);//color右移十六位后获取R值（注意：魔术颜色值）
        green = ((color & 0xff00) >> 8);//color右移八位后获取G值（注意：魔术颜色值）
        blue = (color & 0xff);//获取B值（注意：魔术颜色值）
        Log.d("tellavan2", "R : = " + red);
        Log.d("tellavan2", "G : = " + green);
        Log.d("tellavan2", "B : = " + blue);
        colorCircle.setCircleColor(color);
    }

    private int red, green, blue;

    private void SetTimerTaskShowHide()
    {
        // Runs on the Timer's own thread every 50 ms from the start, so it only counts and posts
        // messages; view changes happen in MsgCallBack.
        timerShow.schedule(new TimerTask() {

            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }

                if(titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // More than 500 ticks is 501 × 50 ms, about 25 s of visibility without a
                    // touch.
                    if (cntTitle > 500) { //25 second
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                timerCnt++;
                // 10 ticks of 50 ms make the half second.
                if(timerCnt >= 10)//half second
                {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }

                timerURL++;
                // More than 100 ticks posts MSG_HIDE_HANDSHAKE about every 5 s.
                if(timerURL>100){
                    Message msg = new Message();
                    msg.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg);
                    timerURL = 0;
                }


            }

        },0,50); // 50ms
    }

    /**
     * Edges count as inside.
     */
    private boolean pointInRect(float x, float y, float left, float top, float right, float bottom) {
        if (x < left) {
            return false;
        }
        if (x > right) {
            return false;
        }
        if (y < top) {
            return false;
        }
        if (y > bottom) {
            return false;
        }
        return true;
    }

    /**
     * Every message returns true, including codes that fall to the default branch.
     */
    class MsgCallBack implements   Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Every fourth half-second, about 2 s, sends a heartbeat if the socket is
                    // open; the counter resets whether or not anything was sent.
                    if(Heartbeat>=4){
                        if(client != null && client.isOpen()){
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_GET_COLOR_SUCCESS:
                    Toast.makeText(getBaseContext(), R.string.getting_color_success, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_GET_COLOR_FAIL:
                    Toast.makeText(getBaseContext(), R.string.getting_color_failed, Toast.LENGTH_SHORT).show();
                    break;
                // Swaps the count-down layout for the instruction layout.
                case MSG_HIDE_COUNT:
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;

            }
            return true;
        }
    }

}
