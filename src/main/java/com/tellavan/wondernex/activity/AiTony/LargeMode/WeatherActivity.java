/*
 * Shows the device's image_result stream from port 8080 in a WebView and drives function 12
 * through RPC calls to port 9030. onResume loads the stream and sends LoadFunc with 12, the switch
 * sends StartFunc or StopFunc, and onStop sends UnloadFunc and finishes. A Timer thread ticks
 * every 50 ms, counting toward hiding the title and posting MSG_HALF_SECOND to the main-thread
 * Handler on every sixth tick. Touches on the video show the title and restart its count.
 */
package com.tellavan.wondernex.activity.AiTony.LargeMode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.deng.netlibrary.netLib.ZyNetHttps;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.activity.MainActivity;
import com.tellavan.wonderros.activity.SearchDeviceActivity;
import com.tellavan.wonderros.dialog.ContactDialog;
import com.tellavan.wonderros.utils.DisplayUtils;
import com.tellavan.wondernex.component.NormalInstructionDialog;
import com.tellavan.wondernex.utils.ToastUtils;
import com.suke.widget.SwitchButton;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Weather mode: the device's processed stream under a start/stop switch for function 12, as its neighbours.
 */
public class WeatherActivity extends Activity {

    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HALF_SECOND = 5;

    private String _deviceIp = "";
    private WebView mVideoView;
    private RelativeLayout titleLayout;
    /**
     * Ticks since the last MSG_HALF_SECOND; it is reset at 6, so one message goes out every 300
     * ms.
     */
    private int timerCnt = 0;
    /**
     * Ticks the title has been visible; the Timer thread counts it up and a touch on the main
     * thread resets it to 0.
     */
    private int cntTitle = 0;
    private int Heartbeat = 0;
    /**
     * Set in onPause and cleared in onResume; while it is set the timer task returns at once, so
     * neither the title hide nor the heartbeat count moves.
     */
    private boolean stopFlag = false;
    private Handler mHandler;
    Timer timerShow = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switchbutton_share);
        // Created on the main thread, so the timer's messages are handled there and can change
        // views and send RPCs.
        mHandler = new Handler(new MsgCallBack());

        titleLayout = findViewById(R.id.titleView);
        ((TextView) findViewById(R.id.title_text)).setText(R.string.aitony_weather);
        titleLayout.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.start_func)).setText(R.string.start);

        mVideoView = findViewById(R.id.video);
        // The initial zoom in percent is the smaller of two ratios; for example screenHigh 1080
        // gives 1080*100/480 = 225 and screenWidth 2400 gives 2400*3.5*100/2880 ≈ 291.7, so 225 is
        // used.
        mVideoView.setInitialScale((int) Math.min(MainActivity.screenHigh * 100.0 / 480, MainActivity.screenWidth * 3.5 * 100.0 / 2880));

        ((SwitchButton) findViewById(R.id.switch_button)).setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // No arguments are sent: which function starts or stops was chosen by the LoadFunc
                // call in onResume.
                postRpc(isChecked ? "StartFunc" : "StopFunc", 1, new int[0], null, null);
                ToastUtils.makeText(getBaseContext(), isChecked ? R.string.start : R.string.stop);
            }
        });
        _deviceIp = getIntent().getStringExtra("deviceip");

        View.OnTouchListener showTitle = new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                // Consuming the touch keeps the WebView from handling it as well.
                return true;
            }
        };
        findViewById(R.id.video_layout).setOnTouchListener(showTitle);
        mVideoView.setOnTouchListener(showTitle);

        SetTimerTaskShowHide();
    }

    @Override
    protected void onResume() {
        mVideoView.loadUrl("http://" + _deviceIp + ":8080/stream?topic=/app/image_result");
        stopFlag = false;
        super.onResume();
        // Function 12 is loaded on every resume, after the stream URL is set.
        postRpc("LoadFunc", 1, new int[]{12}, null, null);
    }

    @Override
    protected void onPause() {
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // UnloadFunc goes out whenever the screen stops, and finish closes it, so coming back
        // means a fresh start that loads function 12 again.
        postRpc("UnloadFunc", 1, new int[0], null, null);
        finish();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Stops the 50 ms task and drops queued hide and heartbeat messages so none of them run
        // after the screen is gone.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Each call targets port 9030 of the device with the method name and three argument arrays; in
     * this class only the int array is ever non-null.
     */
    private void postRpc(String method, int type, int[] params_int, String[] params_string, float[] params_float) {
        ZyNetHttps.getInstances().newBuilder("http://" + _deviceIp + ":9030/", method)
                .tag(this).type(type).params_array(params_int, params_string, params_float).RPC();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.video_take_photo:
                // getBitmap's boolean result picks the toast; the success toast names the folder
                // in SearchDeviceActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(),
                            getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.instruction_btn:
                NormalInstructionDialog.createDialog(getFragmentManager(), getString(R.string.aitony_weather_tip));
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            default:
                break;
        }
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    // Every 7 × 300 ms = 2.1 s, as the neighbours.
                    if (++Heartbeat > 6) {
                        postRpc("Heartbeat", 1, new int[0], null, null);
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
        // Starts at once and repeats every 50 ms on the Timer's own thread, which is why view
        // changes go through mHandler.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) return;
                // The title hides after 501 ticks of 50 ms, about 25 s after the last touch.
                if (titleLayout.getVisibility() == View.VISIBLE && ++cntTitle > 500) {
                    mHandler.sendEmptyMessage(MSG_HIDE_VIDEO_TITLE);
                    cntTitle = 0;
                }
                if (++timerCnt >= 6) {
                    mHandler.sendEmptyMessage(MSG_HALF_SECOND);
                    timerCnt = 0;
                }
            }
        }, 0, 50);
    }
}
