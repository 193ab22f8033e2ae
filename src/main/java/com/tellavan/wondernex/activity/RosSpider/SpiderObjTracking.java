/*
 * Shows the robot's camera stream in a WebView and drives a color-tracking service on the robot
 * over a WebSocket. onResume loads the stream, builds a fresh socket client, connects it on a
 * background thread and sends a mode-enter request; onPause hands the client to WebSocketUtils to
 * disconnect. To pick a target color the user drags a picker over the video and confirms. The
 * point is sent in normalized form, then get_target_color is polled until handleRecvMsg reports
 * the color. A 50 ms timer auto-hides the title and posts a half-second tick, which sends a
 * heartbeat every fourth time. A seek bar sets the color threshold, saved in shared preferences
 * and sent on each change.
 */
package com.tellavan.wondernex.activity.RosSpider;

import android.app.Activity;
import android.content.Context;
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
import com.tellavan.wonderros.utils.DisplayUtils;
import com.tellavan.wonderros.utils.JSONutils;
import com.tellavan.wondernex.utils.ToastUtils;
import com.tellavan.wonderros.utils.WebSocketUtils;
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

public class SpiderObjTracking extends Activity implements View.OnClickListener {

    /**
     * Handler message codes. The color results are posted from the socket thread so their toasts
     * run on the main looper that mHandler was built on.
     */
    public static final int MSG_GET_COLOR_FAIL = 12;
    public static final int MSG_GET_COLOR_SUCCESS = 11;
    private String _deviceIp = "";
    /**
     * Counts 50 ms timer ticks; at 10 it posts MSG_HALF_SECOND and restarts. A successful color
     * reply also resets it.
     */
    private int timerCnt = 0;
    /**
     * Counts half-second ticks between heartbeats.
     */
    private int Heartbeat = 0;                       // 心跳包
    /**
     * MSG_PLAYTYPE_SUCCESS copies selectMode into selectModeBck, and MSG_PLAYTYPE_FAIL restores
     * selectMode from it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Timer ticks the title bar has been visible; any touch that shows the title sets it back to
     * 0.
     */
    private int cntTitle = 0;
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

    /**
     * Flipped by each MSG_SEND_TASK message.
     */
    private boolean m_TaskFlag = false;                 //发送任务
    Timer timerShow = new Timer();
    /**
     * While true, each timer tick returns at once; onResume sets it to false.
     */
    private boolean stopFlag = false;
    private int timerURL = 0;
    private boolean resumeSetCheck = false;             //判断是否是在resume状态设置 switch

    private String url;
    private TextView titleTv;
    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private SwitchButton switchButton;
    JWebSocketClient client;
    /**
     * Service name passed to every JSONutils request builder (mode enter/exit, running,
     * heartbeat).
     */
    private String service = "intelligent_kick";
    private Handler mHandler;
    private LinearLayout videoLayout,instructionLayout, countDownLayout;
    /**
     * Last point that sendColorXY actually sent, in view pixels.
     */
    private float preX = 0, preY = 0;
    private boolean startGetColor = false;  //设置跟随颜色
    /**
     * Read by MSG_COUNT_CHANGE, where each 20 counts take one second off a 5 s countdown.
     */
    private int startGetColorCnt = 0;       //获取颜色倒计时
    /**
     * Written by the socket thread in handleRecvMsg and read by the polling thread started on
     * color confirm, hence volatile.
     */
    private volatile boolean hasGetColor = false;    //已收到颜色数据
    /**
     * Color threshold; the seek bar holds it as value * 100 - 5.
     */
    private double colorValue = 0.35;        //阈值

    private int red, blue, green;
    private ColorCircle colorCircle;
    private ImageView circlePicker;
    private Button getColorBtn;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private FileOutputStream photofile;
    private Bitmap bmp;
    private TextView countDownTv, colorThresholdValueTv;
    private SeekBar colorSeek;
    private SharedPreferences sp;
    /**
     * Picked point in video-view pixels, sent when the choice is confirmed.
     */
    private float colorX = 0, colorY = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roslander_driving);

        mHandler = new Handler(new MsgCallBack());
        //1、获取控制IP地址
        _deviceIp = getIntent().getStringExtra("deviceip");

        titleTv = findViewById(R.id.title_text);
        titleTv.setText(R.string.spider_title6);

        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // Zoom percent: the smaller of a height fit and a width ratio. For example, with a 1080 x
        // 1920 screen and 640 x 480 video, 980 * 100 / 480 ≈ 204.2 and 1920 * 300 / 2688 ≈ 214.3,
        // so the view opens at 204%.
        double video_screenRatio = Math.min((MainActivity.screenHigh - 100) * 100.0 / MainActivity.videoHeight, MainActivity.screenWidth * 3 * 100.0 / (MainActivity.videoWidth * 4.2));
        mVideoView.setInitialScale((int) video_screenRatio);

        colorCircle = findViewById(R.id.color_circle);
        videoLayout = findViewById(R.id.video_layout);
        getColorBtn = findViewById(R.id.choose_color_btn);
        countDownLayout = findViewById(R.id.count_down_layout);
        countDownTv = findViewById(R.id.count_down_tv);
        circlePicker = findViewById(R.id.circle_picker);
        instructionLayout = findViewById(R.id.instruction_layout);

        //6、添加控件监听
        switchButton = findViewById(R.id.switch_button);
        // Turning on sends running=true and turning off sends running=false, each only if the
        // socket is open. With a closed socket the switch still changes state and nothing is sent.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, true));
                        Toast.makeText(getBaseContext(), R.string.start_tracking, Toast.LENGTH_SHORT).show();
                    }
                    // Clearing the flag here means the flag set in onResume cannot swallow a later
                    // turn-off made by the user.
                    resumeSetCheck = false;
                } else {
                    // The first off event after onResume's setChecked(false) is treated as
                    // programmatic and consumed without sending anything.
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, false));
                        Toast.makeText(getBaseContext(), R.string.stop_tracking, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        sp = getSharedPreferences("rosspider", Context.MODE_PRIVATE);
        // Stored as a float, so 0.35 comes back as 0.3499999940395355; keep2DoubleValue rounds it
        // back to 0.35.
        colorValue = sp.getFloat("rosspider_follow_color", 0.35f);
        colorValue = keep2DoubleValue(colorValue);
        colorThresholdValueTv = findViewById(R.id.color_threshold_tv);
        colorSeek = findViewById(R.id.color_seekbar);
        colorThresholdValueTv.setText(String.valueOf(colorValue));
        // Inverse of the listener's (progress + 5) / 100; 0.35 gives progress 30. It runs before
        // the listener is attached, so restoring sends and saves nothing.
        colorSeek.setProgress((int) Math.round(colorValue * 100) - 5);
        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives 0.05 and progress 30 gives 0.35. The threshold is sent on every
                // change, including each step of a drag.
                double value = (progress + 5) / 100.0;
                sendColorThreshold(value);
                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue(value)));
                colorValue = value;
                // Saves the unrounded value; commit writes synchronously on the main thread.
                sp.edit().putFloat("rosspider_follow_color", (float) colorValue).commit();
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
        // The stream URL is rebuilt and reloaded on every resume, from the IP passed in the
        // launching intent.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/intelligent_kick/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;

        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // Must be set before setChecked(false) so the listener skips the stop request for this
        // reset.
        resumeSetCheck = true;
        switchButton.setChecked(false);
        // A new client is built on every resume. onMessage runs on the socket library's thread,
        // not the main thread.
        client = new JWebSocketClient(uri) {
            //2、接收回复信息
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };

        //3、socket 开启线程发送 mode enter
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // connectBlocking waits for the handshake, so it runs off the main thread.
                    // Mode enter is sent only if the connection opened; connect errors are printed
                    // and the screen stays without a socket.
                    client.connectBlocking();
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.modeEnter(service));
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
        // Runs before super.onPause so the socket is released each time the screen leaves the
        // foreground; onResume creates a new one.
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Replaces the page with empty HTML and clears the cache before destroying the WebView.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // Cancelling the timer and then clearing pending messages stops ticks from reaching the
        // handler after destroy.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //处理返回信息的机制
    private void handleRecvMsg(String response) {
        Log.d("tellavan4", response);
        try {
            // Any JSON or field error is printed and the message dropped. Only replies whose
            // service contains get_target_color are acted on, and the local service shadows the
            // field.
            JSONObject jsonObjectRecv = new JSONObject(response);
            String service = jsonObjectRecv.getString("service");

            //收到取色结果回复
            if (service.contains("get_target_color")) {
                JSONObject jsValues = jsonObjectRecv.getJSONObject("values");
                Boolean result = jsValues.getBoolean("success");
                String msg = jsValues.getString("message");

                // A reply with success false posts nothing, so no toast is shown.
                if (result) {
                    // The message holds decimal "r,g,b"; for example "255,128,0" becomes
                    // 0xff000000 | 0xff0000 | 0x8000 | 0 = 0xffff8000. A non-number throws and is
                    // dropped silently.
                    String colorStr[] = msg.split(",");
                    if (colorStr.length == 3) {
                        int color = 0xff000000;
                        color = color | (Integer.parseInt(colorStr[0]) << 16) | (Integer.parseInt(colorStr[1]) << 8) | Integer.parseInt(colorStr[2]);
                        onColorChanged(color);
                        // Set after the circle is updated; this stops the polling loop started on
                        // confirm.
                        hasGetColor = true;
                        Message message = new Message();
                        message.what = MSG_GET_COLOR_SUCCESS;
                        mHandler.sendMessage(message);
                        timerCnt = 0;
                    } else {
                        Message message = new Message();
                        message.what = MSG_GET_COLOR_FAIL;
                        mHandler.sendMessage(message);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //摄像头附近方便的取色方式
    public void setVideoViewTouch() {
        // Touches on the surrounding layout show the title and restart its hide count; returning
        // true consumes them.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        // 设置触摸监听事件
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Outside picking mode a touch only shows the title. Returning false at the end
                // lets the WebView handle the touch in both modes.
                if(!startGetColor) {
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle = 0;
                } else {
                    Log.i("tellavan5", "w:" + v.getWidth() + "----h:" + v.getHeight());
                    Log.i("tellavan5", "x:" + event.getX() + "----y:" + event.getY());
                    Log.i("tellavan5", "videoLeft:" + mVideoView.getLeft() + "----videoTop:" + mVideoView.getTop() + "---videoRight:" + mVideoView.getRight() + "---videoBottom:" + mVideoView.getBottom());
                    Log.i("tellavan5", "width:" + MainActivity.screenWidth + "----height:" + MainActivity.screenHigh);
                    // The stream is fitted to the view height, so the shown width is height times
                    // the video aspect. For example, 600 px with 640 x 480 video gives 800, in
                    // integer math.
                    mVideoHeight = mVideoView.getBottom() - mVideoView.getTop();
                    mVideoWidth = (mVideoView.getBottom() - mVideoView.getTop()) * MainActivity.videoWidth / MainActivity.videoHeight;
                    Log.i("tellavan5", "video_width:" + mVideoWidth + "----video_height:" + mVideoHeight);
                    // Only drag events move the picker; a tap without movement leaves it where it
                    // was.
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // The picker, and the point it stands for, move only while dragging inside
                        // this box. The bottom edge is extended by offsetY.
                        if (pointInRect(event.getX(), event.getY(), 0, 0, mVideoWidth - 25, mVideoHeight + offsetY - 25)) {
                            colorX = event.getX();
                            // The point is offsetY above the finger and never above 25. For
                            // example, a touch y of 200 gives 120, and a y of 90 gives 25.
                            colorY = event.getY() - offsetY > 25 ? event.getY() - offsetY : 25;
                            float x = event.getX() + mVideoView.getLeft() - 25;
                            // Touches within offsetY + 25 of the top pin the picker to the view
                            // top. Otherwise, with a view top of 100, y = 200 places it at 195.
                            float y = event.getY() < offsetY + 25 ? mVideoView.getTop() : (event.getY() + mVideoView.getTop() - 25 - offsetY);
                            // Negative positions fall back to the video view's left or top edge.
                            circlePicker.setX(x > 0 ? x : mVideoView.getLeft());
                            circlePicker.setY(y > 0 ? y : mVideoView.getTop());

                            Log.i("tellavan5", "区域里");
                        } else {
                            Log.i("tellavan5", "区域外 ");
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * offsetY, in px, lifts the picked point and the picker above the finger so it stays visible.
     */
    private int offsetX = 0, offsetY = 80;

    /**
     * Bounds are inclusive, so a point on any edge counts as inside.
     */
    private boolean pointInRect(float x, float y, float x1, float y1, float x2, float y2) {
        if (x < x1) {
            return false;
        }
        if (x > x2) {
            return false;
        }
        if (y < y1) {
            return false;
        }
        if (y > y2) {
            return false;
        }
        return true;

    }

    /**
     * Same inclusive test with the box's corner fixed at 0, 0.
     */
    private boolean pointInRect(float x, float y, int x2, int y2) {
        if (x < 0) {
            return false;
        }
        if (x > x2) {
            return false;
        }
        if (y < 0) {
            return false;
        }
        if (y > y2) {
            return false;
        }
        return true;
    }

    private void sendColorXY(float x, float y) {
        // Repeating the last point sent sends nothing. preX and preY are updated only once the
        // point is sent, so a point whose send was skipped is sent when confirmed again.
        if (x != preX || y != preY) {
            // Size is recomputed as in the touch handler. For example, x 400 in an 800 px width
            // gives 0.5, and y 120 in 600 gives 0.2. A zero size gives a non-finite ratio, which
            // JSONObject rejects, so nothing is sent.
            mVideoHeight = mVideoView.getBottom() - mVideoView.getTop();
            mVideoWidth = (mVideoView.getBottom() - mVideoView.getTop()) * MainActivity.videoWidth / MainActivity.videoHeight;
            double xOffset = x / mVideoWidth;
            xOffset = keep2DoubleValue(xOffset);
            double yOffset = y / mVideoHeight;
            yOffset = keep2DoubleValue(yOffset);
            try {
                JSONObject jsobjSend = new JSONObject();
                jsobjSend.put("op", "call_service");
                jsobjSend.put("service", "/intelligent_kick/set_target_color");
                JSONObject jsArgs = new JSONObject();
                JSONObject jsData = new JSONObject();
                jsData.put("x", xOffset);
                jsData.put("y", yOffset);
                jsData.put("z", 0);
                jsArgs.put("data", jsData);
                jsobjSend.put("args", jsArgs);
                System.out.println(jsobjSend.toString());

                if (client != null && client.isOpen()) {
                    client.send(jsobjSend.toString());
                    preX = x;
                    preY = y;
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sends the same set-color request with x and y of -1 in place of a picked point. Nothing is
     * sent when the socket is closed.
     */
    private void sendClearColor() {
        try {
            JSONObject jsobjSend = new JSONObject();
            jsobjSend.put("op", "call_service");
            jsobjSend.put("service", "/intelligent_kick/set_target_color");
            JSONObject jsArgs = new JSONObject();
            JSONObject jsData = new JSONObject();
            jsData.put("x", -1);
            jsData.put("y", -1);
            jsData.put("z", 0);
            jsArgs.put("data", jsData);
            jsobjSend.put("args", jsArgs);
            System.out.println(jsobjSend.toString());

            if (client != null && client.isOpen()) {
                client.send(jsobjSend.toString());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Requests the current target color with empty args; the reply arrives in handleRecvMsg.
     */
    private void sendGetColorCmd() {
        try {
            JSONObject jsobjSend = new JSONObject();
            jsobjSend.put("op", "call_service");
            jsobjSend.put("service", "/intelligent_kick/get_target_color");
            JSONObject jsArgs = new JSONObject();
            jsobjSend.put("args", jsArgs);
            System.out.println(jsobjSend.toString());

            if (client != null && client.isOpen()) {
                client.send(jsobjSend.toString());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Threshold goes in args.data as a plain number; the request is dropped if the socket is
     * closed.
     */
    private void sendColorThreshold(double data) {
        try {
            JSONObject jsobjSend = new JSONObject();
            jsobjSend.put("op", "call_service");
            jsobjSend.put("service", "/intelligent_kick/set_threshold");
            JSONObject jsArgs = new JSONObject();
            jsArgs.put("data", data);
            jsobjSend.put("args", jsArgs);
            System.out.println(jsobjSend.toString());

            if (client != null && client.isOpen()) {
                client.send(jsobjSend.toString());
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Rounds to two decimals; for example 0.3456 gives 0.35.
     */
    private double keep2DoubleValue(double value) {
        double v = 0;
        try {
            BigDecimal b = new BigDecimal(value);
            // ROUND_HALF_UP applies to the exact binary value, so 0.125 gives 0.13. NaN or
            // infinity makes BigDecimal throw, and the input comes back unchanged.
            v = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Exception e) {
            v = value;
            e.printStackTrace();
        }

        return v;

    }

    /**
     * Runs on the main thread, since mHandler uses the looper of onCreate; it returns true for
     * every message, including unknown ones.
     */
    class MsgCallBack implements Handler.Callback {

        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    // 每四次发送一次心跳包
                    Heartbeat++;
                    // At one tick per half second this sends a heartbeat about every two seconds.
                    // The count resets even when the socket is closed and nothing goes out.
                    if (Heartbeat >= 4) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_HIDE_VIDEO_TITLE:         //隐藏标题状态
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_COUNT:
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);
                    break;
                case MSG_COUNT_CHANGE:
                    // For example, a count of 40 shows "3s".
                    countDownTv.setText(String.valueOf(5 - (startGetColorCnt / 20)) + "s");
                    break;
                case MSG_GET_COLOR_SUCCESS:
                    ToastUtils.showToast(getBaseContext(), getString(R.string.getting_color_success));
                    break;
                case MSG_GET_COLOR_FAIL:
                    ToastUtils.showToast(getBaseContext(), getString(R.string.getting_color_failed));
                    break;

                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Fetches one snapshot JPEG of the same topic on a background thread and saves it under
     * SearchDeviceActivity.photofile_path. Every error, including a network or parse failure, is
     * silently dropped.
     */
    private void getBitmap() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String spiderIp = "http://" + _deviceIp;
                    String desUrl = spiderIp + ":8080/snapshot?topic=/intelligent_kick/image_result";
                    URL url = new URL(desUrl);


                    InputStream inputStream = url.openStream();

                    if (inputStream != null) {

                        bmp = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();

                        //得到系统时间，以秒为单位
                        SimpleDateFormat formatter = new SimpleDateFormat("HH-mm-ss");
                        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                        String time = formatter.format(curDate);

                        File photoFileSum = new File(SearchDeviceActivity.photofile_path);
                        File[] photofiles = photoFileSum.listFiles();
                        int count = 1;
                        // The number is read between the first "_" and the first double space of
                        // each name, and count ends one above the largest. With 03 and 07 present
                        // the next is 08; an empty folder gives 1. A name without that pattern
                        // throws and the save is abandoned.
                        for (File photo : photofiles) {
                            int start = photo.getName().indexOf("_");
                            int end = photo.getName().indexOf("  ");
                            String number = photo.getName().substring(start + 1, end);
                            if (Integer.parseInt(number) >= count) {
                                count = Integer.parseInt(number) + 1;
                            }
                        }

                        // Numbers below 10 get a leading zero, so names sort as IMG _01 to IMG
                        // _09, then IMG _10.
                        if (count < 10) {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _0" + count + "  " + time + ".jpg");
                        } else {
                            photofile = new FileOutputStream(SearchDeviceActivity.photofile_path + "/IMG _" + count + "  " + time + ".jpg");
                        }


                        if (photofile != null) {
                            // Quality 100 is the highest JPEG setting; the stream is then flushed
                            // and closed, each step catching its own error.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, photofile); //转换完成
                            try {
                                photofile.flush();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                photofile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            photofile = null;
                        }
                    }
                } catch (Exception e) {
                    // 捕捉到异常的时候不处理
                }
            }

        }.start();

    }

    private void disconnectAllSocket() {
        try {
            // The finally block nulls client even if close throws, so later isOpen checks see no
            // client.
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
        // Mode exit is sent only if the socket is open; finish is then called directly.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Same exit path as the back button: mode exit if connected, then finish.
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.video_take_photo:
                // DisplayUtils.getBitmap reports success as a boolean, and the toast shows the
                // save folder on success.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.hide_view:                //隐藏层
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.choose_color_btn:
                // The first press enters picking mode and centers the picker. In integer math an
                // 800 x 600 view puts it at 375, 275, which also becomes the point sent if the
                // user confirms without dragging.
                if (!startGetColor) {
                    startGetColor = true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
                    circlePicker.setVisibility(View.VISIBLE);
                    colorX = mVideoView.getWidth() / 2 - 25;
                    colorY = mVideoView.getHeight() / 2 - 25;
                    circlePicker.setX(colorX);
                    circlePicker.setY(colorY);
                } else {
                    // The second press confirms: it hides the picker, sends the point, then polls
                    // for the color the robot read there.
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor = false;
                    // Cleared before polling so an earlier reply cannot end the new poll at once.
                    hasGetColor = false;
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_button_unpress_orange));
                    getColorBtn.setText(R.string.get_color);
                    sendColorXY(colorX, colorY);
                    new Thread("sendThread") {
                        @Override
                        public void run() {
                            try {
                                // Waits 500 ms, then sends up to 10 requests 100 ms apart (about
                                // 1.5 s at most), stopping once handleRecvMsg sets hasGetColor. If
                                // no reply comes, no toast is shown.
                                sleep(500);
                                for (int i = 0; i < 10; i++) {
                                    if (hasGetColor) {
                                        hasGetColor = false;
                                        break;
                                    }
                                    sendGetColorCmd();
                                    sleep(100);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }.start();

                }
                break;
        }
    }

    /**
     * Splits an ARGB int into channel fields; for example 0xffff8000 gives 255, 128, 0. The full
     * color, alpha included, goes to the circle.
     */
    public void onColorChanged(int color) {

        // Set the RGB value
        red = (color & 0xff0000) >> 16;
        green = (color & 0x00ff00) >> 8;
        blue = (color & 0x0000ff);
        Log.d("tellavan2", "R : = " + red);
        Log.d("tellavan2", "G : = " + green);
        Log.d("tellavan2", "B : = " + blue);
        colorCircle.setCircleColor(color);
    }

    private void SetTimerTaskShowHide() {
        // Runs on the Timer's own thread every 50 ms from the start; 10 ticks make the half-second
        // message and 500 visible ticks hide the title.
        timerShow.schedule(new TimerTask() {
            public void run() {
                if (stopFlag == true) {
                    return;
                }

                // The count grows only while the title is shown and resets while it is hidden, so
                // each showing starts a full 25 s.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // 约25秒后隐藏
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                timerCnt++;
                if (timerCnt >= 10) {
                    Message msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }
}
