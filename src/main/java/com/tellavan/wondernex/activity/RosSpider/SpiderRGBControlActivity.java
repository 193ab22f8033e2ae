/*
 * Lets the user pick a lighting mode or a free colour for a robot's RGB ring and publishes the
 * choice as JSON over a WebSocket to port 9090 of the device IP given in the intent. The socket is
 * built and connected on a background thread in onResume, then closed and cleared in onPause, so
 * every sender checks that the client exists and is open and otherwise drops the message. Four
 * switches act as a radio group, each tied to a mode number and a preview animation. Colour-picker
 * events are throttled in onColorChanged, and through MsgCallBack on the main thread they turn the
 * first switch on so the colour and switch state agree.
 */
package com.tellavan.wondernex.activity.RosSpider;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.component.colorpicker.ColorObserver;
import com.tellavan.wonderros.component.colorpicker.ColorPickerView;
import com.tellavan.wonderros.connect.JWebSocketClient;
import com.tellavan.wonderros.dialog.ContactDialog;
import com.tellavan.wonderros.utils.JSONutils;
import com.suke.widget.SwitchButton;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SpiderRGBControlActivity extends Activity implements View.OnClickListener {
    /**
     * Replaced on every onResume and set to null in onPause; it can be null, or not yet open while
     * the background connect is still running.
     */
    JWebSocketClient client;

    private String _deviceIp = "";
    private int timerCnt = 0;
    private int Heartbeat = 0;
    private String url;

    private boolean m_TaskFlag;
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_CHANGE_COLOR = 9;
    public static final int MSG_LAST_COLOR = 10;

    private int cntTitle = 0;
    Timer timerShow = new Timer();

    private Handler mHandler;
    private boolean stopFlag = false;
    private int timerURL = 0;
    private LinearLayout videoLayout;
    private ImageView gifView;
    private ImageView gifBack;
    private ColorPickerView colorPickerView;

    /**
     * The index matches each switch's tag, which the listener parses as an integer; switch 0 is
     * the one tied to free colour picking.
     */
    private SwitchButton[] switchs = new SwitchButton[4];

    /**
     * The first colour event that reaches onColorChanged is swallowed, so nothing is sent for it.
     */
    private boolean firstLoad = true;
    /**
     * Time in ms of the last colour actually sent; resetting it to zero lets the next event
     * through at once.
     */
    long prevColorTime = 0;

    /**
     * True while switch 0 was the last switch turned on; when it is false, a sent colour makes
     * MsgCallBack turn switch 0 on.
     */
    private boolean switchSetFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rosspider_rgb_control);
        mHandler = new Handler(new MsgCallBack());

        _deviceIp = getIntent().getStringExtra("deviceip");

        gifView = (ImageView) findViewById(R.id.gif_iv);
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        gifBack = (ImageView) findViewById(R.id.gif_back);
        switchs[0] = (SwitchButton) findViewById(R.id.color1_switch);
        switchs[1] = (SwitchButton) findViewById(R.id.color2_switch);
        switchs[2] = (SwitchButton) findViewById(R.id.color3_switch);
        switchs[3] = (SwitchButton) findViewById(R.id.color4_switch);
        colorPickerView = (ColorPickerView) findViewById(R.id.color_picker);
        colorPickerView.subscribe(new ColorObserver() {
            @Override
            public void onColor(int color, boolean fromUser) {
                onColorChanged(color);

            }
        });


        for (int i = 0; i < switchs.length; i++) {
            switchs[i].setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                    boolean flag = false;
                    // The tag must be a numeric string from 0 to 3; a missing or non-numeric tag
                    // throws here.
                    int tag = Integer.parseInt((String)view.getTag());
                    // Turning a switch off sends mode 0 only when none of the four remains on, so
                    // the uncheck calls made below when another switch is turned on do not reset
                    // the ring.
                    if (!isChecked) {
                        if (tag == 0){
                            switchSetFlag = false;
                        }
                        for (int i = 0; i < switchs.length; i++) {
                            if (switchs[i].isChecked()) {
                                flag = true;
                                break;
                            }
                        }
                        // no switch left on: hide the preview and send mode 0
                        if (!flag) {
                            gifView.setVisibility(View.GONE);
                            sendRGBColorCmd(0);
                        }
                        return;
                    }
                    gifView.setVisibility(View.VISIBLE);
                    // Tag to mode: tag 0 sends 5, tag 1 sends 4, tag 2 sends 3 and tag 3 sends 1.
                    switch (tag) {
                        case 0:
                            Glide.with(SpiderRGBControlActivity.this).load(R.drawable.rospider_rgb_1).into(gifView);
                            sendRGBColorCmd(5);
                            break;
                        case 1:
                            Glide.with(SpiderRGBControlActivity.this).load(R.drawable.rospider_rgb_2).into(gifView);
                            sendRGBColorCmd(4);
                            break;
                        case 2:
                            Glide.with(SpiderRGBControlActivity.this).load(R.drawable.rospider_rgb_3).into(gifView);
                            sendRGBColorCmd(3);
                            break;
                        case 3:
                            Glide.with(SpiderRGBControlActivity.this).load(R.drawable.rospider_rgb_4).into(gifView);
                            sendRGBColorCmd(1);
                            break;
                    }

                    // Set before the other switches are unchecked; those callbacks clear the flag
                    // only when switch 0 itself is turned off.
                    if (tag == 0){
                        switchSetFlag = true;
                    }
                    else {
                        switchSetFlag = false;
                    }

                    // Keeps at most one switch on; each setChecked(false) re-enters this listener
                    // with isChecked false, which returns early because this switch is still on.
                    for (int i = 0; i < switchs.length; i++){
                        if (i != tag){
                            if (switchs[i].isChecked()){
                                switchs[i].setChecked(false);
                            }
                        }
                    }
                }
            });
        }
    }


    @Override
    protected void onResume() {
        stopFlag = false;
        // connectBlocking waits for the handshake, so it runs off the main thread; messages sent
        // before it completes are dropped by the isOpen checks. If the intent extra is missing,
        // the host becomes the text null.
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(final String msg) {
                Log.e("JWebSClientService", msg);
            }
        };

        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    client.connectBlocking();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closing here stops all further sends while the screen is hidden; the next onResume
        // builds a fresh client.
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
        // Cancelling the timer and clearing the handler queue stop delayed MSG_LAST_COLOR and tick
        // messages from running after the screen is gone.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        int width = gifBack.getMeasuredWidth();
        int height = gifBack.getMeasuredHeight();
        Log.i("tellavan4","width:"+width+"     height:"+height+"    Y:"+gifBack.getY());
        RelativeLayout.LayoutParams gifParams = (RelativeLayout.LayoutParams) gifView.getLayoutParams();
        // Places the preview 55 px below the top of the background image; this runs here because
        // measured positions are only valid once the window has been laid out.
        gifParams.topMargin = (int) gifBack.getY() + 55;

        gifView.setLayoutParams(gifParams);
    }

    private void onColorChanged(int color){
        if (firstLoad) {
            firstLoad = false;
            return;
        }
        long currentTime = System.currentTimeMillis();
        // Colours are sent at most once per 300 ms. A change inside the window is sent 300 ms
        // later unless a newer one replaces it, so the colour where a drag stops is always sent.
        // Example: events at t, t+200 and t+250 send t, then t+250 at about t+550.
        mHandler.removeMessages(MSG_LAST_COLOR);
        if (currentTime - prevColorTime > 300) {
            prevColorTime = currentTime;

            Message msg = new Message();
            msg.what = MSG_CHANGE_COLOR;
            // The switch update in MsgCallBack runs on a later pass of the main loop, after the
            // colour below has already gone out.
            mHandler.sendMessage(msg);
            sendRGBColorValueCmd(color);

        } else {
            // The colour travels in arg1, so the delayed message carries the last value without
            // needing another field.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LAST_COLOR, color, 0), 300);
        }
    }

    private void disconnectAllSocket(){
        try{
            if (client!= null){
                client.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // Cleared even when close throws, so the senders treat the socket as gone.
            client = null;
        }
    }

    public void sendRunningCmd(boolean state){
        try {
            JSONObject obj = new JSONObject();
            obj.put("op", "call_service");
            obj.put("service", "/hand_gesture/set_running");
            JSONObject argObj = new JSONObject();
            argObj.put("data",state);
            obj.put("args", argObj);
            System.out.println(obj.toString());
            // Like every sender here, this builds and prints the message even when no socket is
            // open, and swallows any exception.
            if (client != null && client.isOpen()){
                client.send(obj.toString());
            }
        }catch (Exception e) {
        }
    }

    /**
     * Publishes a mode number on /rgb_ring/set_mode; the switch listener sends 0 to turn modes off
     * and 5, 4, 3 or 1 for the four switches.
     */
    public void sendRGBColorCmd(int numValue){
        try {
            JSONObject obj = new JSONObject();
            obj.put("op", "publish");
            obj.put("topic", "/rgb_ring/set_mode");
            JSONObject argObj = new JSONObject();
            argObj.put("data",numValue);
            obj.put("msg", argObj);
            System.out.println(obj.toString());
            if (client != null && client.isOpen()){
                client.send(obj.toString());
            }
        }catch (Exception e) {
        }
    }

    public void sendRGBColorValueCmd(int color){
        try {
            JSONObject obj = new JSONObject();
            obj.put("op", "publish");
            obj.put("topic", "/rgb_ring/set_color");

            JSONObject argObj = new JSONObject();
            JsonArray arr = new JsonArray();
            // The masks drop the alpha byte of the ARGB int; for 0xFF3366CC the array becomes [51,
            // 102, 204].
            int r = (color & 0xff0000) >> 16;
            int g = (color & 0x00ff00) >> 8;
            int b = (color & 0x0000ff);
            arr.add(r); // red
            arr.add(g); // green
            arr.add(b); // blue
            argObj.put("data",arr);
            obj.put("msg", argObj);
            // the array is serialized as a quoted string; strip the quotes
            String msg = obj.toString().replace("\"[", "[").replace("]\"", "]");
            System.out.println(msg);
            if (client != null && client.isOpen()){
                client.send(msg);
            }
        }catch (Exception e) {
        }
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_LAST_COLOR:
                    // Clearing the timestamp makes the re-entered onColorChanged send at once
                    // instead of deferring again.
                    prevColorTime = 0;
                    onColorChanged(msg.arg1);
                    break;
                case MSG_HALF_SECOND:
                    // MSG_HALF_SECOND arrives every sixth 50 ms tick, and a heartbeat goes out on
                    // the seventh arrival, so about every 7 × 300 ms = 2.1 s, and only while the
                    // socket is open.
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        if (client != null && client.isOpen()){
                            client.send(JSONutils.sendHeartBeat("hand_gesture"));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_CHANGE_COLOR:
                    Log.i("tellavan5","颜色改变");
                    // Checking switch 0 fires its listener, which shows the first preview, sends
                    // mode 5 and sets switchSetFlag back to true.
                    if (switchSetFlag == false){
                        Log.i("tellavan5","颜色改变2");
                        for (int  i = 1; i < switchs.length; i++){
                            if (switchs[i].isChecked()){
                                switchs[i].setChecked(false);
                            }
                        }
                        switchs[0].setChecked(true);
                        switchSetFlag = true;
                        return true;
                    }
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
            case R.id.left_button: {
                finish();
            }
            break;
            case R.id.contact_button: //联系会员浮框
                ContactDialog.createDialog(getFragmentManager());
                break;
        }
    }


    private void SetTimerTaskShowHide() {
        // Runs on the Timer thread, so it hands work to the main thread by posting to mHandler;
        // while stopFlag is set, whole ticks are skipped, counters included.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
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

                timerURL++;
                // MSG_HIDE_HANDSHAKE is posted after 101 ticks, about 5.05 s, and the counter
                // restarts.
                if (timerURL > 100) {
                    Message hideHandshake = new Message();
                    hideHandshake.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(hideHandshake);
                    timerURL = 0;
                }
            }
        }, 0, 50);
    }


}
