/*
 * Shows the live video of a device, whose IP comes from the launching intent, in a WebView loaded
 * from port 8080, and drives that device through named RPC calls to port 9030. On resume it sends
 * LoadFunc with one parameter, the switch sends StartFunc or StopFunc, and leaving through back or
 * the left button sends UnloadFunc before finishing. Vertical flings on the video step one PWM
 * servo value between 1000 and 2000, and a double tap resets it. A 50 ms Timer posts messages to a
 * main-thread Handler, which hides the idle title bar and sends periodic Heartbeat calls.
 */
package com.tellavan.wondernex.activity.AiTony;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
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
import com.tellavan.wondernex.utils.ToastUtils;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class AiTony_Face_Recognition_Activity extends Activity implements View.OnTouchListener, View.OnClickListener {
    /**
     * MsgCallBack switches on these codes, so each value must stay distinct.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 0x01;    //hide title bar
    public static final int MSG_HIDE_HANDSHAKE = 0x02;
    public static final int MSG_SEND_TASK = 0x03;  //periodic task tick
    public static final int MSG_HIDE_ATTITUDE = 0x04;
    public static final int MSG_HALF_SECOND = 0x05;
    public static final int MSG_DISTANCE_UPDATA = 0x06;
    public static final int MSG_PLAYTYPE_SUCCESS = 0x07;
    public static final int MSG_PLAYTYPE_FAIL = 0x08;


    private GestureDetector mGestureDetector = null;


    /**
     * Flipped once per MSG_SEND_TASK, that is on every 50 ms timer tick.
     */
    private boolean m_TaskFlag;

    /*Servo information, required for PWM servo movement*/
    private static final int FLING_MIN_DISTANCE = 20;
    private static final int FLING_MIN_VELOCITY = 200;
    /**
     * Clamp range for servo20Angle in onFling; a fling never moves it past either bound.
     */
    static final int minAngle_vertical = 1000;
    static final int maxAngle_vertical = 2000;
    static final int servoStep = 50;
    /**
     * Local copy of the vertical servo value last set; the switch turning off and resetAllServo
     * both put it back to 1800.
     */
    private int servo20Angle = 1800;
    /**
     * Cleared when a fling starts already at a bound, so that fling only vibrates; onFling sets it
     * back to true right after.
     */
    private boolean msgNeedSend = true;



    private FileOutputStream photofile;
    private WebView mVideoView;
    private LinearLayout videoLayout;
    private RelativeLayout titleLayout;
    private TextView titleTv;
    private TextView tipsTv;
    private Vibrator mVibrator;
    private String _deviceIp = "";
    /**
     * Set in onPause and cleared in onResume; the timer task returns at once while it is set, so
     * neither the title countdown nor the heartbeat runs while paused.
     */
    private boolean stopFlag = false;
    private int first_time = 0;
    private int timerCnt = 0;
    private int Heartbeat = 0;
    private int Instruction_number = 0;
    /**
     * On MSG_PLAYTYPE_SUCCESS selectModeBck takes this value, and on MSG_PLAYTYPE_FAIL this is
     * restored from it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    private int cntTitle = 0;
    /**
     * One Timer thread, scheduled in onCreate and cancelled in onDestroy.
     */
    Timer timerShow = new Timer();
    private Handler mHandler;
    private  String rpcUrl;
    private Bitmap bitmap;
    private String streamUrl;
    private SwitchButton switchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switchbutton_share2);
        Log.e("VideoActivity", "onCreate");
        // Built on the thread that runs onCreate, so MsgCallBack runs on the UI thread even though
        // the timer posts from its own thread.
        mHandler = new Handler(new AiTony_Face_Recognition_Activity.MsgCallBack());
        titleLayout = findViewById(R.id.titleView);
        titleTv=findViewById(R.id.title_text);
        titleTv.setText(R.string.face_detection);
        tipsTv=findViewById(R.id.tips_text);
        tipsTv.setText(R.string.tonypi_face_tip);
        mVideoView = findViewById(R.id.video);
        // Takes the smaller of two percentage scales; e.g. screenHigh 1080 gives 225 and
        // screenWidth 2340 gives 2340*300/2688 ≈ 261, so the view starts at 225%.
        double scaleVal = Math.min(MainActivity.screenHigh * 100.0 / 480, MainActivity.screenWidth*3 * 100.0 / 2688);
        mVideoView.setInitialScale((int) scaleVal);
        videoLayout = findViewById(R.id.video_layout);

        switchButton=findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Instruction_number records which call was sent last; MSG_PLAYTYPE_SUCCESS picks
                // its toast from it.
                if(isChecked){
                    Instruction_number = 1;
                    int[] params = new int[]{};
                    postRpc("StartFunc",1,params,null,null);
                    ToastUtils.makeText(getBaseContext(), R.string.start);
                }else{
                    Instruction_number = 2;
                    int[] params = new int[]{};
                    postRpc("StopFunc",1,params,null,null);
                    ToastUtils.makeText(getBaseContext(), R.string.stop);
                    // Only the local value is reset here; no servo RPC is sent when stopping.
                    servo20Angle=1800;
                }
            }
        });


        // Both the stream URL in onResume and every postRpc URL are built from this IP.
        _deviceIp = getIntent().getStringExtra("deviceip");
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        mGestureDetector = new GestureDetector(this,mOnGestureListener); // 创建了一个GestureDetector对象。
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener); // 双击事件代理类
        setVideoViewTouch();


        SetTimerTaskShowHide();
    }



    @Override
    protected void onResume() {
        Log.e("VideoActivity", "onResume");
        streamUrl = "http://";
        streamUrl += _deviceIp;
        streamUrl += ":8080/?action=stream";
        Uri.parse(streamUrl);
        mVideoView.loadUrl(streamUrl);
        mVideoView.setBackgroundColor(0); //background of video view is set to be transparent

        super.onResume();
        stopFlag = false;

            // Sent on every resume, so coming back from a pause loads the function again.
            int[] params = new int[] {0x06};
            postRpc("LoadFunc", 1, params, null, null);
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

    /**
     * The timer is cancelled before queued messages are removed, so no new message can arrive
     * after the queue is cleared; the WebView is then blanked and destroyed.
     */
    protected void onDestroy() {
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.removeAllViews();
        mVideoView.destroy();
        mVideoView = null;
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false, so any view using this listener still handles its own touches.
        return false;
    }



    public void setVideoViewTouch() {
        // Any touch on the layout shows the title bar and restarts its hide countdown; returning
        // true consumes the event.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Log.d("niubility", "点点点");
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });

        // Every video touch is fed to the gesture detector, and returning true keeps the WebView
        // from handling the touch itself.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Log.d("niubility", "点点点");

                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }


    /**
     * Absolute difference of the two values, e.g. (3, 7) or (7, 3) both give 4.
     */
    private float absSeft(float a,float b){
        if(a>b){
            return a-b;
        }else {
            return b-a;
        }
    }



    /**
     * The local angle is set to the same 1800 that is sent, so the next fling steps from there.
     */
    private void resetAllServo(){
        servo20Angle = 1800;
        postRpc("SetPWMServo", 1, new int[]{1000, 1, 1, 1800}, null, null);
    }


    private void playVibrator() {
        // Null when the device gives no vibrator service, in which case nothing happens.
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    /**
     * Rebuilds the URL from _deviceIp on each call and fires the named RPC; no result is handled
     * here.
     */
    private void postRpc(String name, int type, int[] array_param, String[] texts, float[] dparams){
        rpcUrl = "http://";
        rpcUrl += _deviceIp;
        rpcUrl += ":9030/";
        ZyNetHttps.getInstances().newBuilder(rpcUrl,name).tag(this).type(type).params_array(array_param, texts, dparams).RPC();
    }


    @Override
    public void onBackPressed() {
            // Pairs with the LoadFunc sent in onResume before the activity finishes.
            postRpc("UnloadFunc", 1, new int[]{}, null, null);
            finish();
    }


    @Override
    public void onClick(View view) {

        switch(view.getId()){
            case R.id.video_take_photo:

                // getBitmap reports success as a boolean; on success the toast appends the photo
                // folder path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.left_button:
                postRpc("UnloadFunc", 1, new int[]{}, null, null);
                finish();
                // finish does not end this method, so the counter is still reset.
                first_time=0;
                break;
            default:
                break;
        }
    }

    /**
     * Ticks every 50 ms from the start; UI changes go through mHandler because this runs on the
     * Timer thread.
     */
    private void SetTimerTaskShowHide() {

        // 显示或隐藏标题栏
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) return;  // Do not update UI when activity is not active
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // The title hides after 501 ticks in view, about 25 seconds; any touch sets
                    // cntTitle back to 0.
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                // Posted every tick, 20 times a second.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);

                timerCnt++;
                // Fires every 6 ticks, about 300 ms; with the count of 4 in MSG_HALF_SECOND a
                // Heartbeat goes out every 24 ticks, about 1.2 s.
                if(timerCnt >= 6) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }

    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

        // A tap shows the title bar and restarts the countdown.
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("VideoPlay","onSingleTapUp: " + e.toString());

            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }

        public void onShowPress(MotionEvent e) {
            Log.i("VideoPlay","onShowPress: " + e.toString());
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            Log.i("VideoPlay","onScroll: " + e1.toString()+", "+e2.toString());
            return false;
        }

        public void onLongPress(MotionEvent e) {
            Log.i("VideoPlay","onLongPress: " + e.toString());
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            Log.i("VideoPlay","onFling: " + e1.toString()+", "+e2.toString());

            // Acts only on a mostly vertical fling longer than 20 px and faster than 200 px/s;
            // e.g. Y from 500 to 600 with 10 px of X drift at 800 px/s is a downward fling taking
            // 1800 to 1750.
            if (absSeft(e1.getY(), e2.getY()) > absSeft(e2.getX(), e1.getX()) && absSeft(e2.getY(), e1.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                //下滑动
                if((e2.getY() > e1.getY())) {
                    // Already at 1000: the value drops to 950 and clamps back to 1000, and the
                    // flag makes this fling vibrate instead of sending; from 1050 it moves to 1000
                    // and is sent.
                    if (servo20Angle == minAngle_vertical) {
                        msgNeedSend = false;
                    }
                    servo20Angle -= servoStep;
                    if (servo20Angle < minAngle_vertical) {
                        servo20Angle = minAngle_vertical;
                    }
                } else {
                    if (servo20Angle == maxAngle_vertical) {
                        msgNeedSend = false;
                    }
                    servo20Angle += servoStep;
                    if (servo20Angle > maxAngle_vertical) {
                        servo20Angle = maxAngle_vertical;
                    }
                }
                // The flag is restored here, so only the fling that hit a bound is skipped.
                if(!msgNeedSend) { //到顶或到底部不需要再发送命令，只提示选中震动效果
                    msgNeedSend = true;
                    playVibrator();
                } else {
                    int[] params = new int[] {0x14, 0x01, 0x01, servo20Angle};
                    postRpc("SetPWMServo", 1, params, null, null);
                    Log.d("niubility", "走了头部"+ servo20Angle);
                }

            }

            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Every touch-down also shows the title and restarts its countdown.
            titleLayout.setVisibility(View.VISIBLE);
            cntTitle = 0;
            return false;
        }
    };


    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("LOG_TAG","onSingleTapConfirmed: "
                    + e.toString());
            return false;
        }
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.i("LOG_TAG","onDoubleTapEvent: " + e.toString());

            return false;
        }
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("LOG_TAG","onDoubleTap: " + e.toString());

            // A double tap puts the servo back to its start value through resetAllServo.
            resetAllServo();
            return false;
        }
    };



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

                    //定时发送心跳包
                    Heartbeat++;
                    // Counts MSG_HALF_SECOND messages and sends Heartbeat on every fourth.
                    if(Heartbeat>=4) {
                        int[] params = new int[]{};
                        postRpc("Heartbeat",1,params,null,null);
                        Heartbeat = 0;
                    }
                    break;
                case MSG_DISTANCE_UPDATA:


                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    selectModeBck = selectMode;
                    // Instruction_number is 0 until the switch is first used, which gives the
                    // general success toast.
                    switch (Instruction_number) {
                        case 0:
                            ToastUtils.makeText(getBaseContext(), R.string.play_success);
                            break;
                        case 1:
                            ToastUtils.makeText(getBaseContext(), R.string.start_tracking_gesture);
                            break;
                        case 2:
                            ToastUtils.makeText(getBaseContext(), R.string.stop_tracking_gesture);
                            break;
                        default:
                            break;
                    }
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    ToastUtils.makeText(getBaseContext(), R.string.play_fail);
                    break;
                default:
                    break;
            }
            return true;
        }
    }


}
