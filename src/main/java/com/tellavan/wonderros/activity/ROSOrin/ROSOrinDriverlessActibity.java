/*
 * Shows the self_driving service's stream from port 8080 and starts or stops driving over a
 * WebSocket on port 9090. onResume makes a fresh client, connects it on a background thread and
 * sends the mode-enter message for self_driving. onPause sends mode exit and disconnects. The
 * switch sends running on or off for the same service and skips the one off change that onResume
 * causes. A Timer sends a heartbeat every 2 s while the screen is not paused and the socket is
 * open.
 */
package com.tellavan.wonderros.activity.ROSOrin;

import android.app.Activity;
import android.os.Bundle;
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
 * ROSOrin driverless mode: the self_driving video and a switch that starts and stops driving.
 */
public class ROSOrinDriverlessActibity extends Activity implements View.OnClickListener {

    private String _deviceIp = "";
    /**
     * Used in the stream topic and in every message, so changing it moves both the video and the
     * control to another service.
     */
    private String service = "self_driving";
    private RelativeLayout titleLayout;
    private WebView mVideoView;
    private SwitchButton switchButton;
    private boolean resumeSetCheck = false;
    private boolean stopFlag = false;
    Timer timerShow = new Timer();
    JWebSocketClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roslander_driving);
        _deviceIp = getIntent().getStringExtra("deviceip");
        ((TextView) findViewById(R.id.title_text)).setText(R.string.rosorin_title5);
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        // For example screenHigh 1080 with videoHeight 480 gives 225, and screenWidth 2400 with
        // videoWidth 640 gives 240000*3/2688 ≈ 267.9, so the zoom is 225 percent; the cast
        // truncates any fraction.
        double scale = Math.min(MainActivity.screenHigh*100.0/MainActivity.videoHeight, MainActivity.screenWidth*3*100.0/(MainActivity.videoWidth*4.2));
        mVideoView.setInitialScale((int) scale);
        // The layout is shared with the colour tracking screens; driving picks no colour.
        findViewById(R.id.instruction_layout).setVisibility(View.GONE);
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                titleLayout.setVisibility(View.VISIBLE);
                // Returning false lets the WebView still handle the touch. No timer hides the
                // title again here; only the hide_view click does.
                return false;
            }
        });
        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, true));
                    }
                    resumeSetCheck = false;
                } else {
                    // onResume turns the switch off; that change sends nothing.
                    if (resumeSetCheck) {
                        resumeSetCheck = false;
                        return;
                    }
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.sendRunning(service, false));
                    }
                }
            }
        });
        // Heartbeat every 2 s while the screen is shown.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's thread; the first beat comes 2 s after onCreate, and
                // stopFlag skips beats between onPause and onResume.
                if (!stopFlag && client != null && client.isOpen()) {
                    client.send(JSONutils.sendHeartBeat(service));
                }
            }
        }, 2000, 2000);
    }

    @Override
    protected void onResume() {
        // The topic is built from service, giving /self_driving/image_result.
        mVideoView.loadUrl("http://" + _deviceIp + ":8080/stream?topic=/" + service + "/image_result");
        stopFlag = false;
        resumeSetCheck = true;
        switchButton.setChecked(false);
        // A new client is made on each resume, because onPause disconnects the old one.
        client = new JWebSocketClient(URI.create("ws://" + _deviceIp + ":9090"));
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    // The blocking connect runs off the main thread; mode enter is sent only if
                    // the socket opened, and any failure is only printed.
                    client.connectBlocking();
                    if (client != null && client.isOpen()) {
                        client.send(JSONutils.modeEnter(service));
                    }
                } catch (Exception e) {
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
            // Exit is sent before the disconnect, and only over an open socket.
            client.send(JSONutils.modeExit(service));
        }
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.destroy();
        mVideoView = null;
        // Ends the heartbeat timer's thread; onPause has already set stopFlag by this point.
        timerShow.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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
                // getBitmap's boolean result picks the toast; the success toast names
                // SearchDeviceActivity.photofile_path.
                if (DisplayUtils.getBitmap(mVideoView)) {
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
