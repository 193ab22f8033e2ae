/*
 * Lets the user start dance action sets on a robot and toggle its self-balancing service by
 * publishing JSON over a WebSocket to port 9090 of the intent's device IP. onResume builds the
 * client, connects it on a background thread and then sends a self_balancing mode-enter message.
 * onPause sends stop and mode-exit while the socket is open, then closes it. A 50 ms Timer feeds
 * MsgCallBack on the main thread, which counts ticks to send heartbeats. Action buttons map
 * through their tags into the commands list and are refused while the balance switch is on.
 */
package com.tellavan.wondernex.activity.RosSpider;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.connect.JWebSocketClient;
import com.tellavan.wonderros.dialog.ContactDialog;
import com.tellavan.wonderros.utils.JSONutils;
import com.tellavan.wondernex.utils.ToastUtils;
import com.suke.widget.SwitchButton;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SpiderShowModeActivity extends Activity implements View.OnClickListener {
    JWebSocketClient client;

    private String _deviceIp = "";
    public int timerCnt = 0;
    public int heartbeatCnt = 0;

    private String url;

    public static final int MSG_50ms_MSG = 1;
    public static final int MSG_LOAD_FAIL = 2;

    private Handler mHandler;
    private SwitchButton balanceSwitch;
    Timer timer = new Timer();
    /**
     * Indexed by a button's tag: 0 is dance_1, 1 is dance_2, 2 is dance_3 and 3 is stop, so the
     * order must match the action buttons' tags.
     */
    List<String> commands = new ArrayList<String>();
    /**
     * Static, so it is shared by all instances of this screen; it is rebuilt in onCreate.
     */
    public static Button[] customButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rosspider_show_mode);
        mHandler = new Handler(new MsgCallBack());

        customButton = new Button[4];
        customButton[0] = findViewById(R.id.action_1);
        customButton[1] = findViewById(R.id.action_2);
        customButton[2] = findViewById(R.id.action_3);
        customButton[3] = findViewById(R.id.action_4);

        commands.add("dance_1");
        commands.add("dance_2");
        commands.add("dance_3");
        commands.add("stop");

        for (int i = 0; i < customButton.length; i++) {
            customButton[i].setOnClickListener(this);
        }

        balanceSwitch = findViewById(R.id.switch_button);
        // Each toggle goes through sendLoadBalance, which publishes a stop action before the
        // service call.
        balanceSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                sendLoadBalance(isChecked);
            }
        });

        _deviceIp = getIntent().getStringExtra("deviceip");
        // Ticks every 50 ms from creation until onDestroy, whether or not a socket is open. The
        // handler sends a heartbeat only when the client is open.
        SetTimerTask50ms();
    }


    @Override
    protected void onResume() {
        url="http://";
        url+=_deviceIp;
        url+=":8080/stream?topic=/usb_cam/image_raw";
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String msg) {
                Log.e("JWebSClientService", msg);
            }
        };

        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    client.connectBlocking();
                    // The mode is entered only after connectBlocking returns and the socket is
                    // open; if the connect fails, nothing is sent.
                    if (client!= null && client.isOpen()){
                        client.send(JSONutils.modeEnter("self_balancing"));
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
        // Stop and mode-exit must go out before disconnectAllSocket, because the senders drop
        // messages once client is null.
        if (client!= null && client.isOpen()){
            sendActionCmd("stop");
            client.send(JSONutils.modeExit("self_balancing"));
        }
        disconnectAllSocket();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        mHandler.removeCallbacksAndMessages(null);
        // The static button array would otherwise keep this screen's views alive.
        customButton = null;
        super.onDestroy();
    }


    private void disconnectAllSocket(){
        try{
            if (client!= null){
                client.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            client = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.contact_button: //联系会员浮框
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.action_1:
            case R.id.action_2:
            case R.id.action_3:
            case R.id.action_4:

                // While self-balancing is on, no action is sent; a toast is shown instead.
                if (balanceSwitch.isChecked()){
                    ToastUtils.makeText(this, R.string.close_self_balance);
                    break;
                }

                // A missing or non-numeric tag leaves tag at 0, so that button runs dance_1; a tag
                // above 3 makes commands.get throw.
                int tag = 0;
                try {
                    tag = Integer.parseInt((String) v.getTag());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String command = commands.get(tag);
                Log.e("tellavan2", "button tag:" + tag);
                Log.e("tellavan2", "action:" + command);
                sendActionCmd(command);
                break;
            default:
                break;
        }
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_50ms_MSG:
                    heartbeatCnt++;
                    // A heartbeat goes out on the 61st tick, about every 61 × 50 ms = 3.05 s, and
                    // only while the socket is open; the count keeps running either way.
                    if (heartbeatCnt > 60) {
                        if (client != null && client.isOpen()){
                            client.send(JSONutils.sendHeartBeat("self_balancing"));
                        }
                        heartbeatCnt = 0;
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Calls the loading_state service with empty args; any reply reaches only the client's
     * onMessage, which logs it.
     */
    public void loadingStateCheck(){
        try {
            JSONObject obj = new JSONObject();
            obj.put("op", "call_service");
            obj.put("service", "/robot_manager/loading_state");
            JSONObject argObj = new JSONObject();
            obj.put("args", argObj);
            System.out.println(obj.toString());
            if (client != null && client.isOpen()){
                client.send(obj.toString());
            }
        }catch (Exception e) {
        }
    }

    public void sendActionCmd(String action){
        try {
            JSONObject obj = new JSONObject();
            obj.put("op", "publish");
            obj.put("topic", "/controller/run_actionset");

            JSONObject argObj = new JSONObject();
            argObj.put("action_path",action);
            // Every action, stop included, is published with interrupt set to true.
            argObj.put("interrupt",true);
            obj.put("msg", argObj);
            Log.i("tellavan3",obj.toString());
            if (client != null && client.isOpen()){
                client.send(obj.toString());
            }
        }catch (Exception e) {
        }
    }

    public void sendLoadBalance(boolean state){
        // Sends stop first, so each toggle also publishes a stop action, whichever state is
        // requested.
        sendActionCmd("stop");
        try {
            JSONObject obj = new JSONObject();
            obj.put("op", "call_service");
            obj.put("service", "/self_balancing/set_running");

            JSONObject argObj = new JSONObject();
            argObj.put("data", state);
            obj.put("args", argObj);
            Log.i("tellavan3",obj.toString());
            if (client != null && client.isOpen()){
                client.send(obj.toString());
            }
        }catch (Exception e) {
        }
    }


    private void SetTimerTask50ms() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Only posts a message from the Timer thread; the counting and sending happen in
                // MsgCallBack on the main thread.
                Message message = new Message();
                message.what = MSG_50ms_MSG;
                mHandler.sendMessage(message);
            }
        }, 0, 50);

    }

}
