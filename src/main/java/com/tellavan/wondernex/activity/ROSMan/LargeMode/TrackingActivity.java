/*
 * Shows a device's live camera stream in a WebView and switches a detection mode on the device
 * through a WebSocket. onCreate reads the device IP from the intent and starts a single 50 ms
 * Timer. Every onResume reloads the stream, builds a new client and connects it off the main
 * thread before announcing mode 12. onPause announces mode 0 and disconnects. The timer thread
 * only counts ticks and posts messages, so title hiding and heartbeats run on the main thread in
 * MsgCallBack.
 */
package com.tellavan.wondernex.activity.ROSMan.LargeMode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.activity.MainActivity;
import com.tellavan.wonderros.activity.SearchDeviceActivity;
import com.tellavan.wonderros.connect.JWebSocketClient;
import com.tellavan.wonderros.dialog.ContactDialog;
import com.tellavan.wonderros.utils.DisplayUtils;
import com.tellavan.wonderros.utils.JSONutils;
import com.tellavan.wonderros.utils.WebSocketUtils;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

public class TrackingActivity extends Activity {
    private WebView mVideoView;
    private Handler mHandler;
    private boolean m_TaskFlag;
    private String _deviceIp = "";
    private int timerCnt=0,timerURL=0,halfTimerCnt=0;
    public final static int MSG_HIDE_VIDEO_TITLE=1;
    public final static int MSG_HIDE_HANDSHAKE=2;
    public final static int MSG_SEND_TASK=3;
    public final static int MSG_HIDE_ATTITUDE=4;
    public final static int MSG_HALF_SECOND=5;
    public final static int MSG_DISTANCE_UPDATA=6;
    public final static int MSG_PLAYTYPE_SUCCESS=7;
    public final static int MSG_PLAYTYPE_FAIL=8;

    /**
     * selectModeBck holds the last mode confirmed by MSG_PLAYTYPE_SUCCESS, so that
     * MSG_PLAYTYPE_FAIL can roll selectMode back.
     */
    private int selectMode = 0;
    private int selectModeBck=0;
    private int cntTitle=0;
    /**
     * Cancelled only in onDestroy, so it keeps ticking while the activity is paused; stopFlag
     * makes those ticks return early.
     */
    Timer timerShow=new Timer();
    private boolean stopFlag=false;
    private int Heartbeat = 0;
    private String service="app";
    private FileOutputStream photofile;
    private Bitmap bmp;
    private RelativeLayout titleLayout;
    private TextView titleTv,tipTv;
    private LinearLayout videoLayout;
    private SwitchButton switchButton;
    /**
     * Set just before onResume forces the switch off, so that unchecked callback is not sent to
     * the device as a stop request.
     */
    private boolean resumeSetCheck=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switchbutton_share2);
        Log.e("VideoActivity","onCreate");
        // The handler is built on the main thread, so messages posted by the timer thread are
        // handled where views may change.
        mHandler = new Handler(new MsgCallBack());

        titleLayout = findViewById(R.id.titleView);
        tipTv = findViewById(R.id.tips_text);
        tipTv.setText("");
        titleTv = findViewById(R.id.title_text);
        titleTv.setText(R.string.real_time_tracking);
        mVideoView = findViewById(R.id.video);
        // Zoom percentage that fits an 896 by 480 frame into the screen using the tighter axis.
        // With a 1920-wide, 1080-high screen, the height gives 225 and the width gives
        // 3*192000/2688 ≈ 214.3, so the scale is 214.
        double scale = Math.min(MainActivity.screenHigh*100.0/480, 3*MainActivity.screenWidth*100.0/2688);
        mVideoView.setInitialScale((int) scale);
        videoLayout = findViewById(R.id.video_layout);

        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked) {
                    if(client!=null && client.isOpen())
                    {
                        // Sent only while the socket is open; toggling before the connection
                        // completes changes the switch without telling the device.
                        client.send(JSONutils.sendRunning(service,true));
                        Toast.makeText(getBaseContext(), R.string.start_detect, Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                }
                else{
                    // Ignore the unchecked event triggered by onResume resetting the switch
                    if(resumeSetCheck){
                        resumeSetCheck = false;
                        return;
                    }
                    if(client!=null && client.isOpen())
                    {
                        client.send(JSONutils.sendRunning(service,false));
                        Toast.makeText(getBaseContext(), R.string.stop_detect, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        Intent it = getIntent();
        _deviceIp = it.getStringExtra("deviceip");
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }
    String url;
    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/app/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;
        // Forces the switch off on every resume; the flag is set first so the listener skips the
        // unchecked callback this can cause.
        resumeSetCheck = true;
        switchButton.setChecked(false);

        //连接WebSocket服务端
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // A fresh client replaces the one onPause disconnected; incoming messages are only logged.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                //message就是接收到的消息
                Log.e("JWebSClientService", message);
            }
        };

        // connectBlocking waits for the handshake, so it runs on its own thread after a
        // WebSocketUtils.sleepMs delay. A failure is only printed and the client stays closed, so
        // every later send is skipped by its isOpen check.
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    Thread.sleep(WebSocketUtils.sleepMs);
                    client.connectBlocking();
                    if(client!=null && client.isOpen()) {
                        client.send(JSONutils.modeEnterData(12));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }

    JWebSocketClient client;
    /**
     * Mode 0 must be sent before the disconnect, because sends are attempted only on an open
     * socket.
     */
    @Override
    protected void onPause() {
        stopFlag = true;
        if(client!=null && client.isOpen())
        {
            client.send(JSONutils.modeEnterData(0));
        }
        WebSocketUtils.disconnectAllSocket(this.client);
        super.onPause();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Blanking the page first stops the stream before the WebView is destroyed. Removing pending
     * handler messages keeps queued title or heartbeat work from running afterwards.
     */
    @Override
    protected void onDestroy() {
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * A touch on the video area or the WebView shows the title bar and restarts its hide
     * countdown. Returning true consumes the event, so the WebView's own touch handling does not
     * run.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setVideoViewTouch(){
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    public void onBackPressed() {
        finish();
    }

    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.left_button:
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;

            case R.id.video_take_photo:
                // getBitmap reports whether the snapshot was saved; the success toast appends
                // SearchDeviceActivity.photofile_path to its text.
                if (DisplayUtils.getBitmap(mVideoView)){
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(getBaseContext(),  R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Runs every 50 ms on the Timer's background thread, starting immediately.
     */
    private void SetTimerTaskShowHide(){
        timerShow.schedule(new TimerTask() {
            @SuppressLint("SetTextI18n")
            public void run() {
                if(stopFlag){
                    return;
                }
                // Hide the title bar after it has been visible for a while
                if(titleLayout.getVisibility() == View.VISIBLE){
                    cntTitle++;
                    // The bar hides after 501 visible ticks, about 25 seconds.
                    if(cntTitle>500){
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                }
                else
                    cntTitle=0;
           //任务定时器
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt++;
                // Every 6 ticks, or 300 ms, this posts MSG_HALF_SECOND; timerURL likewise posts
                // MSG_HIDE_HANDSHAKE every 101 ticks, about 5 seconds.
                if(timerCnt>=6){
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;

                }
                timerURL++;
                if(timerURL>100){
                    msg = new Message();
                    msg.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg);
                    timerURL = 0;
                }
            }
        }, 0, 50); // 每50毫秒执行一次
    }


    private void controlAheadCmd(double linearX, double linearY, double angularZ) {
    }

    class MsgCallBack implements Handler.Callback {
        @SuppressLint("SetTextI18n")
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                   break;
                case MSG_HIDE_HANDSHAKE:

                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // A heartbeat goes out on every seventh MSG_HALF_SECOND, about every 2.1
                    // seconds at 300 ms each, and only while the socket is open; the count resets
                    // either way.
                    if(Heartbeat>6){
                        if(client!=null && client.isOpen())
                        {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;
                case MSG_PLAYTYPE_SUCCESS:selectModeBck = selectMode;break;
                case MSG_PLAYTYPE_FAIL:
                    // Restores the last confirmed mode and shows a playback failure toast.
                    selectMode = selectModeBck;Toast.makeText(getBaseContext(), R.string.play_fail, Toast.LENGTH_SHORT).show();break;
                default:
            }
            return true;
        }
    }

}
