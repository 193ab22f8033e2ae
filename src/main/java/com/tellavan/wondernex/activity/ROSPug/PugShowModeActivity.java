/*
 * Drives a robot's show-mode screen over a WebSocket: eleven preset buttons send stored action
 * names, a twelfth opens a dialog for a custom action, and a switch toggles self-balancing. Button
 * titles come from the CommandDAO store in the current language. onResume opens a fresh socket on
 * a background thread and asks to enter the performance mode, and onPause tears it down, so
 * commands only go out while that socket is open. A 50 ms Timer feeds messages to a main-thread
 * Handler, which counts button holds and sends a periodic heartbeat. The device id string picks
 * between service-call and topic-publish message forms.
 */
package com.tellavan.wondernex.activity.ROSPug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.activity.MainActivity;
import com.tellavan.wonderros.connect.JWebSocketClient;
import com.tellavan.wonderros.db.CommandDAO;
import com.tellavan.wonderros.db.CommandModel;
import com.tellavan.wonderros.dialog.ContactDialog;
import com.tellavan.wonderros.dialog.CustomActionDialog;
import com.tellavan.wonderros.utils.JSONutils;
import com.tellavan.wonderros.utils.WebSocketUtils;
import com.suke.widget.SwitchButton;

import java.net.URI;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PugShowModeActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
    private String url;
    private Handler mHandler;
    private int listIndex;
    private SwitchButton switchButton;

    /**
     * Static so MsgCallBack and the click handler index the same rows; a button's tag is its
     * position in this list.
     */
    public static List<CommandModel> buttonList;
    public static Button[] customButton;
    JWebSocketClient client;
    /**
     * Counts MSG_HALF_SECOND messages on the main thread; a heartbeat goes out when it passes 6.
     */
    private int Heartbeat = 0;
    /**
     * Both are filled from the launching Intent in onCreate; _deviceId is tested with contains()
     * to choose the message format, so it must be non-null before any click or switch change.
     */
    private String _deviceIp = "";
    private String _deviceId = "";

    /**
     * The what codes that the timer task posts and MsgCallBack switches on.
     */
    public static final int MSG_50ms_MSG = 0x01;
    public static final int MSG_HALF_SECOND = 0x02;

    /**
     * While startCntFlag is true, timerCnt counts 50 ms ticks of a held button.
     */
    public int timerCnt = 0;
    public boolean startCntFlag;
    /**
     * Touched only on the Timer thread, to thin 50 ms ticks into the slower message.
     */
    private int halfSecondCnt=0;
    Timer timer = new Timer();
    private String service ="performance";
    /**
     * The Handler is built with no Looper argument, so it binds to the UI thread here and
     * MsgCallBack runs there even though the Timer posts from its own thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rospug_show_mode_layout);
        mHandler = new Handler(new MsgCallBack());

        customButton = new Button[12];
        customButton[0] = findViewById(R.id.action0);
        customButton[1] = findViewById(R.id.action1);
        customButton[2] = findViewById(R.id.action2);
        customButton[3] = findViewById(R.id.action3);
        customButton[4] = findViewById(R.id.action4);
        customButton[5] = findViewById(R.id.action5);
        customButton[6] = findViewById(R.id.action6);
        customButton[7] = findViewById(R.id.action7);
        customButton[8] = findViewById(R.id.action8);
        customButton[9] = findViewById(R.id.action9);
        customButton[10] = findViewById(R.id.action10);
        customButton[11] = findViewById(R.id.action11);

        for (int i = 0; i < customButton.length; i++) {
            customButton[i].setOnClickListener(this);
        }

        Intent intent = getIntent();
        _deviceIp = intent.getStringExtra("deviceip");
        _deviceId = intent.getStringExtra("deviceid");

        // The timer starts before the socket exists; heartbeat sends check client for null and
        // open state, so early ticks send nothing.
        SetTimerTask50ms();
        // Must run after the customButton array is filled, since it writes the text of each
        // button.
        updateButtonText();
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Ids without "ROS2_1.0" get a service-style boolean on
                // performance/set_self_balancing; ROS2_1.0 ids get the running flag on
                // self_balancing instead.
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        if (!_deviceId.contains("ROS2_1.0")) {
                            client.send(JSONutils.sendDataBoolean("performance/set_self_balancing", true));

                        } else {
                            if (!_deviceId.contains("1.0")){
                                client.send(JSONutils.modeEnter("self_balancing"));
                            }
                            client.send(JSONutils.sendRunning("self_balancing", true));
                        }
                    }
                } else {
                    if (client != null && client.isOpen()) {
                        if (!_deviceId.contains("ROS2_1.0")) {
                            client.send(JSONutils.sendDataBoolean("performance/set_self_balancing", false));
                        } else {
                            if (_deviceId.contains("1.0")){
                                client.send(JSONutils.sendRunning("self_balancing", false));
                            }else{
                                client.send(JSONutils.modeExit("self_balancing"));
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads the rows stored under "ROSpug" and picks each title by MainActivity.languageType: 0
     * plain, 1 Tw, 2 En.
     */
    public void updateButtonText() {
        CommandDAO commandDao = new CommandDAO(getBaseContext(), "ROSpug");
        buttonList = commandDao.query(0);
        String[] titles = new String[buttonList.size()];
        for (int i = 0; i < buttonList.size(); i++) {
            if (MainActivity.languageType == 0) {
                titles[i] = buttonList.get(i).getTitle();
            } else if (MainActivity.languageType == 1) {
                titles[i] = buttonList.get(i).getTitleTw();
            } else if (MainActivity.languageType == 2) {
                titles[i] = buttonList.get(i).getTitleEn();
            }
        }
        // Stops at length - 1, so buttons 0 to 10 get titles and action11 keeps its layout text;
        // the list therefore needs at least 11 rows, since index 10 is read.
        for (int i = 0; i < customButton.length - 1; i++) {
            // Stored titles hold a literal backslash-n pair, turned into a real line break here.
            customButton[i].setText(titles[i].replace("\\n", "\n"));

        }
    }

    /**
     * A new client is made on every resume because onPause disconnects the old one.
     */
    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/usb_cam/image_raw";
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(final String message) {
                Log.e("JWebSClientService", message);
            }

        };
        // connectBlocking waits for the handshake, so it runs off the UI thread; the mode request
        // and first heartbeat follow only once the socket reports open, and a failed connect just
        // prints the stack trace.
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    client.connectBlocking();
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.modeEnter(service));//请求进入模式
                        client.send(JSONutils.sendHeartBeat("performance")); //发送心跳
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // Sends a zero velocity (except for ids containing "1.0") to halt any gait, then exits
            // the mode; the screen finishes even when the socket is closed.
            case R.id.left_button:
                if (client != null && client.isOpen()) {
                    Log.d("tellavan2", "performance/exit");
                    if (!_deviceId.contains("1.0")){
                        controlAheadCmd(0,0,0);
                    }
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.action0:
            case R.id.action1:
            case R.id.action2:
            case R.id.action3:
            case R.id.action4:
            case R.id.action5:
            case R.id.action6:
            case R.id.action7:
            case R.id.action8:
            case R.id.action9:
            case R.id.action10:
                // A missing or non-numeric tag leaves tag at 0, so the first stored action is
                // used.
                int tag = 0;
                try {
                    tag = Integer.parseInt((String) view.getTag());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // While self-balancing is on, preset actions are refused with a toast and nothing
                // is sent.
                if (switchButton.isChecked()) {
                    Toast.makeText(getBaseContext(), R.string.close_self_balance, Toast.LENGTH_SHORT).show();
                } else {
                    String action = buttonList.get(tag).getAction();
                    Log.e("tellavan2", "button tag:" + tag);
                    Log.e("tellavan2", "action:" + action);
                    if (!_deviceId.contains("ROS2_1.0")) {
                        sendShowActions(action);
                    } else {
                        sendShowActionsTopic(action);
                    }
                }
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.action11:
                // The dialog is sized from the screen: 2/5 of the width by 5/7 of the height; e.g.
                // 1000 by 700 gives 400 by 500. The chosen action goes through the same format
                // choice as the preset buttons.
                CustomActionDialog.createDialog(this, "ROSpug", 1, MainActivity.screenWidth * 2 / 5, MainActivity.screenHigh * 5 / 7, new CustomActionDialog.OnCustomDialogtClickListener() {
                    @Override
                    public void onCustomDialogClick(String action) {
                        if (!_deviceId.contains("ROS2_1.0")) {
                            sendShowActions(action);
                        } else {
                            sendShowActionsTopic(action);
                        }
                    }
                }).showDialog();
                break;
        }
    }
    //运动控制命令：x、y、yaw_rate
    private void controlAheadCmd(double x, double y, double yawRate) {

        // Builds
        // {"op":"publish","topic":"/puppy_control/velocity/autogait","msg":{"x":..,"y":..,"yaw_rate":..}};
        // JSON errors are swallowed and nothing is sent.
        Log.e("tellavan2", "发送控制指令");
        try {
            JSONObject objMain = new JSONObject();
            objMain.put("op", "publish");
            objMain.put("topic", "/puppy_control/velocity/autogait");
            JSONObject objMsg = new JSONObject();//msg子json
            objMsg.put("x", x);
            objMsg.put("y", y);
            objMsg.put("yaw_rate", yawRate);
            objMain.put("msg", objMsg);
            System.out.println(objMain.toString());
            if (client != null && client.isOpen()) {
                client.send(objMain.toString());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Closing here pairs with the new connection made in onResume.
     */
    @Override
    protected void onPause() {
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer first stops new messages; removing queued ones then keeps
        // MsgCallBack from running after destroy.
        timer.cancel();
        mHandler.removeCallbacksAndMessages(null);
        // The static button array would otherwise keep this screen's views alive.
        customButton = null;
        super.onDestroy();
    }

    /**
     * Service-call form:
     * {"op":"call_service","service":"/performance/set_target","args":{"data":action}}, sent only
     * when the socket is open.
     */
    private void sendShowActions(String action) {
        try {
            JSONObject objMain = new JSONObject();
            objMain.put("op", "call_service");
            objMain.put("service", "/performance/set_target");
            JSONObject objArgs = new JSONObject();
            objArgs.put("data", action);
            objMain.put("args", objArgs);
            System.out.println(objMain.toString());
            Log.d("tellavan3", objMain.toString());
            if (client != null && client.isOpen()) {
                client.send(objMain.toString());
            }
        } catch (Exception e) {

        }


    }

    /**
     * Same target as sendShowActions, but published as a topic message with the action under
     * msg.data.
     */
    private void sendShowActionsTopic(String action) {
        try {
            JSONObject objMain = new JSONObject();

            objMain.put("op", "publish");
            objMain.put("topic", "/performance/set_target");

            JSONObject objMsg = new JSONObject();//msg子json
            objMsg.put("data", action);
            objMain.put("msg", objMsg);
            System.out.println(objMain.toString());
            Log.d("tellavan3", objMain.toString());
            if (client != null && client.isOpen()) {
                client.send(objMain.toString());
            }
        } catch (Exception e) {

        }


    }


    /**
     * Records which button is held, by its tag, and starts or clears the hold count; returning
     * false lets the click still fire.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        listIndex = Integer.parseInt((String) v.getTag());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startCntFlag = true;
            timerCnt = 0;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            startCntFlag = false;
            timerCnt = 0;
        }
        return false;
    }

    /**
     * Fires every 50 ms from time zero on the Timer thread; every sixth tick also posts
     * MSG_HALF_SECOND, so that message arrives every 300 ms.
     */
    private void SetTimerTask50ms() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = MSG_50ms_MSG;
                mHandler.sendMessage(msg);//发个消息执行任务

                halfSecondCnt++;
                if (halfSecondCnt >= 6) {
                    Message halfSecond = new Message();
                    halfSecond.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(halfSecond);//发个消息执行任务
                    halfSecondCnt = 0;
                }



            }
        }, 0, 50);
    }

    /**
     * Runs on the UI thread, so timerCnt, startCntFlag and Heartbeat change there without locking.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_50ms_MSG:

                    if (startCntFlag) {
                        timerCnt++;
                        // Triggers on the 22nd tick, about 1.1 s after the press; resetting the
                        // count and flag then makes it fire once per hold.
                        if (timerCnt > 21) {//按下约1秒后复位计数


                            if (customButton[listIndex] != null) {
                                CommandModel model = buttonList.get(listIndex);
                                if (MainActivity.languageType == 0) {
                                    model.getTitle();
                                } else if (MainActivity.languageType == 1) {
                                    model.getTitleTw();
                                } else {
                                    model.getTitleEn();
                                }
                            }

                            timerCnt = 0;
                            startCntFlag = false;
                        }
                    }


                    break;
                case MSG_HALF_SECOND:

                    Heartbeat++;
                    // Sends on the 7th MSG_HALF_SECOND: 7 × 300 ms gives one heartbeat about every
                    // 2.1 s, skipped while the socket is closed, with the count reset either way.
                    if (Heartbeat>6) {//发送心跳保活
                        if (client != null && client.isOpen()) {
                            Log.d("tellavan2", "performance/heartbeat");
                            client.send(JSONutils.sendHeartBeat("performance"));
                        }
                        Heartbeat = 0;
                    }
                    break;


            }
            return true;


        }
    }
}
