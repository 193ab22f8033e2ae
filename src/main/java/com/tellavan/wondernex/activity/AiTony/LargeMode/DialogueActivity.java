/*
 * Shows the device's processed video stream in a WebView from port 8080 and controls one device
 * function through fire-and-forget RPCs on port 9030. onResume loads the stream and sends LoadFunc
 * with 13, the switch sends StartFunc or StopFunc, and onStop sends UnloadFunc and finishes, so a
 * fresh instance runs onCreate on every visit. A 50 ms Timer thread counts ticks and posts
 * messages to mHandler on the main thread. Those messages hide the title bar after a period with
 * no touch and send a Heartbeat RPC at regular intervals.
 */
package com.tellavan.wondernex.activity.AiTony.LargeMode;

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
import com.tellavan.wondernex.component.NormalInstructionDialog;
import com.tellavan.wonderros.dialog.ContactDialog;
import com.tellavan.wonderros.utils.DisplayUtils;
import com.tellavan.wondernex.utils.ToastUtils;
import com.suke.widget.SwitchButton;

import java.util.Timer;
import java.util.TimerTask;

public class DialogueActivity extends Activity {

    public final static int MSG_HIDE_VIDEO_TITLE = 1;
    public final static int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public final static int MSG_HIDE_ATTITUDE = 4;
    public final static int MSG_HALF_SECOND = 5;

    private String url;
    private String _deviceIp = "";

    private SwitchButton switchButton;
    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private TextView titleTv;
    private TextView startFuncTv;

    /**
     * timerCnt counts 50 ms ticks toward the next MSG_HALF_SECOND; timerURL counts ticks toward
     * MSG_HIDE_HANDSHAKE.
     */
    private int timerCnt;
    private int timerURL;

    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Ticks since the title bar last became visible or was touched; both touch listeners reset it.
     */
    private int cntTitle = 0;
    private WebView mVideoView;
    private Bitmap bmp;
    private Handler mHandler;
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while true, the timer ticks return early, so every
     * counter freezes.
     */
    private boolean stopFlag = false;

    /**
     * Counts MSG_HALF_SECOND messages; a Heartbeat RPC goes out on the seventh one.
     */
    private int Heartbeat = 0;

    private boolean m_TaskFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        timerCnt =0;
        timerURL = 0;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switchbutton_share);
        Log.e("VideoActivity","onCreate");

        mHandler = new Handler(new MsgCallBack());

        titleLayout = findViewById(R.id.titleView);
        titleTv = findViewById(R.id.title_text);
        titleTv.setText(R.string.sequential_dialogue);
        titleLayout.setVisibility(View.GONE);
        startFuncTv = findViewById(R.id.start_func);
        startFuncTv.setText(R.string.start);

        mVideoView = findViewById(R.id.video);

        // Initial WebView scale in percent, the smaller of two screen-based ratios. For example, a
        // screen 1080 high and 2340 wide gives min(225, 284.375), so 225.
        double scale = Math.min(
                MainActivity.screenHigh*100.0/480.0,
                MainActivity.screenWidth*7.0/2.0*100.0/2880.0);
        mVideoView.setInitialScale((int) scale);

        videoLayout = findViewById(R.id.video_layout);
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    int[] argi = new int[0];
                    postRpc("StartFunc", 1, argi, null, null);
                    ToastUtils.makeText(getBaseContext(), R.string.start);
                } else {
                    int[] argi = new int[0];
                    postRpc("StopFunc", 1, argi, null, null);
                    ToastUtils.makeText(getBaseContext(), R.string.stop);
                }
            }
        });
        _deviceIp = getIntent().getStringExtra("deviceip");

        setVideoViewTouch();
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        url = "http://";
        url += _deviceIp+":8080/stream?topic=/app/image_result";
        // The stream reloads on every resume, and LoadFunc is resent each time together with it.
        mVideoView.loadUrl(url);
        stopFlag = false;
        super.onResume();

        int[] argi = new int[1];
        argi[0] = 13;
        postRpc("LoadFunc", 1, argi, null, null);

    }

    @Override
    protected void onPause() {
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        int[] argi = new int[0];
        // Sending UnloadFunc and then finishing means leaving the screen by any route also unloads
        // the function on the device.
        postRpc("UnloadFunc", 1, argi, null, null);
        finish();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Loading an empty page before destroy stops the stream download; the field is nulled
        // after destroy so no later call can reach the destroyed view.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Sends the request without a response handler, so failures are silent and no reply is parsed.
     */
    private void postRpc(String method,int type,int[] argi,String args[],float[] argf){
        int port = 9030;
        String url = "http://"+_deviceIp + ":" +port+"/";
        ZyNetHttps.getInstances()
                .newBuilder(url, method)
                .tag(this)
                .type(type)
                .params_array(argi, args, argf).RPC();
    }

    public void setVideoViewTouch(){
        // Both listeners return true, which consumes the touch, so the WebView does not scroll or
        // zoom from these touches.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("niubility","点点点");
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

    public void onClick(View view){
        int id = view.getId();
        switch (id){
            case R.id.left_button:
                this.finish();
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.instruction_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(),getString(R.string.dialogue_tip)
                );
                break;
            case R.id.video_take_photo:
                // getBitmap reports success as a boolean; the toast then shows the save folder
                // taken from SearchDeviceActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path,
                            Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail,
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void SetTimerTaskShowHide(){
        // Runs on the Timer's own thread, so view changes are made through mHandler; only
        // getVisibility is read here directly.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if(stopFlag){return ;}
                if(titleLayout.getVisibility() == View.VISIBLE){
                    cntTitle++;
                    // With 50 ms ticks, 501 ticks hide the title after about 25 seconds without a
                    // touch.
                    if(cntTitle>500){
                        Message message;
                        message = new Message();
                        message.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(message);
                        cntTitle = 0;
                    }
                }else{
                    cntTitle = 0;
                }
                Message message;
                message = new Message();
                message.what = MSG_SEND_TASK;
                mHandler.sendMessage(message);

                timerCnt++;
                // Six ticks of 50 ms make one MSG_HALF_SECOND about every 300 ms.
                if(timerCnt>=6){
                    Message message1;
                    message1 = new Message();
                    message1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(message1);
                    timerCnt = 0;
                }

                timerURL++;
                // The 101st tick, about every 5 seconds, sends MSG_HIDE_HANDSHAKE.
                if(timerURL>100){
                    Message message2;
                    message2 = new Message();
                    message2.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(message2);
                    timerURL = 0;
                }
            }
        }, 0, 50);
    }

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
                    Heartbeat++;
                    // A heartbeat goes out on every seventh MSG_HALF_SECOND, about 7 × 300 ms =
                    // 2.1 seconds apart while the activity is not paused.
                    if(Heartbeat>6){
                        int[] argi = new int[0];
                        postRpc("Heartbeat", 1, argi, null, null);
                        Heartbeat = 0;
                    }
                    break;
            }
            return true;
        }
    }

}
