/*
 * Shows a device's live image stream in a WebView and drives a device function through RPC calls
 * on port 9030. On each resume it reloads the stream from port 8080 and sends LoadFunc with the
 * parameter 17. The switch sends StartFunc or StopFunc, and onStop sends UnloadFunc and closes the
 * screen. A 50 ms java.util.Timer runs on its own thread and only posts messages, so a Handler on
 * the UI thread hides the title bar and sends the Heartbeat RPC. Touch listeners, the timer and
 * the lifecycle methods share cntTitle, the tick counters and stopFlag.
 */
package com.tellavan.wondernex.activity.AiTony.LargeMode;

import android.annotation.SuppressLint;
import android.app.Activity;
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

public class SceneRecognitionActivity extends Activity {

    /**
     * Host for the stream URL and all RPCs, read from the "deviceip" extra in onCreate.
     */
    private String _deviceIp = "";

    private WebView mVideoView;
    private RelativeLayout titleLayout;
    private TextView titleTv;
    private TextView startFuncTv;
    private SwitchButton switchButton;
    /**
     * Advances once per tick and wraps after six ticks, so it paces MSG_HALF_SECOND at 300 ms.
     */
    private int timerCnt = 0;
    /**
     * Advances once per tick and wraps after 101 ticks, when it posts MSG_HIDE_HANDSHAKE.
     */
    private int timerURL = 0;

    /**
     * Visible-title tick count; 0 after any touch or while the bar is hidden.
     */
    private int cntTitle  = 0;

    private LinearLayout videoLayout;

    /**
     * Runs from onCreate until onDestroy; onPause leaves it running and relies on stopFlag.
     */
    Timer timerShow = new Timer();

    private Handler mHandler;

    /**
     * Set by onPause and cleared by onResume; the timer task returns early while it is true.
     */
    private boolean stopFlag  = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switchbutton_share);

        Log.e("VideoActivity", "onCreate");
        // Created on the UI thread, so the messages the timer posts are handled where views may be
        // changed.
        mHandler = new Handler(new MsgCallBack());


        titleLayout = (RelativeLayout) findViewById(R.id.titleView);

        titleTv = (TextView) findViewById(R.id.title_text);
        titleTv.setText(R.string.scene_understanding);

        // Hidden at start; touching the video area reveals it.
        titleLayout.setVisibility(View.GONE);

        startFuncTv = (TextView) findViewById(R.id.start_func);
        startFuncTv.setText(R.string.start);

        mVideoView = (WebView) this.findViewById(R.id.video);

        //按屏幕尺寸缩放视频流
        double heightScale = (MainActivity.screenHigh * 100.0 / 480);
        double widthScale = (MainActivity.screenWidth * 3.5 * 100.0 / 2880);
        // setInitialScale takes a percentage, and the smaller ratio wins. For a 1080 x 2400
        // screen, heightScale = 225 and widthScale ≈ 291.7, so the scale is 225%.
        double scale = Math.min(heightScale, widthScale);
        mVideoView.setInitialScale((int) scale);

        videoLayout = (LinearLayout) findViewById(R.id.video_layout);

        switchButton = (SwitchButton) findViewById(R.id.switch_button);
        // StartFunc or StopFunc goes out with an empty int array, and the toast does not wait for
        // a reply.
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked){
                    int[] params = {};
                    postRpc("StartFunc" ,1 ,params ,null ,null );
                    ToastUtils.makeText(getBaseContext() ,R.string.start);
                } else {
                    int[] params = {};
                    postRpc("StopFunc" ,1 ,params ,null ,null );
                    ToastUtils.makeText(getBaseContext() ,R.string.stop);
                }
            }
        });
        // A missing extra gives null, which concatenation turns into the host text "null".
        _deviceIp  = getIntent().getStringExtra("deviceip");
        setVideoViewTouch();

        // Called after the handler and views are set, since the first tick fires immediately.
        SetTimerTaskShowHide();
    }

    private String url;

    @Override
    protected void onResume() {
        // Rebuilt on every resume, so the stream reconnects after the screen returns to the
        // foreground.
        url = "http://";
        url += _deviceIp;
        url += ":8080/stream?topic=/app/image_result";
        mVideoView.loadUrl(url);

        // Counters resume from their frozen values once this is false again.
        stopFlag = false;
        super.onResume();

        // One int parameter for LoadFunc, sent on every resume and paired with UnloadFunc in
        // onStop.
        int[] params = { 17 };
        postRpc("LoadFunc" ,1 ,params ,null ,null );
    }

    @Override
    protected void onPause() {
        // Freezes the timer's work only; the stream keeps loading in the WebView.
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        int[] params = {};
        // The finish that follows means a stopped screen never comes back; reopening it goes
        // through onCreate and onResume again.
        postRpc("UnloadFunc" ,1 ,params ,null ,null );

        finish();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // An empty page replaces the stream so its connection closes before destroy.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;

        // With the timer cancelled and the queue emptied, no message can reach the handler once
        // the views are gone.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void postRpc(String method ,int type ,int[] params_int ,String[] params_string ,float[] params_float ){
        // Base path is the device IP on port 9030; the builder receives the method name as its own
        // argument.
        String iPath = "http://";
        iPath += _deviceIp;
        iPath += ":9030/";

        // Every call goes to port 9030 on the same device, tagged with this activity.
        ZyNetHttps.getInstances().newBuilder(iPath, method)
                  .tag(this).type(type).params_array(params_int ,params_string ,params_float ).RPC();
    }


    @SuppressLint("ClickableViewAccessibility")
    public void setVideoViewTouch(){
        // Returning true consumes each touch event, and resetting cntTitle restarts the hide
        // countdown on every down, move and up.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
    }

    /**
     * 点击事件回调
     */
    public void onClick(View view) {
        // Switches on the clicked view's id; unlisted ids hit the empty default.
        switch (view.getId()) {
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                // A false result from getBitmap shows the failure toast; a true one shows the
                // message plus SearchDeviceActivity.photofile_path.
                if(DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(),
                            getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.left_button:
                // onStop still runs after this finish and unloads the function.
                finish();
                break;
            case R.id.instruction_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(), getString(R.string.scene_tip));
                break;
            default:
                break;
        }
    }


    /**
     * Codes posted by the timer task and read by MsgCallBack; any code without a case reaches its
     * default branch.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;

    private boolean m_TaskFlag;

    /**
     * Counts MSG_HALF_SECOND messages since the last Heartbeat RPC.
     */
    private int Heartbeat = 0;

    /**
     * Runs on the handler's UI thread, which turns timer signals into view changes and network
     * calls.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_HALF_SECOND:
                    Heartbeat++;
                    // At one message per 300 ms, the seventh triggers the RPC, roughly every 2.1
                    // s.
                    if(Heartbeat > 6) {
                        int[] _params = {};
                        postRpc("Heartbeat" ,1 ,_params ,null ,null );
                        Heartbeat = 0;
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }


    private void SetTimerTaskShowHide() {
        TimerTask show = new TimerTask() {
            @Override
            public void run() {
                // No posting and no counting while paused.
                if(stopFlag) return;

                // Only reads visibility on the timer thread; the change itself goes through the
                // handler.
                if(titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // 501 ticks × 50 ms ≈ 25.05 s with the bar visible and no touch.
                    if(cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                // One message every tick, twenty a second.
                Message msg2 = new Message();
                msg2.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg2);

                timerCnt++;
                // Six 50 ms ticks give the 300 ms spacing.
                if(timerCnt >= 6) {
                    Message msg4 = new Message();
                    msg4.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg4);
                    timerCnt = 0;
                }

                timerURL++;
                // 101 ticks, about 5.05 s.
                if(timerURL > 100) {
                    Message msg1 = new Message();
                    msg1.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg1);
                    timerURL = 0;
                }
            }
        };
        // Fixed-delay scheduling: first run at once, then 50 ms after each run, so a slow run
        // shifts the ones after it.
        timerShow.schedule(show, 0, 50);
    }

}
