/*
 * Shows the device's image_result stream from port 8080 and drives mode 14 over a WebSocket to
 * port 9090. Each onResume builds a new client, connects it on a background thread after
 * WebSocketUtils.sleepMs and sends the mode-enter message for 14. onPause sends mode 0 and
 * disconnects. The switch sends running on or off for the service "app" while the socket is open,
 * and resumeSetCheck keeps the switch reset in onResume from sending a stop. A 50 ms Timer posts
 * to the main-thread Handler, which hides the title and sends heartbeats over the same socket.
 */
package com.tellavan.wondernex.activity.ROSMan.LargeMode;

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

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.activity.MainActivity;
import com.tellavan.wonderros.activity.SearchDeviceActivity;
import com.tellavan.wonderros.connect.JWebSocketClient;
import com.tellavan.wonderros.dialog.ContactDialog;
import com.tellavan.wonderros.utils.DisplayUtils;
import com.tellavan.wonderros.utils.JSONutils;
import com.tellavan.wonderros.utils.WebSocketUtils;
import com.suke.widget.SwitchButton;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Smart housekeeping screen: the camera stream and a switch that starts and stops mode 14 over the WebSocket on port 9090.
 */
public class SmartHousekeepActivity extends Activity {
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HALF_SECOND = 5;

    private WebView mVideoView;
    private Handler mHandler;
    private String _deviceIp = "";
    private int timerCnt = 0, cntTitle = 0, Heartbeat = 0;
    private Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while it is set the timer task skips both counts.
     */
    private boolean stopFlag = false;
    /**
     * Service name put into every running and heartbeat message.
     */
    private String service = "app";
    private RelativeLayout titleLayout;
    private SwitchButton switchButton;
    /**
     * Set just before onResume turns the switch off, so the off change that causes sends nothing.
     * If no change is reported, the flag stays set until the switch is next turned on, which
     * clears it.
     */
    private boolean resumeSetCheck = false;
    /**
     * Replaced on every resume; the switch listener and the heartbeat always read the current
     * client.
     */
    private JWebSocketClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switchbutton_share2);
        mHandler = new Handler(new MsgCallBack());
        titleLayout = findViewById(R.id.titleView);
        ((TextView) findViewById(R.id.tips_text)).setText("");
        ((TextView) findViewById(R.id.title_text)).setText(R.string.smart_housekeep);
        mVideoView = findViewById(R.id.video);
        // For example screenHigh 1080 gives 1080*100/480 = 225 and screenWidth 2400 gives
        // 2400*3*100/2688 ≈ 267.9, so the zoom is 225 percent.
        mVideoView.setInitialScale((int) Math.min(MainActivity.screenHigh * 100d / 480d,
                MainActivity.screenWidth * 3 * 100d / 2688d));

        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    // Without an open socket, turning the switch on sends nothing and shows no
                    // toast, but the switch still shows as on.
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, true));
                        Toast.makeText(getBaseContext(), R.string.start_detect, Toast.LENGTH_SHORT).show();
                    }
                    // Cleared on any turn-on so that a later turn-off is sent, even if the reset
                    // in onResume reported no change.
                    resumeSetCheck = false;
                } else if (resumeSetCheck) {
                    resumeSetCheck = false;
                } else if (client != null && client.isOpen()) {
                    client.send(JSONutils.sendRunning(service, false));
                    Toast.makeText(getBaseContext(), R.string.stop_detect, Toast.LENGTH_SHORT).show();
                }
            }
        });
        _deviceIp = getIntent().getStringExtra("deviceip");

        View.OnTouchListener showTitle = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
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
        resumeSetCheck = true;
        // Runs with resumeSetCheck set, so the switch starts off after every resume without a stop
        // being sent.
        switchButton.setChecked(false);
        client = new JWebSocketClient(URI.create("ws://" + _deviceIp + ":9090"));
        // The thread uses this local copy, so a later resume that replaces client doesn't change
        // which socket it connects and greets.
        final JWebSocketClient c = client;
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // The wait and the blocking connect run here, off the main thread; mode 14
                    // goes out only if the socket is open afterwards.
                    Thread.sleep(WebSocketUtils.sleepMs);
                    c.connectBlocking();
                    if (c.isOpen()) {
                        c.send(JSONutils.modeEnterData(14));
                    }
                } catch (Exception e) {
                    // Any failure, including an interrupted sleep, is only printed; with no open
                    // socket, the switch and the heartbeat then send nothing.
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        stopFlag = true;
        if (client != null && client.isOpen()) {
            // Mode 0 is sent before the disconnect, and only over an open socket.
            client.send(JSONutils.modeEnterData(0));
        }
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.destroy();
        timerShow.cancel();
        // Drops pending hide and heartbeat messages once the timer has been cancelled.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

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
     * Every 50 ms on the Timer's thread: hides the title after about 25 s and posts MSG_HALF_SECOND every 300 ms.
     */
    private void SetTimerTaskShowHide() {
        timerShow.schedule(new TimerTask() {
            public void run() {
                // While the screen is paused neither count advances, and both resume from where
                // they stopped.
                if (stopFlag) {
                    return;
                }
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

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    // A heartbeat every 7th message, about every 2.1 s, while the socket is open.
                    if (++Heartbeat > 6) {
                        if (client != null && client.isOpen()) {
                            client.send(JSONutils.sendHeartBeat(service));
                        }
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
