/*
 * Shows a horizontal strip of seven large-model feature tiles for a robot device, and before any
 * tile opens its screen it makes sure two API keys are known. On creation it opens a TCP link to
 * the device IP on port 9027 and sends an empty JSON object. The reply comes back through the
 * handler and fills the static llmKey and visionKey. Tapping a tile while either key is empty
 * opens a key dialog, and confirming it sends both keys back over the same port. Otherwise the
 * tile's index picks the activity to launch, passing along the device id and IP.
 */
package com.tellavan.wondernex.activity.ROSMan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.activity.MainActivity;
import com.tellavan.wondernex.activity.ROSMan.LargeMode.AttitudeControlActivity;
import com.tellavan.wondernex.activity.ROSMan.LargeMode.AutoNavigationActivity;
import com.tellavan.wondernex.activity.AiTony.LargeMode.KickBallActivity;
import com.tellavan.wondernex.activity.AiTony.LargeMode.SceneRecognitionActivity;
import com.tellavan.wondernex.activity.ROSMan.LargeMode.SmartHousekeepActivity;
import com.tellavan.wondernex.activity.ROSMan.LargeMode.TrackingActivity;
import com.tellavan.wondernex.activity.ROSMan.LargeMode.VoiceControlActivity;
import com.tellavan.wonderros.connect.TCPManager;
import com.tellavan.wondernex.dialog.ApiKeySetDialog;
import com.tellavan.wonderros.dialog.ContactDialog;
import com.tellavan.wondernex.utils.ToastUtils;

import org.json.JSONObject;

public class ROSManLargeModeActivity extends Activity {

    /**
     * Created in onCreate on the main thread, so it is bound to the main looper. Once registered
     * with the TCPManager singleton, connection events and received data are handled on the UI
     * thread.
     */
    private Handler handler;

    private ImageButton setBtn;
    /**
     * Drawable for each tile. Entry i must line up with movicetypes_string[i] and with case i of
     * the tile click switch. The tile loop takes its length from this array, so the string array
     * must be at least as long.
     */
    private int[] movicetypes  = new int[]
            {
                    R.drawable.large_model_1, R.drawable.large_model_2,
                    R.drawable.large_model_3, R.drawable.large_model_4,
                    R.drawable.large_model_5, R.drawable.large_model_7,
                    R.drawable.large_model_8
            };

    private int[] movicetypes_string  = new int[]
            {
                    R.string.voice_control, R.string.scene_understanding,
                    R.string.automatic_kick, R.string.auto_navigation,
                    R.string.real_time_tracking, R.string.attitude_control,
                    R.string.smart_housekeep
            };
    private SharedPreferences sp;

    /**
     * Container that receives the inflated tiles in array order, so a tile's position equals its
     * index.
     */
    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;

    private String _deviceId = "";
    private String _deviceIp = "";

    /**
     * Static, so the values persist across instances of this activity within the process. An empty
     * string means the key is not yet known, which is what the tile click handler tests.
     */
    public static String llmKey = "";
    public static String visionKey = "";

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_home_page);
        Intent intent = getIntent();
        // getStringExtra returns null when an extra is absent, which replaces the empty-string
        // defaults.
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");

        setBtn = findViewById(R.id.set_btn);
        // The set_btn case in onClick opens the same key dialog that tiles show when a key is
        // missing.
        setBtn.setVisibility(View.VISIBLE);

        linearLayout = findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);
        handler = new Handler(new MsgCallBack());
        // The handler must be registered before sendKeyCheck so that the key reply is delivered to
        // MsgCallBack.
        TCPManager.getInstance().setHandler(handler);
        sendKeyCheck();

        movicetype();
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    protected void onPause () {
        super.onPause();
    }

    @Override
    protected void onDestroy () {

        // Drops all messages still queued on this handler, so none are handled after the activity
        // is gone. Only then is the shared connection closed.
        handler.removeCallbacksAndMessages(null);
        TCPManager.getInstance().closeConnection();
        super.onDestroy();
    }

    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage ( Message msg ) {

            Log.d("mHandler", "msg.what : =" + msg.what);
            // Any other what value is logged and ignored, but the message is still reported as
            // consumed by returning true.
            switch (msg.what) {
                case 1: // connected
                    Toast.makeText(ROSManLargeModeActivity.this.getBaseContext(),
                                   R.string.connected, Toast.LENGTH_SHORT).show();
                    break;
                case 2: // disconnected
                    Toast.makeText(ROSManLargeModeActivity.this.getBaseContext(),
                                   R.string.disconnected, Toast.LENGTH_SHORT).show();
                    break;
                case 3: // data received
                    // The message object is converted with toString and treated as the JSON key
                    // reply.
                    handleRecvMsg(msg.obj.toString());
                    break;
            }
            return true;
        }

    }

    private void handleRecvMsg ( String str ) {

        // The connection is closed before parsing, so each key check is a single request and
        // reply. Later sends reopen the link through init.
        TCPManager.getInstance().closeConnection();
        try {
            JSONObject jsonObject = new JSONObject(str);

            // getString throws when a name is missing. If llm_key is present but vllm_key is
            // absent, llmKey is already updated, visionKey keeps its old value, and no toast
            // appears.
            llmKey = jsonObject.getString("llm_key");
            visionKey = jsonObject.getString("vllm_key");
            ToastUtils.showToast(ROSManLargeModeActivity.this, "Key获取成功！");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendKeyCheck () {
        if (!TCPManager.getInstance().isConnected()) {
            // A new link is opened only when none is up, so repeated calls reuse an existing
            // connection.
            TCPManager.getInstance().init(_deviceIp, 9027);
        }

        try {
            // An empty JSON object is all that is sent. The reply with both keys arrives as a what
            // 3 message and is parsed by handleRecvMsg.
            TCPManager.getInstance().writeMsg("{}");

        } catch (Exception e) {

        }
    }

    private void sendTwoKeyCmd () {
        if (!TCPManager.getInstance().isConnected()) {
            TCPManager.getInstance().init(_deviceIp, 9027);
        }

        try {

            // Builds an object like {"vllm_key": visionKey, "llm_key": llmKey}, using the same
            // names handleRecvMsg reads. It sends whatever the static fields hold at call time.
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("vllm_key", visionKey);
            jsonobj.put("llm_key", llmKey);
            TCPManager.getInstance().writeMsg(jsonobj.toString());

        } catch (Exception e) {

        }
    }

    /**
     * Inflates one tile per drawable and attaches it to linearLayout. Each tile gets its image,
     * its label and a click listener that dispatches on the tile's stored index.
     */
    public void movicetype () {

        for (int i = 0 ; i < movicetypes.length ; i++) {
            // Passing false with the parent applies the layout parameters without attaching the
            // view, so addView below controls when it is added.
            View tileView = layoutInflater.inflate(
                    R.layout.item_in_vision_play, linearLayout, false);

            ImageView img = tileView.findViewById(R.id.horizon_img);
            TextView te = tileView.findViewById(R.id.horizon_te);

            img.setImageResource(movicetypes[i]);
            te.setText(movicetypes_string[i]);
            linearLayout.addView(tileView);

            // The index is stored on the view so the shared listener code can tell which tile was
            // tapped.
            img.setTag(i);
            img.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick ( View view ) {

                    // Both keys must be non-empty. If either is missing, the dialog is shown
                    // instead of a feature screen, and no activity starts on that tap.
                    if ((llmKey.length() == 0) || (visionKey.length() == 0)) {

                        // The size uses integer math. For a 1920 by 1080 screen, the dialog is
                        // 1920 * 2 / 3 = 1280 wide and 1080 * 1 / 2 = 540 high.
                        ApiKeySetDialog dialog = ApiKeySetDialog.createDialog(ROSManLargeModeActivity.this,
                                                                              MainActivity.screenWidth * 2 / 3,
                                                                              MainActivity.screenHigh * 1 / 2,
                                                                              new ApiKeySetDialog.OnApiKeySetDialogClickListener() {
                                                                                  @Override
                                                                                  public void onApiKeySetDialogClick ( boolean isWrite ) {
                                                                                      // The keys are sent to the device only when the
                                                                                      // dialog reports true.
                                                                                      if (isWrite) {
                                                                                          sendTwoKeyCmd();
                                                                                      }
                                                                                  }
                                                                              });
                        dialog.showDialog();
                    } else {

                        Intent intent = new Intent();

                        // The tag holds a boxed Integer set from the loop index. It is unboxed to
                        // choose the target screen, and every case forwards the same deviceid and
                        // deviceip extras.
                        switch ((int) view.getTag()) {

                            case 0://语音控制
                                intent.setClass(getBaseContext(), VoiceControlActivity.class);
                                intent.putExtra("deviceid", _deviceId);
                                intent.putExtra("deviceip", _deviceIp);
                                startActivity(intent);
                                break;

                            case 1://场景识别
                                intent.setClass(getBaseContext(), SceneRecognitionActivity.class);
                                intent.putExtra("deviceid", _deviceId);
                                intent.putExtra("deviceip", _deviceIp);
                                startActivity(intent);
                                break;

                            case 2://自动踢球
                                intent.setClass(getBaseContext(), KickBallActivity.class);
                                intent.putExtra("deviceid", _deviceId);
                                intent.putExtra("deviceip", _deviceIp);
                                startActivity(intent);
                                break;

                            case 3://自动导航
                                intent.setClass(getBaseContext(), AutoNavigationActivity.class);
                                intent.putExtra("deviceid", _deviceId);
                                intent.putExtra("deviceip", _deviceIp);
                                startActivity(intent);
                                break;

                            case 4://实时跟踪
                                intent.setClass(getBaseContext(), TrackingActivity.class);
                                intent.putExtra("deviceid", _deviceId);
                                intent.putExtra("deviceip", _deviceIp);
                                startActivity(intent);
                                break;

                            case 5://姿态控制
                                intent.setClass(getBaseContext(), AttitudeControlActivity.class);
                                intent.putExtra("deviceid", _deviceId);
                                intent.putExtra("deviceip", _deviceIp);
                                startActivity(intent);
                                break;

                            case 6://智能管家
                                intent.setClass(getBaseContext(), SmartHousekeepActivity.class);
                                intent.putExtra("deviceid", _deviceId);
                                intent.putExtra("deviceip", _deviceIp);
                                startActivity(intent);
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Dispatches on the clicked view's id. The ids are contact_button, set_btn and left_button,
     * and any other id does nothing.
     */
    public void onClick (View view) {
        switch (view.getId()) {
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            case R.id.set_btn:
                // Opens the key dialog at any time, even when both keys are already set, so the
                // stored keys can be replaced and resent.
                ApiKeySetDialog dialog = ApiKeySetDialog.createDialog(ROSManLargeModeActivity.this,
                                                                      MainActivity.screenWidth * 2 / 3,
                                                                      MainActivity.screenHigh * 1 / 2,
                                                                      new ApiKeySetDialog.OnApiKeySetDialogClickListener() {
                                                                          @Override
                                                                          public void onApiKeySetDialogClick ( boolean isWrite ) {
                                                                              if (isWrite) {
                                                                                  sendTwoKeyCmd();
                                                                              }
                                                                          }
                                                                      });
                dialog.showDialog();
                break;
            case R.id.left_button:
                // Closing this screen leads to onDestroy, which closes the TCP connection.
                finish();
                break;
        }
    }
}
