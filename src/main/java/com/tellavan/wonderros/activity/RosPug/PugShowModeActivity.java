/*
 * Runs a performance control screen whose sixteen buttons send show actions to a device over a
 * WebSocket on port 9090 of the device address. onCreate wires the buttons, loads the first
 * fifteen labels from the command store and starts a 50 ms timer. onResume opens a fresh
 * connection and enters performance mode, and onPause closes it. The timer thread only posts
 * messages to a main-thread handler, which times button holds and sends a performance heartbeat
 * about every 2.1 s. Leaving by back or the left button zeroes the walking velocity and exits the
 * mode before finishing.
 */
package com.tellavan.wonderros.activity.RosPug;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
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

public class PugShowModeActivity extends Activity implements View.OnClickListener, View.OnTouchListener{

    public final static int MSG_50ms_MSG    = 1;
    /**
     * MSG_HALF_SECOND is posted on every sixth 50 ms tick, so once per 300 ms.
     */
    public final static int MSG_HALF_SECOND = 2;

    private Handler mHandler;

    /**
     * Counts MSG_HALF_SECOND messages on the main thread; on the seventh one the heartbeat is sent
     * and the count resets.
     */
    private int Heartbeat = 0;

    private String _deviceIp = "";

    /**
     * Set on touch down and cleared on touch up or once a hold passes about 1.1 s; read by the 50
     * ms handler case.
     */
    public boolean startCntFlag;

    /**
     * Shared rows from the command store; a button's tag indexes into this list in onClick,
     * onTouch and the handler.
     */
    public  static List<CommandModel> buttonList;

    public  static Button[] customButton;

    Timer timer = new Timer();

    /**
     * Hold length in 50 ms ticks, reset on each touch down and up.
     */
    public int timerCnt = 0;

    /**
     * Touched only on the timer thread; counts ticks toward the next MSG_HALF_SECOND.
     */
    private int halfSecondCnt = 0;

    JWebSocketClient client;

    private String url;

    private SwitchButton switchButton;

    /**
     * Mode name passed to modeEnter on connect and to modeExit on leaving.
     */
    private String service = "performance";

    /**
     * Row index of the last touched button, parsed from its tag.
     */
    private int listIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rospug_show_mode_layout);
        // The handler is built on the main thread, so its callback runs there while the Timer
        // thread only posts messages to it.
        mHandler = new Handler(new MsgCallBack());

        // Slots 0 to 14 map to stored commands; slot 15 opens the custom action dialog.
        customButton = new Button[16];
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
        customButton[12] = findViewById(R.id.action12);
        customButton[13] = findViewById(R.id.action13);
        customButton[14] = findViewById(R.id.action14);
        customButton[15] = findViewById(R.id.action15);

        for(int i=0;i<customButton.length;i++){
            customButton[i].setOnClickListener(this);
        }

        _deviceIp = getIntent().getStringExtra("deviceip");

        // The timer starts before any client exists; the handler skips sends until a connection is
        // open.
        SetTimerTask50ms();
        // 更新按钮显示
        updateButtonText();
        // 切换模式
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checked enters self_balancing mode and starts it running; unchecked exits it.
                // With no open connection nothing is sent, though the switch still flips.
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.modeEnter("self_balancing"));
                        client.send(JSONutils.sendRunning("self_balancing", true));
                    }
                } else {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.modeExit("self_balancing"));
                    }
                }
            }
        });
    }

    /**
     * Reads the rows for query(0) from the ROSpug store into buttonList and picks each title by
     * MainActivity.languageType: 0 gives getTitle, 1 getTitleTw, 2 getTitleEn, and any other value
     * leaves that title null.
     */
    public void updateButtonText(){

        CommandDAO commandDAO = new CommandDAO(getBaseContext(),"ROSpug");
        buttonList = commandDAO.query(0);
        String[] titles = new String[buttonList.size()];

        for (int i=0;i<buttonList.size();i++){
            if(MainActivity.languageType == 0){             
                titles[i] = buttonList.get(i).getTitle();
            }else if(MainActivity.languageType == 1){       
                titles[i] = buttonList.get(i).getTitleTw();
            }else if(MainActivity.languageType == 2){       
                titles[i] = buttonList.get(i).getTitleEn();
            }
        }
        // Only the first 15 buttons get list titles, and action15 keeps its layout text. The query
        // must return at least 15 rows, or titles[i] goes out of bounds.
        for (int i=0;i<customButton.length-1;i++){          
            customButton[i].setText(titles[i]);
        }
    }

    @Override
    protected void onResume() {
        url = "http://";
        url = url + _deviceIp;
        url = url + ":8080/stream?topic=/usb_cam/image_raw";

        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // A new client is built on each resume; incoming messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };
        // connectBlocking waits for the handshake, so it runs off the main thread; once open it
        // enters performance mode and sends a first heartbeat, and a failed connect is only
        // printed.
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    client.connectBlocking();
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.modeEnter(service));
                        client.send(JSONutils.sendHeartBeat("performance"));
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
        // The client built in onResume is closed here, and a new one is built on the next resume.
        if (client != null) {
            client.close();
            client = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks, and removing queued messages keeps ticks already posted
        // from running after destroy.
        timer.cancel();
        mHandler.removeCallbacksAndMessages(null);
        // The static button array would otherwise keep this screen's views alive.
        customButton = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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
            case R.id.action11:
            case R.id.action12:
            case R.id.action13:
            case R.id.action14:
                // The tag holds the row index as a string; if it is missing or not a number, i
                // stays 0 and the first row's action is sent.
                int i =0;
                try {
                    i = Integer.parseInt((String) v.getTag());
                }catch (Exception e){
                    e.printStackTrace();
                }

                String action = buttonList.get(i).getAction();
                Log.e("tellavan2","button tag:"+i);
                Log.e("tellavan2","action:"+action);
                sendShowActions(action);
                break;
            case R.id.action15: {
                // Opens the ROSpug custom action dialog sized 2/5 of screen width by 5/7 of
                // height, e.g. 768 by 771 on a 1920 by 1080 screen; the chosen action goes through
                // sendShowActions like the preset buttons.
                CustomActionDialog.createDialog(this,
                        "ROSpug",
                        1,
                        MainActivity.screenWidth*2/5,
                        MainActivity.screenHigh*5/7,
                        new CustomActionDialog.OnCustomDialogtClickListener() {
                    @Override
                    public void onCustomDialogClick(String action) {
                        sendShowActions(action);
                    }
                }).showDialog();
                break;
            }
            case R.id.left_button:
                // A zero velocity halts walking before the mode exit; finish runs whether or not
                // the link is open.
                if (client != null && client.isOpen()) {
                    Log.d("tellavan2", "performance/exit");
                    controlAheadCmd(0.0, 0.0, 0);
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.contact_button: {
                ContactDialog.createDialog(getFragmentManager());
                break;
            }
            default:
                break;
        }
    }

    /**
     * Publishes an auto-gait velocity of x, y and yaw rate, e.g. (0, 0, 0) to halt; JSON errors
     * are dropped, and nothing is sent without an open connection.
     */
    private void controlAheadCmd(double x,double y,double angle){
        Log.e("tellavan2","发送控制指令");
        try {
            JSONObject data = new JSONObject();
            data.put("op","publish");
            data.put("topic","/puppy_control/velocity/autogait");
            JSONObject msg = new JSONObject();
            msg.put("x",x);
            msg.put("y",y);
            msg.put("yaw_rate",angle);
            data.put("msg",msg);
            System.out.println(data.toString());

            if (client != null && client.isOpen()) {
                client.send(data.toString());
            }
        }catch (Exception e){

        }
    }

    @Override
    public void onBackPressed() {
        // Same halt, exit and finish sequence as the left button.
        if (client != null && client.isOpen()) {
            Log.d("tellavan2", "performance/exit");
            controlAheadCmd(0.0, 0.0, 0);
            client.send(JSONutils.modeExit(service));
        }
        finish();
    }

    /**
     * Calls the set_target service with the action string, as
     * {"op":"call_service","service":"/performance/set_target","args":{"data":action}}; JSON
     * errors are dropped, and nothing is sent without an open connection.
     */
    private void sendShowActions(String action){
        try {
            JSONObject showJson = new JSONObject();
            showJson.put("op", "call_service");
            showJson.put("service","/performance/set_target");
            JSONObject value = new JSONObject();
            value.put("data",action);
            showJson.put("args",value);
            System.out.println(showJson.toString());
            Log.d("tellavan3", showJson.toString());
            if (client != null && client.isOpen()) {
                client.send(showJson.toString());
            }
        }catch (Exception e){

        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each touched view must carry a numeric tag, or parseInt throws.
        listIndex = Integer.parseInt((String) v.getTag());
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            startCntFlag = true;
            timerCnt = 0;
        }else if(event.getAction() == MotionEvent.ACTION_UP){
            startCntFlag = false;
            timerCnt = 0;
        }
        // Returning false leaves the event unconsumed, so the click listener still gets the tap.
        return false;
    }
    //设置定时器
    private void SetTimerTask50ms() {
        // Runs on the Timer's own thread from time zero every 50 ms; it touches no views and only
        // posts messages.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = MSG_50ms_MSG;
                mHandler.sendMessage(message);

                halfSecondCnt++;
                // Six ticks of 50 ms give one MSG_HALF_SECOND every 300 ms.
                if(halfSecondCnt >= 6) {
                    Message halfSecond = new Message();
                    halfSecond.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(halfSecond);
                    halfSecondCnt = 0;
                }
            }
        }, 0, 50);
    }
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_50ms_MSG:

                    if (startCntFlag) {
                        //timerCnt 的单位是 50ms
                        if (timerCnt++ > 20) {
                            if (customButton[listIndex] != null) {
                                CommandModel model = buttonList.get(listIndex);
                                String action;
                                if (MainActivity.languageType == 0) {
                                    action = model.getTitle();
                                } else if (MainActivity.languageType == 1) {
                                    action = model.getTitleTw();
                                } else {
                                    action = model.getTitleEn();
                                }
                            }
                            // Clearing the flag makes a hold act only once per press.
                            timerCnt = 0;
                            startCntFlag = false;
                        }
                    }
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // Fires on the seventh 300 ms message, about every 2.1 s, and only while a
                    // connection is open.
                    if (Heartbeat > 6) {
                        if (client != null && client.isOpen()) {
                            Log.d("tellavan2", "performance/heartbeat");
                            client.send(JSONutils.sendHeartBeat("performance"));
                        }
                        Heartbeat = 0;
                    }

                    break;
            }
            // Every message, known or not, is reported as handled.
            return true;
        }
    }
}
