/*
 * Runs a stream-and-RPC screen for function 11: the camera stream comes from port 8080 of the
 * device address and commands go to port 9030. Every onPause sends UnloadFunc. The first onResume
 * loads function 11 at once, while later resumes set delaySendLoad instead. The 50 ms Timer then
 * counts about a second and posts MSG_SEND_LOAD, so MsgCallBack reloads the function and restarts
 * it if the switch is on. The Timer thread and the main-thread handler share delaySendLoad,
 * timerURL, cntTitle and stopFlag. Heartbeats go out every 2 s, and the title bar hides after a
 * stretch without touches.
 */
package com.tellavan.wondernex.activity.AiTony;

import android.app.Activity;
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

import com.deng.netlibrary.netLib.ZyNetHttps;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.activity.MainActivity;
import com.tellavan.wonderros.activity.SearchDeviceActivity;
import com.tellavan.wonderros.dialog.ContactDialog;
import com.tellavan.wonderros.utils.DisplayUtils;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Same stream and RPC pattern as the label screen. Start, Stop, Heartbeat and Unload use type 5.
 * The first resume loads function 11 and later resumes reload it.
 */
public class AiTony_Up_Down_Activity extends Activity implements View.OnClickListener{

    /**
     * Codes 1, 2, 3, 5, 7 and 8 have cases in MsgCallBack, so 4 and 6 are ignored there.
     */
    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_SEND_LOAD = 2;

    public final static int MSG_SEND_TASK = 3;
    public final static int MSG_HIDE_ATTITUDE = 4;
    public final static int MSG_HALF_SECOND = 5;
    public final static int MSG_DISTANCE_UPDATA = 6;
    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL = 8;

    private String _deviceIp = "";

    private boolean m_TaskFlag = false;

    /**
     * Counts 50 ms ticks. Every 10th tick (500 ms) posts MSG_HALF_SECOND.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages. The 4th one (4 × 500 ms = 2 s) sends a Heartbeat with type
     * 5 and no parameters.
     */
    private int Heartbeat = 0;
    /**
     * selectModeBck keeps the last mode confirmed by MSG_PLAYTYPE_SUCCESS, so MSG_PLAYTYPE_FAIL
     * can put selectMode back.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;

    /**
     * Visible-tick count for the title bar. The Timer thread writes it, and touches reset it on
     * the main thread.
     */
    private int cntTitle = 0;

    private Bitmap bmp;
    private FileOutputStream photofile;

    private WebView mVideoView;      //摄像头显示

    private Handler mHandler;
    private RelativeLayout titleLayout;

    private LinearLayout videoLayout;
    private TextView instructionText;
    Timer timerShow = new Timer();
    private SwitchButton switchButton;

    /**
     * Set in onPause, onStop and onDestroy and cleared in onResume. While it is set, ticks do
     * nothing, and that includes the delayed-load countdown.
     */
    private boolean stopFlag = false;
    private LinearLayout tipsLayout;

    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switchbutton_share2);
        // Built on the main thread, so messages posted by the Timer thread are handled there.
        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);

        // Zoom percent is the smaller ratio. For example, screenHigh 1080 gives 225 and
        // screenWidth 1920 gives about 214.3, so the scale is 214.
        double per = Math.min((MainActivity.screenHigh * 100.0 / 480.0),(MainActivity.screenWidth * 3 * 100.0 / 2688.0));
        mVideoView.setInitialScale((int) per);
        // setVideoViewTouch, called at the end of onCreate, sets a new listener on this same view
        // that replaces this one. Both show the title bar and reset the countdown.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle=0;
                return true;
            }
        });
        titleText = findViewById(R.id.title_text);
        titleText.setText(R.string.up_down_steps);

        // The tips panel and its text both start hidden.
        tipsLayout = findViewById(R.id.tips_layout);
        tipsLayout.setVisibility(View.GONE);
        instructionText = findViewById(R.id.tips_text);
        instructionText.setText(R.string.form_tip);
        instructionText.setVisibility(View.GONE);

        videoLayout = findViewById(R.id.video_layout);

        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked){
                    // Start and stop pass null for all parameter arrays, and the toast uses the
                    // generic start or stop text.
                    postRpc("StartFunc",5,null,null,null);
                    Toast.makeText(getBaseContext(), R.string.start,  Toast.LENGTH_SHORT).show();
                }else {
                    postRpc("StopFunc",5,null,null,null);
                    Toast.makeText(getBaseContext(), R.string.stop,  Toast.LENGTH_SHORT).show();
                }
            }
        });

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        String url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        mVideoView.loadUrl(url);
        // stopFlag is cleared before the load decision so the timer can run the delayed-load
        // countdown.
        stopFlag = false;
        // Only the first resume after creation loads at once with type 1. Any later resume just
        // sets delaySendLoad and leaves the load to MSG_SEND_LOAD.
        if (firstCreate){
            firstCreate=false;
            int types[] = new int[]{11};
            postRpc("LoadFunc",1,types,null,null);
        }else {
            delaySendLoad = true;
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        stopFlag = true;
        // Every pause unloads the function, so a later resume reloads it through the delayed path.
        postRpc("UnloadFunc",5,null,null,null);
        super.onPause();
    }

    @Override
    protected void onStop() {
        stopFlag = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        stopFlag = true;
        // stopFlag is set first so any tick that runs before timerShow.cancel posts nothing.
        // Unload is sent again after onPause's call, then the WebView is blanked, emptied and
        // destroyed, the timer is cancelled and queued messages are dropped.
        postRpc("UnloadFunc",5,null,null,null);

        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.removeAllViews();
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Starts true for each new instance and is cleared by its first onResume.
     */
    private boolean firstCreate = true;

    /**
     * Builds the address on each call from _deviceIp and port 9030, and sends the method with its
     * type and parameter arrays, tagged with this activity.
     */
    private void postRpc(String method,int type,int []params,String []params_str,float []params_f ) {
        String url = "http://";
        url += _deviceIp;
        url += ":9030/";
        ZyNetHttps.getInstances().newBuilder(url,method).tag(this)
                .type(type).params_array(params,params_str,params_f).RPC();
    }


    /**
     * Both listeners consume the touch (return true), show the title bar and restart the hide
     * countdown.
     */
    public void setVideoViewTouch()
    {
        videoLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }
    /**
     * timerURL counts ticks since delaySendLoad was set. Both fields are read and written by the
     * Timer thread and set by onResume.
     */
    private int timerURL = 0;
    private boolean delaySendLoad = false;
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case AiTony_Up_Down_Activity.MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode; //play success
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck; //execute fail, restore the previous mode
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    if (Heartbeat >= 4) {
                        Log.d("tellavan2", "color recognize heartbeat");
                        postRpc("Heartbeat", 5, null, null, null);
                        Heartbeat = 0;
                    }
                    break;
                // Reloads function 11 with type 1. If the switch is still on, it also sends
                // StartFunc so the device matches the switch again.
                case MSG_SEND_LOAD:{
                    int mode[] = new int[]{11};
                    postRpc("LoadFunc",1,mode,null,null);
                    if (switchButton.isChecked()){
                        postRpc("StartFunc",5,null,null,null);
                    }
                    break;
                }
            }
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // Only finishes here; UnloadFunc still goes out from onPause and onDestroy during
        // teardown.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_button:
                // Sends an explicit unload first, and onPause and onDestroy send UnloadFunc again
                // as the activity closes.
                postRpc("UnloadFunc",5,null,null,null);
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                // getBitmap returns whether the WebView capture succeeded. The success toast
                // appends SearchDeviceActivity's photo path.
                if (DisplayUtils.getBitmap(mVideoView)){
                    Toast.makeText(getBaseContext(),
                            getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path,
                            Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(getBaseContext(),R.string.save_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            default:
                break;
        }
    }
    /**
     * Repeats every 50 ms with fixed delay, starting at once. Each tick that is not paused handles
     * the title countdown (more than 500 ticks ≈ 25 s), posts MSG_SEND_TASK, posts MSG_HALF_SECOND
     * every 10th tick, and runs the delayed-load countdown.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {

            @Override
            public void run() {
                if (stopFlag)
                    return;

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

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                if (timerCnt >= 10) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }

                // Counts only while a delayed load is pending. After more than 20 ticks (21 × 50
                // ms ≈ 1.05 s) it posts MSG_SEND_LOAD once and clears both the flag and the count.
                if (delaySendLoad){
                    timerURL++;
                    if (timerURL>20){ //1 second
                        msg = new Message();
                        msg.what = MSG_SEND_LOAD;
                        mHandler.sendMessage(msg);
                        delaySendLoad = false;
                        timerURL = 0;
                    }
                }

            }

        }, 0, 50);
    }
}
