/*
 * Runs one robot function with a live view. A WebView plays the device's MJPEG stream from port
 * 8080, while RPC commands go to port 9030 at the address passed in the intent extra "deviceip".
 * Resuming loads the stream and posts LoadFunc, the switch posts StartFunc or StopFunc, and
 * stopping posts UnloadFunc and then finishes, so every visit starts from onCreate. A 50 ms
 * java.util.Timer thread only counts ticks and posts messages, and MsgCallBack acts on them on the
 * main thread: it hides the title bar after a stretch without touches and sends periodic Heartbeat
 * RPCs. stopFlag and the counters are shared between the timer thread and the main thread.
 */
package com.tellavan.wondernex.activity.AiTony.LargeMode;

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

public class VoiceControlActivity extends Activity {
    private Handler mHandler;
    private String url;
    private WebView mVideoView;
    private TextView startFuncTv;
    private SwitchButton switchButton;

    private RelativeLayout titleLayout;
    private TextView titleTv;

    private Bitmap bmp;
    private String _deviceIp = "";
    private boolean m_TaskFlag;
    /**
     * Tick counter for MSG_HALF_SECOND. It is reset to 0 each time it reaches 6.
     */
    private int timerCnt = 0;
    private int timerURL = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;
    private LinearLayout videoLayout;
    /**
     * Ticks for which the title bar has been visible. Touch listeners zero it on the main thread,
     * and the timer zeroes it whenever the title is hidden.
     */
    private int cntTitle = 0;


    Timer timerShow = new Timer();
    public static final int MSG_HIDE_VIDEO_TITLE = 1;     /*显示隐藏视频标题*/
    public static final int MSG_HIDE_HANDSHAKE = 2;     /*握手任务*/
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    /**
     * Posted once per 6 timer ticks, about every 300 ms.
     */
    public static final int MSG_HALF_SECOND = 5;

    /**
     * True between onPause and onResume. The timer thread keeps running, but each tick exits
     * early, so the heartbeat pauses while the screen is in the background.
     */
    private boolean stopFlag = false;
    /**
     * Counts MSG_HALF_SECOND messages toward the next Heartbeat RPC.
     */
    private int Heartbeat = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switchbutton_share);

        Log.e("VideoActivity", "onCreate");

        // Built on the main thread, so its callback runs there and can touch views. The timer
        // thread talks to the UI only through this handler.
        mHandler = new Handler(new MsgCallBack());

        startFuncTv = findViewById(R.id.start_func);
        startFuncTv.setText(R.string.start);

        titleLayout = findViewById(R.id.titleView);
        titleTv = findViewById(R.id.title_text);
        titleTv.setText(R.string.voice_control);
        titleLayout.setVisibility(View.GONE);


        mVideoView = findViewById(R.id.video);
        int video_ratio_h = 100;
        double video_ratio_w = 3.5;

        double scal_factor = 0;
        // Uses whichever of the two zoom percents is smaller. With screenHigh 720 and screenWidth
        // 1280: 720*100/480 = 150 and 1280*3.5*100/2880 ≈ 155.6, so the initial scale is 150.
        scal_factor =  Math.min(MainActivity.screenHigh*video_ratio_h/480.0, MainActivity.screenWidth*video_ratio_w*video_ratio_h/2880.0);
        mVideoView.setInitialScale((int)scal_factor);

        videoLayout = findViewById(R.id.video_layout);

        switchButton =  findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked){
                    final int[] paramInt = {};
                    postRpc("StartFunc", 1, paramInt, null, null);
                    ToastUtils.makeText(getBaseContext(), R.string.start);
                }else{
                    final int[] paramInt = {};
                    postRpc("StopFunc", 1, paramInt, null, null);
                    ToastUtils.makeText(getBaseContext(), R.string.stop);
                }
            }
        });

        Intent intent = getIntent();
        // Read here so that onResume and every postRpc call can build URLs from it.
        _deviceIp = intent.getStringExtra("deviceip");

        setVideoViewTouch();        //设置视频区域触摸响应

        // Starts the 50 ms timer immediately. Only onDestroy cancels it.
        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume()    {
        // Rebuilt on each resume, so coming back to this screen restarts the stream.
        url = "http://";
        url +=  _deviceIp;
        url +=":8080/stream?topic=/app/image_result";     /*MJPEG_ROS*/

        mVideoView.loadUrl(url);

        stopFlag = false;
        super.onResume();


        // This screen's LoadFunc argument. The matching UnloadFunc in onStop carries no arguments.
        final int[] paramInt = {0x0E, };        /*语音控制*/
        postRpc("LoadFunc", 1, paramInt, null, null);
    }

    @Override
    protected void onPause(){
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        final int[] paramInt = {};
        postRpc("UnloadFunc", 1, paramInt, null, null);

        // Because onStop finishes the activity, a hidden screen is never resumed later. Returning
        // to it creates a new instance with a new timer.
        finish();

        super.onStop();
    }


    @Override
    protected void onDestroy() {
        // Blanking the page before destroy stops the stream load. mVideoView is null afterwards
        // and must not be used.
        mVideoView.loadDataWithBaseURL(null,"", "text/html","utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView =null;

        timerShow.cancel();     //关闭定时器
        // Clears messages still queued from the timer, so no hide or Heartbeat work runs after the
        // activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Builds the RPC base URL on port 9030 from the device address and sends through ZyNetHttps,
     * tagged with this activity. All callers pass type 1.
     */
    private void postRpc(String strRpc,int type, int[] ParamInt,String[] ParamStr,float[] ParamFloat) {
        String url = "http://"+_deviceIp+":9030/";
        ZyNetHttps.getInstances().newBuilder(url, strRpc).tag(this).type(type).params_array(ParamInt, ParamStr, ParamFloat).RPC();
    }



    public void setVideoViewTouch(){
        // Returning true consumes the touch, so the WebView gets no scroll or zoom gestures. Any
        // touch on the layout or the video shows the title and restarts its countdown.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                Log.d("niubility", "点点点");

                titleLayout.setVisibility(View.VISIBLE);      //显示标题
                cntTitle = 0;

                return true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                titleLayout.setVisibility(View.VISIBLE);      //显示标题
                cntTitle = 0;

                return true;
            }
        });
    }


    /**
     * Handles clicks by view id, and ids without a case do nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:  //关闭界面
                finish();
                break;

            case R.id.hide_view:    //隐藏标题
                titleLayout.setVisibility(View.GONE);
                break;

            case R.id.instruction_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(), getString(R.string.voice_tip));
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;

            case R.id.video_take_photo:

                // Saves the WebView's current frame. The result picks which toast appears, and a
                // successful save shows the path from SearchDeviceActivity.
                boolean isSave = DisplayUtils.getBitmap(mVideoView);

                if(isSave){
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+SearchDeviceActivity.photofile_path,
                            Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail,Toast.LENGTH_LONG).show();
                }
                break;

            default:
                break;
        }
    }

    private void SetTimerTaskShowHide() {
        /*定时器,间隔50ms*/
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {   //如果退出了，就不要再处理了
                    return;
                }

                /*判断要不要隐藏标题*/
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // cntTitle must exceed 500, so 501 ticks or about 25 s of visible title with
                    // no touch, before the hide message is posted.
                    if (cntTitle > 500) {  //隐藏标题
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

                timerCnt ++;
                if(timerCnt >= 6){
                    Message msg1 = new Message();
                    msg1.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg1);
                    timerCnt = 0;
                }

                timerURL ++;
                // Posted once per 101 ticks, about every 5 s.
                if(timerURL > 100){
                    Message msg1 = new Message();
                    msg1.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg1);
                    timerURL = 0;
                }


            }
        }, 0,50);
    }

    /********************消息处理********************/
    class MsgCallBack implements Handler.Callback {    //回调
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
                    Heartbeat += 1;
                    // Reached on the 7th MSG_HALF_SECOND: 7 × 6 = 42 ticks of 50 ms, so a
                    // Heartbeat RPC about every 2.1 s while resumed.
                    if (Heartbeat > 6) {   //每7次发送一次心跳
                        final int[] paramInt = {};
                        postRpc("Heartbeat", 1, paramInt, null, null);
                        Heartbeat = 0;
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
