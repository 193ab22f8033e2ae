/*
 * Serves as the hub screen for large-model features on one device, whose IP arrives in the
 * launching intent. On create it sends NetWorkTest to the device's RPC server on port 9030; a
 * successful reply leads to a GetAPIKey request, whose reply fills the static llmKey, vllmKey and
 * language. Each mode button opens its feature activity only after netAndKeyCheck passes, and
 * confirming either key dialog sends the keys back through sendTwoKeyCmd. RPC replies are moved
 * onto mHandler before parsing, and MsgCallBack turns the outcome codes into toasts.
 */
package com.tellavan.wondernex.activity.AiTony.LargeMode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.deng.netlibrary.netLib.ZyNetHttps;
import com.deng.netlibrary.netLib.response.StrResponseHandler;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.activity.MainActivity;
import com.tellavan.wondernex.dialog.AiTonyApiKeySetDialog;
import com.tellavan.wondernex.dialog.ApiKeySetDialog;
import com.tellavan.wonderros.dialog.ContactDialog;
import com.tellavan.wondernex.utils.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AiTony_Large_model_Activity extends Activity {

    private String _deviceId = "", _deviceIp = "";
    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;
    private ImageButton setBtn;

    /**
     * Static and shared by every instance: filled only by the GetAPIKey reply, read by
     * netAndKeyCheck and sendTwoKeyCmd, and reset to empty in onDestroy.
     */
    public static String llmKey="", vllmKey="", language = "";

    public final static int MSG_NET_TIMEOUT = 1;
    public final static int MSG_SHOW_NET_TIP = 2;

    /**
     * The LLM and VLLM failure codes come from two paths: a transport failure in onFailure, or a
     * reply whose first result element is false.
     */
    public final static int MSG_LLM_SUCCESS = 3;
    public final static int MSG_LLM_FAIL = 4;
    public final static int MSG_VLLM_SUCCESS = 5;
    public final static int MSG_VLLM_FAIL = 6;

    private Handler mHandler;

    private int timerCnt = 0;
    Timer timerShow = new Timer();

    /**
     * Stays false until a NetWorkTest reply carries true as its second element; a failed
     * NetWorkTest request never changes it, so every mode button stays blocked.
     */
    private boolean netConnectFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_largemodel_home_page);

        Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");
        mHandler = new Handler(new MsgCallBack());


        SetTimerTaskShowHide();

        postRpc("NetWorkTest", 5, null, null, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        // Clearing the statics means the next instance starts keyless until its own GetAPIKey
        // reply arrives.
        llmKey="";
        vllmKey="";
        language = "";
        timerShow.cancel();
        // Drops reply handlers and toast messages still queued, so none of them reach this
        // activity after it is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void postRpc(String method,int type,int[] argi,String args[], float[] argf) {
        String url = "http://", port = ":9030/";
        url = url+_deviceIp+port;
        ZyNetHttps.getInstances()
                .newBuilder(url, method)
                .tag(this)
                .type(type)
                .params_array(argi, args, argf)
                .callBack(new StrResponseHandler() {

                    @Override
                    public void onSuccess(int code, String s) {
                        // The body is parsed on mHandler's thread, the main thread that created it
                        // in onCreate, so handleRecvMessage can write fields and post toasts
                        // without extra locking.
                        mHandler.post(() -> handleRecvMessage(s));
                    }
                    @Override
                    public void onFailure(int code, String msg) {
                        // Only the two key-setting calls report a transport failure; failures of
                        // NetWorkTest or GetAPIKey are ignored.
                        if (method.equals("SetLLMKey")) {
                            mHandler.sendEmptyMessage(MSG_LLM_FAIL);
                        } else if (method.equals("SetVLLMKey")) {
                            mHandler.sendEmptyMessage(MSG_VLLM_FAIL);
                        }
                    }
                    @Override
                    public void onFinish(int code) {
                    }
                }).RPC();
    }


    /**
     * Expects a reply shaped as {"result":[ok, payload, name]}. For example,
     * {"result":[true,false,"NetWorkTest"]} sets netConnectFlag false, queues the timeout toast
     * and still asks for the keys. A missing element or a wrong type throws JSONException, which
     * is only logged.
     */
    private void handleRecvMessage(String recv){
        try {
            Log.i("tellavan123", recv);
            JSONObject root = new JSONObject(recv);
            if (!root.has("result")) {
                return;
            }
            JSONArray result = root.getJSONArray("result");

            Boolean success = result.getBoolean(0);
            Message message;
            message = new Message();
            if(success){
                // Replies with fewer than three elements carry no method name and are ignored,
                // even when they report success.
                if(result.length() < 3){return;}
                String rpcName = result.getString(2);
                if(rpcName.equals("NetWorkTest")){
                    netConnectFlag = result.getBoolean(1);
                    if(!netConnectFlag){
                        message.what = MSG_NET_TIMEOUT;
                        mHandler.sendMessage(message);
                    }
                    // The keys are requested even when the network test failed, so they can be
                    // loaded while network use stays blocked.
                    postRpc("GetAPIKey", 5, null, null, null);
                }else if(rpcName.equals("SetLLMKey")) {
                    message.what = MSG_LLM_SUCCESS;
                    mHandler.sendMessage(message);
                }else if(rpcName.equals("SetVLLMKey")) {
                    message.what = MSG_VLLM_SUCCESS;
                    mHandler.sendMessage(message);
                }else if(rpcName.equals("GetAPIKey")) {
                    // Fields are assigned in order, so if vllm_key or language is missing, llmKey
                    // has already been updated before the exception stops the rest.
                    JSONObject keyInfo = result.getJSONObject(1);
                    llmKey = keyInfo.getString("llm_key");
                    vllmKey = keyInfo.getString("vllm_key");
                    language = keyInfo.getString("language");
                }
            }else{
                if(result.length() < 3){return;}
                String rpcName = result.getString(2);
                if(rpcName.equals("SetLLMKey")) {
                    message.what = MSG_LLM_FAIL;
                    mHandler.sendMessage(message);
                }else if(rpcName.equals("SetVLLMKey")) {
                    message.what = MSG_VLLM_FAIL;
                    mHandler.sendMessage(message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //-----------------------------------Button Click---------------------
    public void onClick(View view) {
        // Every mode case has the same form: it gets past netAndKeyCheck, then passes both device
        // id and IP on to the feature activity.
        int id = view.getId();
        Intent intent = new Intent();
        switch (id) {
            case R.id.left_button:
                finish();
                break;
            case R.id.weather_mode:
                if(netAndKeyCheck()){
                    intent.setClass(getBaseContext(), WeatherActivity.class);
                    intent.putExtra("deviceid", _deviceId);
                    intent.putExtra("deviceip", _deviceIp);
                    startActivity(intent);
                }
                break;
            case R.id.dialogue_mode:
                if(netAndKeyCheck()){
                    intent.setClass(getBaseContext(), DialogueActivity.class);
                    intent.putExtra("deviceid", _deviceId);
                    intent.putExtra("deviceip", _deviceIp);
                    startActivity(intent);
                }
                break;
            case R.id.scene_mode:
                if(netAndKeyCheck()){
                    intent.setClass(getBaseContext(), SceneRecognitionActivity.class);
                    intent.putExtra("deviceid", _deviceId);
                    intent.putExtra("deviceip", _deviceIp);
                    startActivity(intent);
                }
                break;
            case R.id.voice_mode:
                if(netAndKeyCheck()){
                    intent.setClass(getBaseContext(), VoiceControlActivity.class);
                    intent.putExtra("deviceid", _deviceId);
                    intent.putExtra("deviceip", _deviceIp);
                    startActivity(intent);
                }
                break;
            case R.id.kick_mode:
                if(netAndKeyCheck()){
                    intent.setClass(getBaseContext(), KickBallActivity.class);
                    intent.putExtra("deviceid", _deviceId);
                    intent.putExtra("deviceip", _deviceIp);
                    startActivity(intent);
                }
                break;
            case R.id.tracking_mode:
                if(netAndKeyCheck()){
                    intent.setClass(getBaseContext(), TrackingActivity.class);
                    intent.putExtra("deviceid", _deviceId);
                    intent.putExtra("deviceip", _deviceIp);
                    startActivity(intent);
                }
                break;
            case R.id.set_button:
                // The settings dialog is two thirds of the screen size in each dimension; only
                // confirm sends the keys, and cancel does nothing.
                AiTonyApiKeySetDialog.createDialog(
                        this, MainActivity.screenWidth*2/3, MainActivity.screenHigh*2/3, new AiTonyApiKeySetDialog.OnApiKeySetDialogClickListener() {
                            @Override
                            public void onApiKeySetDialogClick(boolean confirm) {
                                if(confirm){
                                    sendTwoKeyCmd();
                                }
                            }
                }).showDialog();
                break;

            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
        }
    }


    /**
     * Checks the network first, then the LLM key; an empty vllmKey does not block navigation.
     */
    private boolean netAndKeyCheck(){
        if(!netConnectFlag){
            ToastUtils.makeText(this, R.string.network_disconect_tip);
            return false;
        }else if(llmKey.length() == 0){
            // Even when the user confirms this dialog, the method has already returned false, so
            // the user must tap the mode button again after the key is set.
            ApiKeySetDialog.createDialog(
                    this, MainActivity.screenWidth*3/4, MainActivity.screenHigh*1/2, new ApiKeySetDialog.OnApiKeySetDialogClickListener() {
                        @Override
                        public void onApiKeySetDialogClick(boolean confirm) {
                            if(confirm){
                                sendTwoKeyCmd();
                            }
                        }
                    }).showDialog();
            return false;
        }else{
            return true;
        }
    }

    /**
     * Sends the LLM key in every case, and the VLLM key only when language is exactly "English".
     * The two RPCs are independent, so their replies and toasts can arrive in either order.
     */
    private void sendTwoKeyCmd(){
        String[] args = new String[1];
        args[0] = llmKey;
        postRpc("SetLLMKey", 2, null, args, null);
        if(language.equals("English")){
            args = new String[]{vllmKey};
            postRpc("SetVLLMKey", 2, null, args, null);
        }
    }

    /**
     * Returning true marks each message handled, so the Handler's own handleMessage is never
     * called.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NET_TIMEOUT:
                    //处理网络超时
                    ToastUtils.makeText(AiTony_Large_model_Activity.this, R.string.network_disconect_tip);
                    break;
                case MSG_LLM_SUCCESS:
                    //处理key设置成功
                    ToastUtils.makeText(AiTony_Large_model_Activity.this, R.string.set_llm_key);
                    break;
                case MSG_VLLM_SUCCESS:
                    //处理key设置成功
                    ToastUtils.makeText(AiTony_Large_model_Activity.this, R.string.set_vllm_key);
                    break;
                case MSG_LLM_FAIL:
                case MSG_VLLM_FAIL:
                    ToastUtils.makeText(AiTony_Large_model_Activity.this,
                            msg.what == MSG_LLM_FAIL ? R.string.set_llm_key_fail : R.string.set_vllm_key_fail);
                    break;
            }
            return true;
        }
    }

    //-----------------------------------Timer Task------------------------------
    private void SetTimerTaskShowHide(){
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {

            }
        }, 0, 1000);
    }


}
