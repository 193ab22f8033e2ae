/*
 * Shows the device's HTTP video stream in a WebView under the auto navigation title, and keeps a
 * WebSocket to the same device open while the screen is in the foreground. onCreate wires up the
 * views, the detection switch and the touch handlers, and starts a 50 ms Timer. onResume loads the
 * stream and connects a new client on a background thread, which then sends modeEnterData(11);
 * onPause sends modeEnterData(0) and disconnects. The Timer thread only counts ticks and posts
 * message codes to mHandler, and MsgCallBack does the UI and socket work on the main thread.
 * stopFlag, cleared in onResume and set in onPause, suspends the tick work while the screen is in
 * the background.
 */
package com.tellavan.wondernex.activity.ROSMan.LargeMode;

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

public class AutoNavigationActivity extends Activity {
    /**
     * A new instance is created on every onResume and disconnected in onPause, so it is null until
     * the first resume; every send first checks that it is non-null and open.
     */
    JWebSocketClient client;

    private String _deviceIp = ""; // 设备地址
    private String url;
    private int timerCnt = 0;
    private int timerURL = 0;
    private int halfTimerCnt = 0;
    private int selectMode = 0;
    private int selectModeBck = 0;

    private Handler mHandler;
    private WebView mVideoView;
    private FileOutputStream photofile;
    private boolean m_TaskFlag;

    private RelativeLayout titleLayout;
    private LinearLayout videoLayout;
    private TextView titleTv, tipTv;
    private Bitmap bmp;
    /**
     * Counts 50 ms timer ticks while the title bar is visible; touches and the hidden state reset
     * it to 0.
     */
    private int cntTitle = 0;
    Timer timerShow = new Timer();
    private SwitchButton switchButton;
    /**
     * Set in onPause and cleared in onResume; while true the timer task returns at once, so no
     * counters advance and no messages are posted.
     */
    private boolean stopFlag = false;
    /**
     * Counts MSG_HALF_SECOND messages; a heartbeat is sent when it passes 6.
     */
    private int Heartbeat = 0;
    private String service = "app";
    /**
     * Set just before onResume calls setChecked(false), so the unchecked callback that follows
     * only clears it and does not send a stop command or show a toast.
     */
    private boolean resumeSetCheck = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switchbutton_share2);
        Log.e("VideoActivity", "onCreate");

        mHandler = new Handler(new MsgCallBack());
        titleLayout = findViewById(R.id.titleView);

        tipTv = findViewById(R.id.tips_text);
        tipTv.setText("");
        titleTv = findViewById(R.id.title_text);
        titleTv.setText(R.string.auto_navigation);
        mVideoView = findViewById(R.id.video);
        // Picks the smaller of two percentage scales so the stream fits both dimensions. For
        // example, a 1080-high, 1920-wide screen gives 1080*100/480 = 225 and 1920*300/2688 ≈
        // 214.3, so the initial scale is 214.
        double heightScale = ((MainActivity.screenHigh) * 100d) / 480d;
        double widthScale = ((MainActivity.screenWidth) * 3 * 100d) / 2688d;
        double init = Math.min(heightScale, widthScale);
        mVideoView.setInitialScale((int) init); // 设置缩放比例

        videoLayout = findViewById(R.id.video_layout);
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // The start command and its toast happen only when the socket is open; otherwise
                // the switch still shows checked but nothing is sent.
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, true));
                        Toast.makeText(getBaseContext(), R.string.start_detect, Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                } else {
                    // A user-made uncheck sends the stop command, while the programmatic uncheck
                    // from onResume is swallowed here.
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                    } else {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendRunning(service, false));
                            Toast.makeText(getBaseContext(), R.string.stop_detect, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        Intent intent = getIntent();
        // Read once; every onResume builds both the stream URL and the WebSocket URI from this
        // address.
        _deviceIp = intent.getStringExtra("deviceip");

        setVideoViewTouch();
        SetTimerTaskShowHide();

    }

    @Override
    protected void onResume() {
        url = "http://"; // http视频流链接
        url += _deviceIp;
        url += ":8080/stream?topic=/app/image_result";
        // The stream is reloaded on every resume, and the view is emptied only in onDestroy.
        mVideoView.loadUrl(url);
        stopFlag = false;
        resumeSetCheck = true;
        // Starts each foreground session with detection shown as off; resumeSetCheck must already
        // be true so this change does not send a stop command.
        switchButton.setChecked(false);  //onresume时先关闭检测
        // 根据ip连接
        final URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // 创建WebSocket通信客户端
        client = new JWebSocketClient(uri) {
            // Incoming socket messages are only logged; nothing on this screen reacts to them.
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
            }
        };

        //子线程延迟连接
        final Thread sThread = new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // The delay and the blocking connect run off the main thread. If the connect
                    // fails, isOpen is false and the mode message is skipped.
                    Thread.sleep(WebSocketUtils.sleepMs);
                    client.connectBlocking();
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.modeEnterData(11));
                    }
                } catch (Exception e) {
                    // An interruption or connect failure is only printed; the screen keeps showing
                    // the stream without a socket until the next resume.
                    e.printStackTrace();
                }
            }
        };
        sThread.start();

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops the timer work first so no heartbeat is sent on a socket that is closing.
        stopFlag = true;
        if (client != null && client.isOpen()) {
            // The leave-mode message must be sent before the disconnect below, while the socket is
            // still open.
            client.send(JSONutils.modeEnterData(0));
        }
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The empty page stops the stream before the cache is cleared and the WebView is
        // destroyed.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        // Cancelling the timer and clearing pending handler messages keeps queued messages from
        // touching views after destruction.
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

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
                // Returning true keeps the WebView from handling the touch itself.
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });

    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    /**
     * Dispatches by view id: back, hide the title, open the contact dialog, or save a snapshot of
     * the video view.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.video_take_photo:
                // getBitmap reports success as a boolean; on success the toast appends
                // SearchDeviceActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) +
                            SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Message codes posted by the timer task and handled by MsgCallBack.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;

    private void SetTimerTaskShowHide() {
        // Runs on the Timer's own thread, first immediately and then every 50 ms, so UI changes
        // are posted to mHandler rather than made here.
        timerShow.schedule(new TimerTask() {
            public void run() {
                if (stopFlag) {
                    return;
                }

                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // More than 500 ticks is about 501 * 50 ms ≈ 25 s of an untouched, visible
                    // title before it is hidden.
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }

                // MSG_SEND_TASK is posted every tick, so m_TaskFlag flips every 50 ms.
                Message msg = new Message();
                msg.what = MSG_SEND_TASK;
                mHandler.sendMessage(msg);
                timerCnt++;
                // Every 6 ticks, i.e. every 300 ms, one MSG_HALF_SECOND is posted.
                if (timerCnt >= 6) {
                    msg = new Message();
                    msg.what = MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt = 0;
                }

                timerURL++;
                if (timerURL > 100) {
                    msg = new Message();
                    msg.what = MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg);
                    timerURL = 0;
                }
            }
        }, 0, 50);
    }

    /**
     * Runs on the main thread, because mHandler is created in onCreate; this is where views change
     * and heartbeats are sent.
     */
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
                    // A heartbeat goes out on the 7th MSG_HALF_SECOND, about 7 * 300 ms = 2.1 s
                    // apart, and is skipped when the socket is not open.
                    if(Heartbeat > 6) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat = 0;
                    }
                    break;

                case MSG_PLAYTYPE_SUCCESS:
                    // On success the current selection becomes the fallback value.
                    selectModeBck = selectMode;
                    break;

                case MSG_PLAYTYPE_FAIL:
                    // On failure the selection rolls back to the last successful value.
                    selectMode = selectModeBck;
                    Toast.makeText(getBaseContext(), R.string.play_fail, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            return true;
        }

    }

    private void controlAheadCmd(double aheadRate, double leftOrRightRate, double RADIUS) {

    }


}
