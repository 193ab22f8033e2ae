/*
 * Show-mode screen that runs preset and custom action sets on a robot and toggles its
 * self-balancing, using JSON messages over a WebSocket to the device IP on port 9090. onCreate
 * binds nine buttons, labels them from the "Rosspider" command table in the current language, and
 * starts a 50 ms timer whose ticks drive a heartbeat. onResume opens a new socket and, once it is
 * connected, sends a self_balancing mode-enter message. Back and the left button send mode-exit
 * before finishing, and onPause closes the socket. Action buttons map their tag to a table row and
 * publish that row's action with a ".d6a" suffix.
 */
package com.tellavan.wonderros.activity.RosSpider;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.activity.MainActivity;
import com.tellavan.wonderros.connect.JWebSocketClient;
import com.tellavan.wonderros.db.CommandDAO;
import com.tellavan.wonderros.db.CommandModel;
import com.tellavan.wonderros.dialog.ContactDialog;
import com.tellavan.wonderros.dialog.CustomActionDialog;
import com.tellavan.wonderros.utils.JSONutils;
import com.suke.widget.SwitchButton;

import java.net.URI;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SpiderShowModeActivity extends Activity implements View.OnClickListener {

    private String _deviceIp="";
    private Handler mHandler;
    JWebSocketClient client;
    public static final int MSG_50ms_MSG = 0x01;
    public static final int MSG_LOAD_FAIL = 0x02;
    public int timerCnt=0;
    Timer timer=new Timer();
    private String url;
    /**
     * Index 8 is the custom button and 0 to 7 are the presets; the array is static, so it is
     * shared across instances.
     */
    public static Button[] customButton;
    public int heartbeatCnt=0;
    private SwitchButton balanceSwitch;
    /**
     * Rows from the latest updateButtonText query; onClick uses a button's tag as the index into
     * this list.
     */
    public static List< CommandModel > buttonList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rosspider_show_mode);
        mHandler = new Handler(new MsgCallBack());

        customButton = new Button[9];
        customButton[0] = findViewById(R.id.action_1);
        customButton[1] = findViewById(R.id.action_2);
        customButton[2] = findViewById(R.id.action_3);
        customButton[3] = findViewById(R.id.action_4);
        customButton[4] = findViewById(R.id.action_5);
        customButton[5] = findViewById(R.id.action_6);
        customButton[6] = findViewById(R.id.action_7);
        customButton[7] = findViewById(R.id.action_8);
        customButton[8] = findViewById(R.id.custom);
        for(int i=0;i<customButton.length;i++) {
            customButton[i].setOnClickListener(this);
        }
        balanceSwitch = findViewById(R.id.switch_button);
        balanceSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                sendLoadBalance(isChecked);
            }
        });
        _deviceIp=this.getIntent().getStringExtra("deviceip");
        // Started once per creation rather than in onResume, so it keeps ticking while paused, until
        // onDestroy cancels it. The heartbeat skips sending while the client is null.
        SetTimerTask50ms();
        updateButtonText();
    }

    public void updateButtonText() {
        // Rows come from query(0) on the "Rosspider" table. languageType 0, 1 and 2 pick the
        // title, Tw title and En title, and any other value leaves the label null.
        CommandDAO commandDAO = new CommandDAO(this.getBaseContext(), "Rosspider");
        buttonList = commandDAO.query(0);
        String[] actionNames = new String[buttonList.size()];
        for (int i = 0; i < buttonList.size(); i++) {
            if (MainActivity.languageType == 0) {
                actionNames[i] = buttonList.get(i).getTitle();
            } else if (MainActivity.languageType == 1) {
                actionNames[i] = buttonList.get(i).getTitleTw();
            } else if(MainActivity.languageType == 2){
                actionNames[i] = buttonList.get(i).getTitleEn();
            }
        }
        // All nine buttons, the custom one included, take labels by position, so the query must
        // return at least nine rows or this throws.
        for(int i = 0; i < customButton.length; i++){
            customButton[i].setText(actionNames[i]);
        }
    }

    @Override
    protected void onResume() {
        url="http://";
        url+=_deviceIp;
        url+=":8080/stream?topic=/usb_cam/image_raw";
        URI uri = URI.create("ws://"+_deviceIp+":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // The thread uses this local copy, so onPause nulling client cannot make the reference
        // null mid-connect.
        final JWebSocketClient c = client;
        new Thread("sendThread")
        {
            @Override
            public void run()
            {
                try{
                    c.connectBlocking();
                    if(c.isOpen()) {
                        // Sent once per connection, right after the handshake, and only if the
                        // socket opened.
                        c.send(JSONutils.modeEnter("self_balancing"));
                    }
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

    private void disconnectAllSocket() {
        try {
            if (null != client) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            client=null;
        }
    }

    @Override
    public void onBackPressed() {
        // Mode-exit goes out before finish only if the socket is open; otherwise the screen closes
        // without it.
        if(client!=null&&client.isOpen()) {
            client.send(JSONutils.modeExit("self_balancing"));
        }
        finish();
    }
    @Override
    public void onClick(View view) {
        int id=view.getId();
        switch (id) {
            case R.id.action_1:
            case R.id.action_2:
            case R.id.action_3:
            case R.id.action_4:
            case R.id.action_5:
            case R.id.action_6:
            case R.id.action_7:
            case R.id.action_8:
                int i=0;
                try {
                    // If the tag is missing or not numeric, i stays 0 and the first row's action
                    // runs.
                    i=Integer.parseInt((String)view.getTag());
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                String buttonName = buttonList.get(i).getAction();
                Log.e("tellavan2", "button tag:"+i);
                Log.e("tellavan2", "action:"+buttonName);
                // Rows store the bare action name; the .d6a suffix completes the path sent as
                // action_path.
                sendActionCmd(buttonName+".d6a");
                break;
            case R.id.custom:
                // The dialog is sized to 2/5 of the screen width and 5/7 of its height, and the
                // chosen name is published the same way as a preset.
                CustomActionDialog customActionDialog =  CustomActionDialog.createDialog(SpiderShowModeActivity.this, "Rosspider", 1,
                        MainActivity.screenWidth * 2 / 5, MainActivity.screenHigh * 5 / 7,
                        new CustomActionDialog.OnCustomDialogtClickListener() {
                            @Override
                            public void onCustomDialogClick(final String actionName) {
                                sendActionCmd(actionName+".d6a");
                            }
                        });
                customActionDialog.showDialog();
                break;
            case R.id.left_button:
                if(client!=null&&client.isOpen()) {
                    client.send(JSONutils.modeExit("self_balancing"));
                }
                finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(this.getFragmentManager());
                break;
            default:
                break;
        }
    }

    class MsgCallBack implements Handler.Callback
    {
        @Override
        public boolean handleMessage(final Message msg)
        {
            switch (msg.what) {
                case MSG_50ms_MSG:
                    heartbeatCnt++;
                    // heartbeatCnt sends on every 61st tick, so with 50 ms ticks a self_balancing
                    // heartbeat goes out about every 3.05 s while the socket is open.
                    if(heartbeatCnt>60) {
                        if(client!=null&&client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat("self_balancing"));
                        }
                        heartbeatCnt=0;
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Check Load status
     */
    public void loadingStateCheck() {
        // Calls /robot_manager/loading_state with empty args; any reply only reaches onMessage,
        // which logs it.
        try {
            JSONObject obj = new JSONObject();
            obj.put("op", "call_service");
            obj.put("service", "/robot_manager/loading_state");
            JSONObject action = new JSONObject();
            obj.put("args", action);
            System.out.println(obj.toString());
            if (client != null && client.isOpen()) {
                client.send(obj.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Publish an action set for the robot to run
     * @param actionName  action file name
     */
    public void sendActionCmd(String actionName) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("op", "publish");
            obj.put("topic", "/rospider_controller/run_actionset");
            JSONObject action = new JSONObject();
            action.put("action_path", actionName);
            // Runs the set once, with interrupt and default_path both true; errors while building
            // the JSON are swallowed.
            action.put("repeat", 1);
            action.put("interrupt", true);
            action.put("default_path", true);
            obj.put("msg", action);
            Log.i("tellavan3", obj.toString());
            if (client != null && client.isOpen()) {
                client.send(obj.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts or stops self-balancing through the /self_balancing/set_running service with a
     * boolean data argument.
     */
    public void sendLoadBalance(boolean run) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("op", "call_service");
            obj.put("service", "/self_balancing/set_running");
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
     * The Timer thread only posts a message every 50 ms, leaving the counting to MsgCallBack on
     * the main thread.
     */
    private void SetTimerTask50ms() {
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                Message message = new Message();
                message.what = MSG_50ms_MSG;
                mHandler.sendMessage(message);
            }
        }, 0, 50);
    }

}
