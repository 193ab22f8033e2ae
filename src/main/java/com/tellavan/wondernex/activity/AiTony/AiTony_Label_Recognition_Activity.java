/*
 * Shows the device camera stream in a WebView and drives a function on the device through HTTP RPC
 * calls. The stream comes from port 8080 and the calls go to port 9030, both at the address passed
 * in the deviceip extra. onResume loads the stream and sends LoadFunc with [7], the switch sends
 * StartFunc or StopFunc, and Back or the left button send UnloadFunc before finishing. A Timer
 * ticks every 50 ms on its own thread and posts messages to mHandler, whose MsgCallBack runs on
 * the main thread, hides the title bar after a stretch without touches and sends Heartbeat calls.
 * cntTitle is shared between the timer thread and the touch listeners, and stopFlag makes ticks do
 * nothing while the activity is paused.
 */
package com.tellavan.wondernex.activity.AiTony;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.tellavan.wondernex.component.NormalInstructionDialog;
import com.tellavan.wonderros.dialog.ContactDialog;
import com.tellavan.wonderros.utils.DisplayUtils;
import com.tellavan.wondernex.utils.ToastUtils;
import com.suke.widget.SwitchButton;

import java.util.Timer;
import java.util.TimerTask;

public class AiTony_Label_Recognition_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {

    /**
     * Message codes for MsgCallBack: only 1, 3, 5, 7 and 8 have cases there, so 2, 4 and 6 are
     * dropped by its switch and still return true.
     */
    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_HIDE_HANDSHAKE = 2;
    public final static int MSG_SEND_TASK = 3;
    public final static int MSG_HIDE_ATTITUDE = 4;
    public final static int MSG_HALF_SECOND = 5;
    public final static int MSG_DISTANCE_UPDATA = 6;
    public final static int MSG_PLAYTYPE_SUCCESS = 7;
    public final static int MSG_PLAYTYPE_FAIL = 8;

    private int first_time = 0;

    /**
     * Host part of both the stream URL and the RPC URL. If the intent has no deviceip extra,
     * getStringExtra gives null and string concatenation writes the text null into the host.
     */
    private String _deviceIp = "";
    private String rpcUrl;
    private String url;

    private boolean m_TaskFlag = false;
    /**
     * Counts 50 ms ticks. Every 6th tick (6 × 50 = 300 ms) posts MSG_HALF_SECOND and resets the
     * count.
     */
    private int timerCnt = 0;
    /**
     * Counts MSG_HALF_SECOND messages. The 7th one, about 7 × 300 ms = 2.1 s after the last reset,
     * sends a Heartbeat RPC and starts the count again.
     */
    private int Heartbeat = 0;
    /**
     * Set by the switch (1 start, 2 stop) and read on MSG_PLAYTYPE_SUCCESS to pick the toast. The
     * initial 0 gives the generic success text.
     */
    private int Instruction_number = 0;
    /**
     * selectModeBck keeps the last mode confirmed by MSG_PLAYTYPE_SUCCESS, so MSG_PLAYTYPE_FAIL
     * can roll selectMode back to it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;

    /**
     * Number of ticks the title bar has stayed visible. The timer thread writes it, and touches on
     * the main thread reset it to 0.
     */
    private int cntTitle = 0;

    private Bitmap bmp;

    private WebView mVideoView;      //摄像头显示
    private Handler mHandler;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    Timer timerShow = new Timer();
    private SwitchButton switchButton;
    private TextView startFuncTv;

    private TextView titleTv;




    /**
     * Set in onPause and cleared in onResume. The Timer itself keeps running, but each tick
     * returns at once while this is true.
     */
    private boolean stopFlag = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switchbutton_share);
        Log.e("VideoActivity", "onCreate");

        // The Handler is created on the main thread here, so messages posted from the Timer thread
        // are handled on the main thread, where views may be changed.
        mHandler = new Handler(new MsgCallBack());//关联消息回调接口

        titleLayout = findViewById(R.id.titleView);

        mVideoView = findViewById(R.id.video);
        // The initial WebView zoom percent is the smaller of the two ratios. For example,
        // screenHigh 1080 gives 225 and screenWidth 1920 gives 1920 × 300 / 2688 ≈ 214.3, so the
        // scale is 214.
        double per = Math.min((MainActivity.screenHigh * 100.0 / 480.0), (MainActivity.screenWidth * 3 * 100.0 / 2688.0));
        mVideoView.setInitialScale((int) per);
        videoLayout = findViewById(R.id.video_layout);

        startFuncTv = findViewById(R.id.start_func);
        startFuncTv.setText(R.string.start);

        titleTv = findViewById(R.id.title_text);
        titleTv.setText(R.string.tonypi_finger_recognition);

        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Instruction_number is set before the RPC, so a later MSG_PLAYTYPE_SUCCESS shows
                // the toast matching start or stop.
                if (isChecked) {
                    Instruction_number = 1;
                    postRpc("StartFunc", 1, new int[0], null, null);
                    ToastUtils.makeText(getBaseContext(),R.string.tonypi_start_finger);

                } else {
                    Instruction_number = 2;
                    postRpc("StopFunc", 1, new int[0], null, null);
                    ToastUtils.makeText(getBaseContext(),R.string.tonypi_end_finger);

                }
            }
        });

        _deviceIp = getIntent().getStringExtra("deviceip");

        // Both calls use the views found above. The timer's first tick runs right away (delay 0)
        // and reads titleLayout.
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        url = "http://";
        url += _deviceIp;
        url += ":8080/?action=stream";
        Uri webpage = Uri.parse(url);
        mVideoView.loadUrl(url);
        // Colour 0 makes the WebView background fully transparent.
        mVideoView.setBackgroundColor(0);
        super.onResume();
        stopFlag = false;
        // LoadFunc with type 1 and [7] is sent on every resume, not only the first one.
        int types[] = new int[]{7};
        postRpc("LoadFunc", 1, types, null, null);
    }

    @Override
    protected void onPause() {
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so no new tick posts to mHandler. Then the WebView is
        // blanked, its cache cleared and the view destroyed, and finally queued messages are
        // dropped so none is handled after teardown.
        timerShow.cancel();
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

        } else if (event.getAction() == MotionEvent.ACTION_UP) {

        }
        return false;
    }

    /**
     * A touch on either the video container or the WebView shows the title bar and restarts its
     * hide countdown. Returning true consumes the event, so the view's own touch handling does not
     * get it.
     */
    public void setVideoViewTouch() {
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
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    /**
     * Rebuilds the RPC address from _deviceIp and port 9030 on each call. It then sends the method
     * with its type and the three parameter arrays, tagging the request with this activity.
     */
    private void postRpc(String method, int type, int[] params, String[] params_str, float[] params_f) {
        rpcUrl = "http://";
        rpcUrl += _deviceIp;
        rpcUrl += ":9030/";
        ZyNetHttps.getInstances().newBuilder(rpcUrl, method).tag(this)
                .type(type).params_array(params, params_str, params_f).RPC();
    }

    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case AiTony_Label_Recognition_Activity.MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;

                case AiTony_Label_Recognition_Activity.MSG_HALF_SECOND:
                    Heartbeat++;
                    if (Heartbeat > 6) {
                        int[] params = new int[0];
                        postRpc("Heartbeat", 1, params, null, null);
                        Heartbeat = 0;
                    }
                    break;

                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // A success makes the current mode the fallback that a later failure restores.
                    selectModeBck = selectMode; //play success
                    switch (Instruction_number) {
                        case 0:
                            ToastUtils.makeText(getBaseContext(),R.string.play_success);
                            break;
                        case 1:
                            ToastUtils.makeText(getBaseContext(),R.string.start_tracking_gesture);
                            break;
                        case 2:
                            ToastUtils.makeText(getBaseContext(),R.string.stop_tracking_gesture);
                            break;
                        default:
                            break;
                    }
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck; //execute fail, restore the previous mode
                    ToastUtils.makeText(getBaseContext(),R.string.play_fail);
                    break;
            }
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // The remote function is unloaded before finishing, the same as the left button does.
        postRpc("UnloadFunc", 1, new int[0], null, null);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_button:
                postRpc("UnloadFunc", 1, new int[0], null, null);
                finish();
                first_time = 0;
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                // getBitmap returns whether the capture of the WebView succeeded. The success
                // toast appends the photo path held by SearchDeviceActivity.
                if (DisplayUtils.getBitmap(mVideoView)){
                    Toast.makeText(getBaseContext(),
                            getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path,
                            Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(getBaseContext(),R.string.save_fail, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.instruction_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(), this.getString(R.string.tonypi_apirl_tag_tip));
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            default:
                break;
        }
    }

    /**
     * Repeats every 50 ms with fixed delay, starting at once. On each tick that is not paused, it
     * counts toward hiding the title bar, posts MSG_SEND_TASK, and on every 6th tick posts
     * MSG_HALF_SECOND.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {

            @Override
            public void run() {
                if (stopFlag)
                    return;

                // Visibility is read on the Timer thread, but the hide itself is posted so it
                // happens on the main thread. More than 500 visible ticks (501 × 50 ms ≈ 25 s
                // without a touch) triggers it.
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    // Kept at 0 while the bar is hidden, so the next showing starts a full
                    // countdown.
                    cntTitle = 0;
                }

                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                if (timerCnt >= 6) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }
            }

        }, 0, 50);
    }

}
