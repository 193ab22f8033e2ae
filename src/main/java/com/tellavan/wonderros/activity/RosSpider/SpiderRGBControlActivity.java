/*
 * Lets the user light a robot's RGB ring by picking one of four preset switches or by dragging a
 * color picker, and sends each choice as rosbridge-style JSON over a WebSocket to the device IP on
 * port 9090. The switches act as a radio group: turning one on loads its animation into gifView,
 * publishes a mode number and turns the others off, while turning the last one off hides the
 * animation and publishes mode 0. Picker changes pass through a 300 ms throttle shared by
 * onColorChanged and the handler, which also selects the first switch once. The socket is created
 * and connected in onResume and closed and nulled in onPause, and every send is skipped unless the
 * client exists and is open.
 */
package com.tellavan.wonderros.activity.RosSpider;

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

    private ImageView gifView;
    private LinearLayout videoLayout;
    private ImageView gifBack;

    private String _deviceIp="";
    private Handler mHandler;
    JWebSocketClient client;
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;
    public static final int MSG_HIDE_HANDSHAKE = 0x02;
    public static final int MSG_SEND_TASK = 0x03;
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_HALF_SECOND = 0x05;
    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x07;
    public static final int MSG_PLAYTYPE_FAIL = 0x08;
    public static final int MSG_CHANGE_COLOR = 0x09;
    public static final int MSG_LAST_COLOR = 0x0A;

    private int timerCnt=0;
    private int Heartbeat=0;
    private String url;
    private int cntTitle=0;
    Timer timerShow=new Timer();
    private boolean stopFlag=false;
    private int timerURL=0;
    private boolean m_TaskFlag;

    /**
     * Preset switches; the listener treats each one's tag as its index in this array, so the tags
     * and the array order must agree.
     */
    private SwitchButton[] switchs = new SwitchButton[4];
    private ColorPickerView colorPickerView;
    /**
     * Makes onColorChanged ignore the first callback the picker delivers, so that callback sends
     * nothing and selects no switch.
     */
    private boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rosspider_rgb_control);
        // Created in onCreate, so messages reach MsgCallBack on the main thread's looper.
        mHandler = new Handler(new MsgCallBack());

        _deviceIp=this.getIntent().getStringExtra("deviceip");

        gifView = findViewById(R.id.gif_iv);
        videoLayout = findViewById(R.id.video_layout);
        gifBack = findViewById(R.id.gif_back);
        switchs[0] = findViewById(R.id.color1_switch);
        switchs[1] = findViewById(R.id.color2_switch);
        switchs[2] = findViewById(R.id.color3_switch);
        switchs[3] = findViewById(R.id.color4_switch);
        colorPickerView = findViewById(R.id.color_picker);
        colorPickerView.subscribe(new ColorObserver() {
            @Override
            public void onColor(int color, boolean fromUser) {
                onColorChanged(color);
            }
        });

        for(int i=0;i<switchs.length;i++) {
            switchs[i].setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                    // The tag is parsed as the switch index 0 to 3; a tag that is not a numeric
                    // string throws here.
                    int type = Integer.parseInt((String) view.getTag());

                    if (isChecked) {
                        gifView.setVisibility(View.VISIBLE);
                        // Each switch publishes its own mode number: switch 0 sends 5, 1 sends 4,
                        // 2 sends 3 and 3 sends 1.
                        switch (type) {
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

                        // switchSetFlag records whether switch 0 is the one on; MSG_CHANGE_COLOR
                        // reads it to decide whether to select switch 0.
                        if(type == 0){
                            switchSetFlag = true;
                        }else{
                            switchSetFlag = false;
                        }
                        // Turning every other switch off keeps at most one switch checked.
                        for (int j = 0; j < switchs.length; j++) {
                            if (j != type) {
                                if (switchs[j].isChecked()) {
                                    switchs[j].setChecked(false);
                                }
                            }
                        }
                    } else {
                        if(type == 0){
                            switchSetFlag = false;
                        }
                        // Only when no switch is left checked is the animation hidden and mode 0
                        // sent. When another switch is being turned on, it is already checked, so
                        // unchecking this one does not blank the ring.
                        boolean flag = false;
                        for(int j=0;j<switchs.length;j++){
                            if(switchs[j].isChecked()){
                                flag = true;
                                break;
                            }
                        }
                        if(!flag) {
                            gifView.setVisibility(View.GONE);
                            sendRGBColorCmd(0);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        stopFlag=false;
        // A new client is built on every resume, because onPause closes and nulls the previous
        // one.
        URI uri = URI.create("ws://"+_deviceIp+":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // connectBlocking waits for the handshake, so it runs off the main thread; sends made
        // before it completes are dropped by the isOpen checks.
        new Thread("sendThread")
        {
            @Override
            public void run()
            {
                try{
                    client.connectBlocking();

                }catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        }.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // With the socket closed, nothing stays open while the screen is in the background, and
        // stopFlag makes the timer task post nothing until onResume clears it.
        disconnectAllSocket();
        stopFlag=true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer and clearing the handler queue stops delayed messages such as
        // MSG_LAST_COLOR from running after the activity is gone.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        int width = gifBack.getMeasuredWidth();
        int height = gifBack.getMeasuredHeight();
        Log.i("tellavan4","width:"+width+"     height:"+height+"    Y:" + gifBack.getY());
        RelativeLayout.LayoutParams gifParams = (RelativeLayout.LayoutParams) gifView.getLayoutParams();
        // Done in the focus callback because measured sizes and positions exist only after layout.
        // The animation is placed 55 pixels below the top of gifBack, and the width and height are
        // only logged.
        gifParams.topMargin = (int)gifBack.getY() + 55;
        gifView.setLayoutParams(gifParams);
    }


    long prevColorTime = 0;

    /**
     * 改变颜色回调
     * @param color
     */
    private void onColorChanged(int color) {

        if(firstLoad){
            firstLoad = false;
            return;
        }
        long nowTime = System.currentTimeMillis();
        // Throttle that allows at most one color per 300 ms. The last change in between is sent
        // 300 ms after it, unless a newer one replaces it. For example, callbacks at 1000, 1100
        // and 1250 ms send at 1000 and, with the 1250 color, at about 1550.
        mHandler.removeMessages(MSG_LAST_COLOR);
        if(nowTime - prevColorTime > 300) {
            prevColorTime = nowTime;
            Message msg = new Message();
            msg.what = MSG_CHANGE_COLOR;
            mHandler.sendMessage(msg);
            // The color is sent directly on this path; MSG_CHANGE_COLOR only updates the switches.
            sendRGBColorValueCmd(color);
        } else {
            // arg1 carries the color int so the handler can replay it later.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LAST_COLOR, color, 0), 300);
        }
    }


    /**
     * Runs each message on the main thread; returning true marks it handled.
     */
    class MsgCallBack implements Handler.Callback
    {
        @Override
        public boolean handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_SEND_TASK:
                    m_TaskFlag=!m_TaskFlag;
                    break;
                // Resetting prevColorTime to 0 makes the replayed call pass the 300 ms test, so
                // the pending color is sent.
                case MSG_LAST_COLOR:
                    prevColorTime = 0;
                    onColorChanged(msg.arg1);
                    break;
                // Heartbeat counts these messages and sends on every seventh. With one message
                // every 300 ms from SetTimerTaskShowHide, that is one hand_gesture heartbeat about
                // every 2.1 s.
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if(Heartbeat>6){
                        if(client!=null&&client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat("hand_gesture"));
                        }
                        Heartbeat=0;
                    }
                    break;
                case MSG_CHANGE_COLOR:
                    Log.i("tellavan5", "颜色改变");
                    if (!switchSetFlag) {
                        Log.i("tellavan5", "颜色改变2");
                        for (int j = 1; j < switchs.length; j++) {
                            if (switchs[j].isChecked()) {
                                switchs[j].setChecked(false);
                            }
                        }
                        // Turning switch 0 on shows that the picker is in use. switchSetFlag then
                        // keeps later picker changes from doing this again until switch 0 goes off
                        // or another switch is chosen.
                        switchs[0].setChecked(true);
                        switchSetFlag = true;
                    }
                    break;
            }
            return true;
        }
    }
    private boolean switchSetFlag = false;



    private void disconnectAllSocket() {
        try {
            if (null != client) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {

            // client is nulled in finally, so later sends and heartbeats find no client even if
            // close throws.
            client=null;
        }
    }
    public void sendRunningCmd(boolean run) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("op", "call_service");
            // Calls the /hand_gesture/set_running service with a boolean; any JSON error is
            // swallowed and nothing is sent.
            obj.put("service", "/hand_gesture/set_running");
            JSONObject action = new JSONObject();
            action.put("data", run);
            obj.put("args", action);
            System.out.println(obj.toString());
            if (client != null && client.isOpen()) {
                client.send(obj.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets the RGB ring mode.
     * @param state
     */
    public void sendRGBColorCmd(int state) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("op", "publish");
            obj.put("topic", "/rgb_ring/set_mode");
            JSONObject action = new JSONObject();
            action.put("data", state);
            obj.put("msg", action);
            System.out.println(obj.toString());
            if (client != null && client.isOpen()) {
                client.send(obj.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends the RGB ring color as [r, g, b].
     * @param color
     */
    public void sendRGBColorValueCmd(int color) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("op", "publish");
            obj.put("topic", "/rgb_ring/set_color");
            JSONObject action = new JSONObject();
            JsonArray jsonArray = new JsonArray();
            // Splits the packed int into channels and drops alpha: 0xFF3366CC gives [51, 102,
            // 204].
            jsonArray.add((color & 0xFF0000) >> 16);
            jsonArray.add((color & 0x00FF00) >> 8);
            jsonArray.add(color & 0x0000FF);
            action.put("data", jsonArray);
            obj.put("msg", action);
            // Android's JSONObject writes the Gson array as its toString in quotes. These
            // replacements strip the quotes to leave a bare array, so "data":"[51,102,204]"
            // becomes "data":[51,102,204].
            String s = obj.toString().replace("\"[", "[").replace("]\"", "]");
            System.out.println(s);
            if (client != null && client.isOpen()) {
                client.send(s);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
    @Override
    public void onClick(View view) {
        int id=view.getId();
        // Only the back and contact buttons act; other ids fall through.
        switch (id) {
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(this.getFragmentManager());
                break;
            default:
                break;
        }
    }


    /**
     * Set timer task
     */
    private void SetTimerTaskShowHide() {
        // Ticks every 50 ms on the Timer thread and only posts messages, so state changes happen
        // on the main thread. Each tick toggles m_TaskFlag, every sixth tick (300 ms) posts
        // MSG_HALF_SECOND, and every 101st tick (about 5.05 s) posts MSG_HIDE_HANDSHAKE.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // While paused, the task keeps firing but posts nothing.
                if(stopFlag){
                    return;
                }

                Message message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);

                timerCnt++;
                if(timerCnt>=6)
                {
                    Message halfSecond = new Message();
                    halfSecond.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(halfSecond);
                    timerCnt=0;
                }

                timerURL++;
                if(timerURL>100)
                {
                    Message hideHandshake = new Message();
                    hideHandshake.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(hideHandshake);
                    timerURL=0;
                }
            }
        }, 0, 50);
    }
}
