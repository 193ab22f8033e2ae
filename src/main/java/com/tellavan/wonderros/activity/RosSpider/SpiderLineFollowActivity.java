/*
 * Shows the camera stream of a line-following robot in a WebView and drives the robot over a
 * WebSocket to the same host on port 9090, sending JSON "publish" and "call_service" messages.
 * onResume opens the stream and the socket, then sends the mode-enter message once connected, and
 * onPause closes the socket and clears the client. The switch turns line following on or off, and
 * the two color buttons only send a target color while it is on. Flings on the video turn the
 * head, and a double tap resets it. A 50 ms timer posts messages to a main-thread Handler, which
 * hides the title bar after a stretch without touches and sends a periodic heartbeat.
 */
package com.tellavan.wonderros.activity.RosSpider;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.activity.MainActivity;
import com.tellavan.wonderros.activity.SearchDeviceActivity;
import com.tellavan.wonderros.connect.JWebSocketClient;
import com.tellavan.wonderros.dialog.ContactDialog;
import com.tellavan.wonderros.utils.DisplayUtils;
import com.tellavan.wonderros.utils.JSONutils;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SpiderLineFollowActivity extends Activity implements View.OnClickListener {
    /**
     * A fling counts only if it moves more than 20 pixels along its main axis and is faster than
     * 200 pixels per second on that axis.
     */
    private final static int FLING_MIN_DISTANCE = 20;
    private final static int FLING_MIN_VELOCITY = 200;
    /**
     * Host taken from the "deviceip" intent extra. It is used for both the stream URL (port 8080)
     * and the socket URI (port 9090).
     */
    private String _deviceIp = "";
    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private Handler mHandler;
    /**
     * Heartbeat counter for MSG_HALF_SECOND. It is raised twice per message, and a heartbeat is
     * sent each time it passes 5.
     */
    private int Heartbeat = 0;
    private boolean m_TaskFlag;
    /**
     * Counts 50 ms timer ticks. At 10 it posts MSG_HALF_SECOND and restarts, so that message
     * arrives every 500 ms.
     */
    private int timerCnt = 0;
    private SwitchButton switchButton;
    private boolean lineFollowingOn = false;
    /**
     * selectModeBck keeps the last accepted value of selectMode, so a MSG_PLAYTYPE_FAIL can roll
     * selectMode back to it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Ticks since the last touch while the title bar is visible. Any touch on the video sets it
     * back to 0.
     */
    private int cntTitle = 0;
    /**
     * Made with the activity and scheduled once in onCreate. onDestroy cancels it, and a cancelled
     * Timer cannot be scheduled again.
     */
    Timer timerShow = new Timer();
    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_HIDE_HANDSHAKE = 2;
    public final static int MSG_SEND_TASK = 3;
    public final static int MSG_HIDE_ATTITUDE = 4;
    private boolean stopFlag = false;
    public final static int MSG_HALF_SECOND = 5;
    public final static int MSG_DISTANCE_UPDATA = 6;
    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL = 8;

    private GestureDetector mGestureDetector = null;
    private LinearLayout videoLayout;
    private FileOutputStream photofile;
    private Bitmap bmp;
    private LinearLayout ll_color_red;
    private LinearLayout ll_color_black;

    /**
     * Replaced on every onResume and set to null by onPause. Each send checks for null and isOpen
     * first, so nothing is sent while paused or still connecting.
     */
    JWebSocketClient client;
    /**
     * Passed to every JSONutils builder (mode enter and exit, running, heartbeat). It also matches
     * the prefix of the stream topic and of the color service.
     */
    private String service="line_following";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rosspider_line_follow);
        Log.e("VideoActivity", "onCreate");
        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // Picks a WebView zoom in percent from the screen size, taking the smaller of two
        // candidates so the page fits both ways. For example, with screenHigh 1080 and screenWidth
        // 1920, heightScale = 1080*100/480 = 225 and widthScale = 1920*700/5760 ≈ 233.3. The zoom
        // is therefore 225.
        double heightScale = MainActivity.screenHigh * 100 / 480.0;
        double widthScale = MainActivity.screenWidth * 100.0 * 7 / 5760;
        double scale = Math.min(heightScale, widthScale);
        mVideoView.setInitialScale((int) scale);
        // The detector gets its events from the WebView touch listener set in setVideoViewTouch.
        // Fling and double-tap callbacks only fire for touches on the video itself.
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        videoLayout = findViewById(R.id.video_layout);
        ll_color_red = findViewById(R.id.ll_color_red);
        ll_color_black = findViewById(R.id.ll_color_black);
        switchButton = findViewById(R.id.switch_button);
        // 添加监听
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Both branches hide both color panels, so a color must be picked again after
                // every toggle. The running state is sent only if the socket is already open, but
                // lineFollowingOn changes either way.
                lineFollowingOn = isChecked;
                if (client != null && client.isOpen()){
                    client.send(JSONutils.sendRunning(service,isChecked));
                }
                if (isChecked){
                    Toast.makeText(getBaseContext(),R.string.start_line_following,Toast.LENGTH_SHORT).show();
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_black.setVisibility(View.GONE);
                }else {
                    Toast.makeText(getBaseContext(),R.string.stop_line_following,Toast.LENGTH_SHORT).show();
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_black.setVisibility(View.GONE);
                }
            }
        });
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        String camera_url = "http://" + _deviceIp;
        String streamUrl = camera_url + ":8080/stream?topic=/line_following/image_result";
        //打开推流服务
        mVideoView.loadUrl(streamUrl);
        stopFlag =false;

        //打开websocket
        URI uri = URI.create("ws://" + _deviceIp+":9090");
        // A new client is built on every resume because onPause closes the old one and sets the
        // field to null. Incoming messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // connectBlocking waits for the handshake, so it runs off the main thread. The mode-enter
        // message is sent only after the connection opens. If the connection fails, the exception
        // is printed and client stays unopened.
        new Thread("sendThread") {
            public void run() {
                try {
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
        disconnectAllSocket();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Loads an empty page first so the WebView drops the running stream before it is
        // destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Stops the 50 ms ticks, then clears queued messages so the callback cannot touch views or
        // the socket after destruction.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void disconnectAllSocket() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when close throws, so the send guards always see null after a pause.
            client = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void sendRestHeadCmd(){
        try {
            // Publishes an absolute head rotation of 0, 0, 0 over 0.5 s, for example
            // {"op":"publish","topic":"/rospider_control/set_head_absolute","msg":{"rotation":{"x":0,"y":0,"z":0},"duration":0.5}}.
            // A failure while building the JSON is ignored, and nothing is sent then.
            JSONObject topic_obj = new JSONObject();
            topic_obj.put("op", "publish");
            topic_obj.put("topic", "/rospider_control/set_head_absolute");
            JSONObject msgobj = new JSONObject();
            JSONObject rotationobj = new JSONObject();
            rotationobj.put("x", 0.0);
            rotationobj.put("y", 0.0);
            rotationobj.put("z", 0.0);
            msgobj.put("rotation", rotationobj);
            msgobj.put("duration", 0.5);
            topic_obj.put("msg", msgobj);
            Log.i("tellavan3",topic_obj.toString());
            if (client != null && client.isOpen()) {
                client.send(topic_obj.toString());
            }
        }catch (Exception e){

        }
    }

    /**
     * Sends a relative head turn of 0.1 on one axis over 1.0 s. Any other string sends a zero
     * rotation. direction must not be null, since equals is called on it.
     */
    public void sendHeadCmd(String direction) {
        double  duration=1.0;
        double x=0;
        double y=0;
        double z=0;
        // Vertical swipes change y, with up +0.1 and down -0.1. Horizontal swipes change z, with
        // left +0.1 and right -0.1. x stays 0 in every case.
        if(direction.equals("up")){
            x=0;
            y=0.1;
            z=0;
        }else if (direction.equals("down")){
            x=0;
            y=-0.1;
            z=0;
        }else if (direction.equals("left")){
            x=0;
            y=0;
            z=0.1;
        }else if (direction.equals("right")){
            x=0;
            y=0;
            z=-0.1;
        }else {
            x=0;
            y=0;
            z=0;
        }
        // Uses the same message shape as sendRestHeadCmd but targets set_head_relatively, so each
        // fling adds a 0.1 step to the current head pose.
        try {
            JSONObject topic_obj = new JSONObject();
            topic_obj.put("op", "publish");
            topic_obj.put("topic", "/rospider_control/set_head_relatively");
            JSONObject msgobj = new JSONObject();
            JSONObject rotationobj = new JSONObject();
            rotationobj.put("x", x);
            rotationobj.put("y", y);
            rotationobj.put("z", z);
            msgobj.put("rotation", rotationobj);
            msgobj.put("duration", duration);
            topic_obj.put("msg", msgobj);
            Log.i("tellavan3",topic_obj.toString());
            if (client != null && client.isOpen()) {
                client.send(topic_obj.toString());
            }
        }catch (Exception e){

        }
    }

    public void setVideoViewTouch() {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                // Touches on the surrounding layout only show the title bar and restart its hide
                // countdown. The touch is consumed.
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true keeps the WebView from handling the touch itself, so swipes on
                // the stream go to the gesture callbacks only.
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Tells the device to leave line-following mode while the socket is still open. onPause
        // then closes it. super.onBackPressed is not called, so finish() alone ends the activity.
        if (client != null && client.isOpen()) {
            client.send(JSONutils.modeExit(service));
        }
        SpiderLineFollowActivity.this.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button://返回按钮
                if (client != null && client.isOpen()) {
                    client.send(JSONutils.modeExit(service));
                }
                SpiderLineFollowActivity.this.finish();
                break;
            case R.id.video_take_photo://拍摄按钮
            // getBitmap reports success as a boolean. On success the toast adds
            // SearchDeviceActivity.photofile_path to the message text.
            if (DisplayUtils.getBitmap(mVideoView)) {
                Toast.makeText(getBaseContext(),getString(R.string.video_take_photo_text)+ SearchDeviceActivity.photofile_path,Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getBaseContext(),R.string.save_photo_fail,Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.bt_red:
                // A color is accepted only while the switch is on. The matching panel is shown,
                // the other is hidden, and then the target color is sent. When the switch is off,
                // only a prompt toast appears.
                if (lineFollowingOn) {
                    ll_color_red.setVisibility(View.VISIBLE);
                    ll_color_black.setVisibility(View.GONE);
                    if (client != null && client.isOpen()) {
                        sendRunningColorCmd("red");
                    }
                }else {
                    Toast.makeText(getBaseContext(),R.string.please_open_line_tracking,Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.bt_black:
                if (lineFollowingOn) {
                    ll_color_red.setVisibility(View.GONE);
                    ll_color_black.setVisibility(View.VISIBLE);
                    if (client != null && client.isOpen()) {
                        sendRunningColorCmd("black");
                    }
                }else {
                    Toast.makeText(getBaseContext(),R.string.please_open_line_tracking,Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        /**
         * 用户轻触触摸屏，由1个MotionEvent ACTION_DOWN触发
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // Every press on the video shows the title bar and restarts its countdown, even when
            // the gesture later becomes a fling.
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        /**
         * 用户滑动后手指离开
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            //参数解释：
            //e1：第1个ACTION_DOWN MotionEvent
            //e2：最后一个ACTION_MOVE MotionEvent
            //velocityX：X轴上的移动速度，像素/秒
            //velocityY：Y轴上的移动速度，像素/秒

            //触发条件 ：
            //坐标位移大于FLING_MIN_DISTANCE，且移动速度大于FLING_MIN_VELOCITY个像素/秒
            if (Math.abs(e1.getY() - e2.getY()) > Math.abs(e2.getX() - e1.getX())) {
                //上下滑动
                if (Math.abs(e2.getY() - e1.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                    // Example: from (100,100) to (110,160) with velocityY 500, the vertical move
                    // of 60 beats the horizontal 10 and passes both limits. Since y grew, "down"
                    // is sent. When both moves are equal, the horizontal branch is taken.
                    if (e2.getY() > e1.getY()) {
                        Log.i("tellavan3", "down");
                        sendHeadCmd("down");
                    } else {
                        Log.i("tellavan3", "up");
                        sendHeadCmd("up");
                    }
                }
            } else {
                //左右滑动
                if (Math.abs(e1.getX() - e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    if (e2.getX() > e1.getX()) {
                        Log.i("tellavan3", "right");
                        sendHeadCmd("right");
                    } else {
                        Log.i("tellavan3", "left");
                        sendHeadCmd("left");
                    }
                }
            }
            // The return value does not affect the outcome, because the WebView listener ignores
            // the detector's result and always consumes the event.
            return false;
        }

        /**
         * 用户长按触摸屏
         */
        @Override
        public void onLongPress(MotionEvent e) {
            //参数解释：
            //e： 第1个ACTION_DOWN MotionEvent
            Log.i("tellavan3", "onLongPress: " + e.toString());
        }

        /**
         * 用户按下触摸屏并滑动
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            //参数解释：
            //e1：第1个ACTION_DOWN MotionEvent
            //e2：最后一个ACTION_MOVE MotionEvent
            //distanceX、distanceY：滑动的距离
            Log.i("tellavan3", "onScroll: " + e1.toString() + ", " + e2.toString());
            return false;
        }

        /**
         * 用户按下触摸屏但尚未移动或抬起
         */
        @Override
        public void onShowPress(MotionEvent e) {
            //参数解释：
            //e：第1个ACTION_DOWN MotionEvent
            Log.i("tellavan3", "onShowPress: " + e.toString());
        }

        /**
         * 一次单独的轻击抬起操作，也就是轻击一下屏幕，立刻抬起来，由1个MotionEvent ACTION_UP触发
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            //参数解释：
            //e：这次up的event
            Log.i("tellavan3", "onSingleTapUp: " + e.toString());
            // Does the same as onDown, so a plain tap keeps the title bar up for another countdown
            // period.
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }
    };

    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        /**
         * 确认为单击（之后不再有第二击）
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("LOG_TAG", "onSingleTapConfirmed: " + e.toString());
            return false;
        }

        /**
         * 双击过程中的事件
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTapEvent: " + e.toString());
            return false;
        }

        /**
         * 双击触摸屏，头部复位
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("LOG_TAG", "onDoubleTap: " + e.toString());
            // A double tap sends the absolute zero rotation, undoing any relative head turns made
            // by flings.
            sendRestHeadCmd();
            return false;
        }
    };

    public void sendRunningColorCmd(String color) {
        try {
            JSONObject topic_obj = new JSONObject();
            // Calls the set_target_color service with {"color_name": color}, for example "red" or
            // "black" from onClick.
            topic_obj.put("op", "call_service");
            topic_obj.put("service", "/line_following/set_target_color");
            JSONObject msgobj = new JSONObject();
            msgobj.put("color_name", color);
            topic_obj.put("args", msgobj);
            System.out.println(topic_obj.toString());
            if (client != null && client.isOpen()) {
                client.send(topic_obj.toString());
            }
        } catch (Exception e) {
        }
    }


    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // stopFlag is cleared in onResume. While it is set, the tick does nothing at all.
                if (stopFlag) {
                    return;
                }

                // Runs on the Timer thread, so view changes are posted to mHandler and applied on
                // the main thread. After more than 500 ticks of 50 ms (about 25 s) with no touch,
                // the bar is hidden.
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

                // MSG_SEND_TASK is posted on every tick, so the callback flips m_TaskFlag every 50
                // ms.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                if (timerCnt >= 10) {
                    Message msgHalf = new Message();
                    msgHalf.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msgHalf);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }

    /**
     * Runs on the main thread because mHandler is created in onCreate. It handles every message
     * and returns true.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    // The counter goes up by 2 per 500 ms message, with the check between the two
                    // increments. Starting at 0, the 4th message reaches 7 and sends a heartbeat
                    // (about 2 s). The counter then resets to 0 and becomes 1, and after that a
                    // heartbeat goes out every 3rd message, about every 1.5 s.
                    Heartbeat++;
                    if (Heartbeat > 5) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    Heartbeat++;
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Success stores the current selectMode as the fallback. Failure restores
                    // selectMode from that fallback.
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                default:
                    break;
            }
            return true;
        }
    }

}
