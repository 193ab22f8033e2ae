/*
 * Lets the user view and change one colour's L/A/B threshold on the robot over a WebSocket to port
 * 9090 at the address passed in the intent. Each resume opens a fresh client on a worker thread
 * and asks for the colour names. Replies arrive on the socket thread and are passed to mHandler,
 * which updates the list and sliders on the main thread. Choosing a colour asks for its range,
 * releasing a slider sends all six values, and saving sends two save requests for colorName. The
 * client is closed on pause, and queued handler messages are dropped on destroy.
 */
package com.tellavan.wonderros.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.connect.JWebSocketClient;
import com.tellavan.wonderros.utils.JSONutils;
import com.tellavan.wonderros.utils.WebSocketUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;

/**
 * Colour threshold settings: picks one of the robot's colours and changes and saves its L/A/B range.
 */
public class SetThresholdActivity extends Activity {

    /**
     * Message codes for mHandler: 1 carries the JSONArray of colour names, and 2 carries the
     * reply's values object holding the min and max arrays.
     */
    public static final int MSG_COLOR_LIST = 1;
    public static final int MSG_COLOR_RANGE = 2;

    /**
     * Filled from the "deviceip" extra in onCreate and used to build the socket address in
     * onResume.
     */
    private String _deviceIp = "";
    private String service = "lab_config_manager";
    /**
     * The selected colour, set by a list click or by the first name of a fresh list, and named in
     * the save request; it stays empty until then.
     */
    private String colorName = "";
    /**
     * Replaced by a new client on every resume; send checks it for null and for an open connection
     * before using it.
     */
    JWebSocketClient client;
    private Handler mHandler;
    private ListView colorList;
    private ArrayAdapter<String> adapter;
    // L min, L max, A min, A max, B min, B max
    private SeekBar[] seekBars = new SeekBar[6];
    private TextView[] valueTvs = new TextView[6];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_threshold);
        // Created on the main thread in onCreate, so MsgCallBack runs there and may touch the
        // views.
        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");

        colorList = (ListView) findViewById(R.id.color_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1);
        colorList.setAdapter(adapter);
        colorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The reply to this range request comes back as MSG_COLOR_RANGE and moves the
                // sliders.
                colorName = adapter.getItem(position);
                send(JSONutils.get_color_threshold_data(service, colorName));
            }
        });

        // Both id arrays follow the order of seekBars, so index i pairs each slider with its value
        // label.
        int[] seekBarIds = {R.id.l_min_seekbar, R.id.l_max_seekbar, R.id.a_min_seekbar,
                R.id.a_max_seekbar, R.id.b_min_seekbar, R.id.b_max_seekbar};
        int[] tvIds = {R.id.l_min_tv, R.id.l_max_tv, R.id.a_min_tv, R.id.a_max_tv, R.id.b_min_tv, R.id.b_max_tv};
        for (int i = 0; i < seekBars.length; i++) {
            seekBars[i] = (SeekBar) findViewById(seekBarIds[i]);
            valueTvs[i] = (TextView) findViewById(tvIds[i]);
            valueTvs[i].setText("0");
            // A final copy of i for the listener to capture.
            final int index = i;
            seekBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Runs for user drags and also for setProgress in MsgCallBack, so labels follow
                // loaded ranges too; only onStopTrackingTouch sends, so a loaded range is not sent
                // back to the robot.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    valueTvs[index].setText(String.valueOf(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The whole range goes out when the finger lifts.
                    send(JSONutils.change_color_value(seekBars[0].getProgress(), seekBars[1].getProgress(),
                            seekBars[2].getProgress(), seekBars[3].getProgress(),
                            seekBars[4].getProgress(), seekBars[5].getProgress()));
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume builds a new client, since onPause closes the previous one.
        client = new JWebSocketClient(URI.create("ws://" + _deviceIp + ":9090")) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                // Service replies carry {"success":true,...} in values; they are handled on the main thread.
                try {
                    JSONObject reply = new JSONObject(message);
                    String name = reply.optString("service");
                    JSONObject values = reply.optJSONObject("values");
                    // Replies with no values object, or whose success flag is false or missing,
                    // are dropped.
                    if (values == null || !values.optBoolean("success")) {
                        return;
                    }
                    // Only the end of the service name is matched, so any prefix before the slash
                    // is accepted; a message that fails to parse is dropped by the catch.
                    if (name.endsWith("/get_all_color_name")) {
                        mHandler.obtainMessage(MSG_COLOR_LIST, values.getJSONArray("color_names")).sendToTarget();
                    } else if (name.endsWith("/get_range")) {
                        mHandler.obtainMessage(MSG_COLOR_RANGE, values).sendToTarget();
                    }
                } catch (Exception e) {
                }
            }
        };
        // Connecting blocks, so it runs off the main thread; the list request goes out only after
        // connectBlocking returns, because send drops anything while the socket is not open.
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    client.connectBlocking();
                    send(JSONutils.get_color_list_data(service));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    protected void onPause() {
        WebSocketUtils.disconnectAllSocket(client);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops queued MSG_COLOR_LIST and MSG_COLOR_RANGE messages so none reach the views after
        // the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Sends only over an open client; otherwise the message is dropped without notice, for example
     * a click made before the socket connects.
     */
    private void send(String msg) {
        if (client != null && client.isOpen()) {
            client.send(msg);
        }
    }

    /**
     * Dispatches by view id; any other id does nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.save_btn:
                // The changed range is stashed under the colour's name, then written to the robot's disk.
                send(JSONutils.save1_color_threshold_data(colorName));
                send(JSONutils.save2_color_threshold_data());
                break;
        }
    }

    /**
     * Applies socket replies to the list and sliders on the main thread and returns true, so the
     * Handler does no further handling.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COLOR_LIST:
                    JSONArray names = (JSONArray) msg.obj;
                    // The list is rebuilt from scratch on each reply, so a repeated list request
                    // does not duplicate names.
                    adapter.clear();
                    for (int i = 0; i < names.length(); i++) {
                        adapter.add(names.optString(i));
                    }
                    // The first colour is selected and its range asked for.
                    if (names.length() > 0) {
                        colorList.setItemChecked(0, true);
                        colorName = names.optString(0);
                        send(JSONutils.get_color_threshold_data(service, colorName));
                    }
                    break;
                case MSG_COLOR_RANGE:
                    JSONObject values = (JSONObject) msg.obj;
                    JSONArray min = values.optJSONArray("min");
                    JSONArray max = values.optJSONArray("max");
                    // min and max hold L, A and B in that order; slider i*2 takes the minimum and
                    // i*2+1 the maximum, so i = 1 fills the A sliders at 2 and 3. A missing entry
                    // reads as 0.
                    for (int i = 0; i < 3; i++) {
                        seekBars[i * 2].setProgress(min.optInt(i));
                        seekBars[i * 2 + 1].setProgress(max.optInt(i));
                    }
                    break;
            }
            return true;
        }
    }
}
