/*
 * Shows a robot's camera stream in a WebView and drives a remote object-tracking service over a
 * WebSocket with JSON call_service messages. onResume loads the stream and opens the socket on a
 * worker thread, then sends a mode-enter command; onPause closes it and freezes the 50 ms timer.
 * The switch starts or stops tracking, and the seek bar sends a colour threshold that is also
 * saved in SharedPreferences. The colour button shows a picker over the video, then sends the
 * chosen point and polls for the target colour until a reply arrives. Work from the timer and
 * socket threads reaches the UI only through mHandler.
 */
package com.tellavan.wondernex.activity.ROSPug;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.activity.MainActivity;
import com.tellavan.wonderros.activity.SearchDeviceActivity;
import com.tellavan.wondernex.component.ColorCircle;
import com.tellavan.wonderros.connect.JWebSocketClient;
import com.tellavan.wonderros.dialog.ContactDialog;
import com.tellavan.wonderros.utils.DisplayUtils;
import com.tellavan.wonderros.utils.JSONutils;
import com.tellavan.wonderros.utils.WebSocketUtils;
import com.suke.widget.SwitchButton;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PugColorTrackingActivity extends Activity implements View.OnClickListener {

    /**
     * Message codes sent to mHandler from worker threads so that UI work runs on the main thread;
     * any code without a case in MsgCallBack falls to its default branch and is ignored.
     */
    public static final int MSG_HIDE_VIDEO_TITLE = 1;
    public static final int MSG_HIDE_HANDSHAKE = 2;
    public static final int MSG_SEND_TASK = 3;
    public static final int MSG_HIDE_ATTITUDE = 4;
    public static final int MSG_HALF_SECOND = 5;
    public static final int MSG_DISTANCE_UPDATA = 6;
    public static final int MSG_PLAYTYPE_SUCCESS = 7;
    public static final int MSG_PLAYTYPE_FAIL = 8;
    public static final int MSG_COUNT_CHANGE = 9;
    public static final int MSG_HIDE_COUNT = 10;
    public static final int MSG_GET_COLOR_SUCCESS = 11;
    public static final int MSG_GET_COLOR_FAIL = 12;
    /**
     * Read from the launching intent and used to build both the HTTP stream URL and the WebSocket
     * URI.
     */
    private String _deviceIp = "";
    /**
     * A new client is created on every onResume, replacing the previous one.
     */
    JWebSocketClient client;
    private TextView titleTv;
    private WebView mVideoView;
    private Bitmap bmp;
    /**
     * Counts 50 ms timer ticks; reaching 10 posts MSG_HALF_SECOND. A successful colour reply also
     * resets it to 0.
     */
    private int timerCnt = 0;
    /**
     * Counts half-second messages; at 4 (about 2 s) a heartbeat is sent and the count restarts.
     */
    private int Heartbeat = 0;
    /**
     * selectModeBck keeps the last confirmed mode so that a failure message can roll selectMode
     * back to it.
     */
    private int selectMode = 0;
    private int selectModeBck = 0;
    /**
     * Counts ticks while the title bar is visible; touches reset it to 0, which restarts the
     * auto-hide countdown.
     */
    private int cntTitle = 0;
    private RelativeLayout titleLayout;
    Timer timerShow = new Timer();
    /**
     * Set in onPause and cleared in onResume; while true, the timer task returns without touching
     * any counter.
     */
    private boolean stopFlag = false;
    private boolean m_TaskFlag;
    private int timerURL = 0;
    /**
     * True only between onResume resetting the switch and the listener's next callback, so that
     * the reset does not send a stop command.
     */
    private boolean resumeSetCheck = false;
    private FileOutputStream photofile;
    private SwitchButton switchButton;
    private Handler mHandler;
    /**
     * Service name used in the stream topic, the mode enter and exit commands, the heartbeat, the
     * running command and the set_target_color path.
     */
    private String service = "object_tracking";
    private ColorCircle colorCircle;
    private ImageView circlePicker;
    private LinearLayout videoLayout;
    /**
     * Last point actually sent by sendColorXY, so that an unchanged point is not sent twice.
     */
    private float preX=0,preY=0;
    /**
     * True while the picker is shown; it switches the video touch handler from showing the title
     * to moving the picker.
     */
    private boolean startGetColor=false;
    private int startGetColorCnt=0;
    private Button getColorBtn;
    /**
     * Volatile because the socket thread sets it and the polling thread reads and clears it.
     */
    private volatile boolean hasGetColor=false;
    private SeekBar colorSeek;
    /**
     * Colour threshold in the range of the seek bar mapping (progress + 5) / 100, with 0.35 as the
     * default.
     */
    private double colorValue=0.35;
    private TextView colorThresholdValueTv;
    /**
     * Point in video-view coordinates that is sent as the colour sample when the user confirms.
     */
    private float colorX=0,colorY=0;
    /**
     * The sampled point sits offsetY pixels above the finger so that the finger does not cover it.
     */
    private int offsetX=0,offsetY=100;
    private boolean firstShowCircle=true;
    private int mVideoWidth=0,mVideoHeight=0;
    /**
     * Components of the last colour applied by onColorChanged.
     */
    private int red;
    private int green;
    private int blue;
    private RelativeLayout videoRl;
    private LinearLayout countDownLayout;
    private TextView countDownTv;
    private LinearLayout instructionLayout;
    private SharedPreferences sp;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roslander_driving);
        // The handler is created on the main thread, so messages posted from the timer, socket or
        // worker threads are handled there.
        mHandler = new Handler(new MsgCallBack());
        _deviceIp = getIntent().getStringExtra("deviceip");
        titleTv = findViewById(R.id.title_text);
        titleTv.setText(R.string.pug_title3);
        titleLayout = findViewById(R.id.titleView);
        mVideoView = findViewById(R.id.video);
        int deviceHeight = MainActivity.screenHigh;
        int deviceWidth  = MainActivity.screenWidth;
        // Both values are WebView zoom percentages, and the smaller one is used so that the video
        // fits both ways. For example, a 1080 px high screen with 480 px video gives 225, and a
        // 2340 px wide screen with 640 px video gives 2340*300/2688 ≈ 261, so the scale is 225.
        double scale1 = deviceHeight*100.0/MainActivity.videoHeight;
        double scale2 = deviceWidth*3*100.0/(MainActivity.videoWidth*4.2);
        double scale = Math.min(scale1,scale2);
        mVideoView.setInitialScale((int)scale);
        colorCircle= findViewById(R.id.color_circle);
        videoLayout= findViewById(R.id.video_layout);
        getColorBtn= findViewById(R.id.choose_color_btn);
        countDownLayout= findViewById(R.id.count_down_layout);
        countDownTv= findViewById(R.id.count_down_tv);
        circlePicker= findViewById(R.id.circle_picker);
        instructionLayout= findViewById(R.id.instruction_layout);
        videoRl= findViewById(R.id.video_relativelayout);
        switchButton= findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Checking sends running=true only when the socket is open, and it always clears
                // resumeSetCheck. That way a flag left set by a reset that produced no callback
                // cannot swallow the user's next stop.
                if(isChecked){
                    if(client!=null&&client.isOpen()){
                        client.send(JSONutils.sendRunning(service,true));
                        Toast.makeText(getBaseContext(),R.string.start_tracking,Toast.LENGTH_SHORT).show();
                    }
                    resumeSetCheck = false;
                }
                else{
                    // An uncheck caused by the reset in onResume only consumes the flag; only a
                    // user's uncheck sends running=false.
                    if(resumeSetCheck){
                        resumeSetCheck = false;
                    }
                    else{
                        if(client!=null&&client.isOpen()){
                            client.send(JSONutils.sendRunning(service,false));
                            Toast.makeText(getBaseContext(),R.string.stop_tracking,Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        sp=getSharedPreferences("rospug",Context.MODE_PRIVATE);
        // The value is stored as a float, so widening gives 0.3499999940395355 for 0.35f; rounding
        // to two places restores 0.35 for the label and the seek bar.
        colorValue=sp.getFloat("rospug_color_track",0.35f);
        colorValue=keep2DoubleValue(colorValue);
        colorThresholdValueTv=findViewById(R.id.color_threshold_tv);
        colorSeek=findViewById(R.id.color_seekbar);
        colorThresholdValueTv.setText(String.valueOf(colorValue));
        // Inverse of the listener's mapping: 0.35 gives 35 - 5 = 30. Because this runs before the
        // listener is attached, no threshold is sent at startup.
        colorSeek.setProgress((int)Math.round(colorValue*100)-5);
        colorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress 30 gives (30 + 5) / 100.0 = 0.35. Every change, including each step of
                // a drag, is sent, shown rounded and saved with a synchronous commit.
                double threshold=(i+5)/100.0;
                sendColorThreshold(threshold);
                colorThresholdValueTv.setText(String.valueOf(keep2DoubleValue(threshold)));
                colorValue=threshold;
                sp.edit().putFloat("rospug_color_track",(float)colorValue).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        setVideoViewTouch();
        SetTimerTaskShowHide();
    }


    @Override
    protected void onResume() {
        // The stream URL uses port 8080 and the service's image_result topic, so the video shows
        // the tracker's output image.
        url="http://";
        url+=_deviceIp;
        url+=":8080/stream?topic=/"+service+"/image_result";
        mVideoView.loadUrl(url);
        stopFlag = false;
        URI uri = URI.create("ws://" + _deviceIp + ":9090");
        // The flag must be set before setChecked(false) so that the listener treats this uncheck
        // as a reset.
        resumeSetCheck = true;
        switchButton.setChecked(false);
        // onMessage runs on the client's own thread, which is why handleRecvMsg only posts
        // messages for UI feedback.
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                handleRecvMsg(message);
            }
        };
        // connectBlocking waits for the handshake, so it runs off the main thread; mode-enter is
        // sent only once the socket is open.
        new Thread("sendThread") {
            @Override
            public void run() {
                try {
                    client.connectBlocking();
                    if(client!=null&&client.isOpen()){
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
        // The socket closes on every pause and is rebuilt in onResume; stopFlag freezes the timer
        // counters meanwhile.
        WebSocketUtils.disconnectAllSocket(client);
        stopFlag = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Loading empty content first stops the stream before the WebView is destroyed. The timer
        // is then cancelled and pending handler messages are dropped, so none runs against a
        // destroyed activity.
        mVideoView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView  = null;
        timerShow.cancel();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Handles only replies whose service field contains get_target_color; any other message, or
     * any parse error, is logged or ignored.
     */
    private void handleRecvMsg(String response) {
        Log.d("colortrack4",response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            if(jsonObject.getString("service").contains("get_target_color")){
                JSONObject values=jsonObject.getJSONObject("values");
                Boolean success=values.getBoolean("success");
                String messages=values.getString("message");
                //message格式 xxx,xxx,xxx
                if(success){
                    String[] colorsStr=messages.split(",");
                    // A reply with success false posts nothing; only a message that does not split
                    // into exactly three parts posts the failure toast. A non-numeric part throws
                    // and lands in the catch, with no toast.
                    if(colorsStr.length==3){
                        int red=Integer.parseInt(colorsStr[0]);
                        int green=Integer.parseInt(colorsStr[1]);
                        int blue=Integer.parseInt(colorsStr[2]);
                        // Packs an opaque ARGB int, for example "255,128,0" gives 0xff000000 |
                        // 0xff0000 | 0x8000 | 0 = 0xffff8000.
                        int color=0xff000000;
                        color=color|(red<<16);
                        color=color|(green<<8);
                        color=color|blue;
                        onColorChanged(color);
                        // Setting the flag makes the polling thread in onClick stop at its next
                        // check.
                        hasGetColor=true;
                        Message message=new Message();
                        message.what=MSG_GET_COLOR_SUCCESS;
                        mHandler.sendMessage(message);
                        timerCnt=0;
                    }
                    else{//fail
                        Message message=new Message();
                        message.what=MSG_GET_COLOR_FAIL;
                        mHandler.sendMessage(message);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning true marks every message as handled, so the Handler does not call its own
     * handleMessage.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_VIDEO_TITLE:
                    titleLayout.setVisibility(View.GONE);
                    break;
                case MSG_HALF_SECOND:
                    // Half-second ticks come every 10 timer ticks, so a heartbeat is sent about
                    // every 2 s while the socket is open.
                    Heartbeat++;
                    if(Heartbeat>=4){
                        if(client!=null&&client.isOpen()){
                            client.send(JSONutils.sendHeartBeat(service));
                        }
                        Heartbeat=0;
                    }
                    break;
                case MSG_SEND_TASK:
                    m_TaskFlag = !m_TaskFlag;
                    break;
                case MSG_PLAYTYPE_SUCCESS:
                    // Success commits the current mode as the backup; failure restores the backup.
                    selectModeBck = selectMode;
                    break;
                case MSG_PLAYTYPE_FAIL:
                    selectMode = selectModeBck;
                    break;
                case MSG_GET_COLOR_SUCCESS:
                    Toast.makeText(getBaseContext(),R.string.getting_color_success,Toast.LENGTH_SHORT).show();
                    break;
                case MSG_GET_COLOR_FAIL:
                    Toast.makeText(getBaseContext(),R.string.getting_color_failed,Toast.LENGTH_SHORT).show();
                    break;
                // Replaces the countdown with the instruction panel.
                case MSG_HIDE_COUNT:
                    countDownLayout.setVisibility(View.GONE);
                    instructionLayout.setVisibility(View.VISIBLE);

                    break;

                default:
                    break;
            }
            return true;
        }
    }
    public void setVideoViewTouch(){
        // Consumes every touch on the surrounding layout only to show the title bar and restart
        // its hide countdown.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                titleLayout.setVisibility(View.VISIBLE);
                cntTitle = 0;
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!startGetColor){
                    titleLayout.setVisibility(View.VISIBLE);
                    cntTitle = 0;
                }else {
                    Log.i("colortrack5","w:"+v.getWidth()+"----h:"+v.getHeight());
                    Log.i("colortrack5","x:"+event.getX()+"----y:"+event.getY());
                    Log.i("colortrack5","videoLeft:"+mVideoView.getLeft()+"----videoTop:"+mVideoView.getTop()+"---videoRight:"+mVideoView.getRight()+"---videoBottom:"+mVideoView.getBottom());
                    Log.i("colortrack5","width:"+MainActivity.screenWidth+"----height:"+MainActivity.screenHigh);

                    // Height comes from the view bounds and width from the video's aspect ratio,
                    // for example 900 * 640 / 480 = 1200 with integer arithmetic.
                    mVideoHeight=mVideoView.getBottom()-mVideoView.getTop();
                    mVideoWidth=(mVideoView.getBottom()-mVideoView.getTop())*MainActivity.videoWidth/MainActivity.videoHeight;
                    Log.i("colortrack5","video_width:"+mVideoWidth+"----video_height:"+mVideoHeight);
                    // Only move events reposition the picker; a tap without moving leaves it where
                    // onClick placed it.
                    if (event.getAction()==MotionEvent.ACTION_MOVE){

                        // Bounds are inclusive. The picker and the point it stands for follow the
                        // finger only inside this area and otherwise keep their last position.
                        if(pointInRect(event.getX(),event.getY(),0,0,mVideoWidth-15,mVideoHeight+offsetY-15)){
                            colorX=event.getX();
                            // The sample point is offsetY above the finger, clamped to at least
                            // 15: finger y 300 gives 200, and finger y 110 gives 15.
                            colorY=event.getY()-offsetY>15?event.getY()-offsetY:15;
                            // Converts from video-view coordinates to parent coordinates by adding
                            // the view's left or top edge, minus 15 px.
                            float x = event.getX()+mVideoView.getLeft()-15;
                            // Near the top (finger y below offsetY + 15) the picker is pinned to
                            // the video's top edge.
                            float y  = event.getY()<offsetY+15?mVideoView.getTop():event.getY()+mVideoView.getTop()-15-offsetY;
                            circlePicker.setX(x>0?x:mVideoView.getLeft());
                            circlePicker.setY(y>0?y:mVideoView.getTop());
                            Log.i("colortrack5","区域里");
                        }else {
                            Log.i("colortrack5","区域外 ");
                        }
                    }
                }
                // Returning false lets the WebView still get the event for its own scrolling and
                // zooming.
                return false;
            }
        });
    }

    /**
     * Each bound that fails returns early; a point exactly on an edge counts as inside.
     */
    private boolean pointInRect(float x,float y,float left,float top,float right,float bottom){
        if(x<left){
            return false;
        }
        if(x>right){
            return false;
        }
        if(y<top){
            return false;
        }
        if(y>bottom){
            return false;
        }
        return true;
    }

    private void sendColorXY(float x,float y){
        // preX and preY change only after a real send, so a point that could not be sent while the
        // socket was closed is retried on the next call.
        if(x!=preX||y!=preY){

            mVideoHeight=mVideoView.getBottom()-mVideoView.getTop();
            mVideoWidth=(mVideoView.getBottom()-mVideoView.getTop())*MainActivity.videoWidth/MainActivity.videoHeight;
            // Position relative to the video size
            double xValue=keep2DoubleValue(x/mVideoWidth);
            // Example: x 600 and y 450 in a 1200 x 900 video give 0.5 and 0.5. With a zero-height
            // view, the division gives infinity or NaN; keep2DoubleValue returns that unrounded,
            // data.put rejects it, and the empty catch drops the request.
            double yValue=keep2DoubleValue(y/mVideoHeight);
            try {
                JSONObject root=new JSONObject();
                root.put("op","call_service");
                root.put("service","/"+service+"/set_target_color");
                JSONObject args=new JSONObject();
                JSONObject data=new JSONObject();
                data.put("x",xValue);
                data.put("y",yValue);

                // The server receives the point as x, y and z fields, with z always 0.
                data.put("z",0);
                args.put("data",data);
                root.put("args",args);
                System.out.println(root.toString());
                if(client!=null&&client.isOpen()){
                    client.send(root.toString());
                    preX=x;
                    preY=y;
                }

            }catch (Exception e){

            }
        }

    }

    /**
     * Asks set_target_color with x and y of -1 instead of a picked point; the path is written out
     * and matches the default service value.
     */
    private void sendClearColor(){
        try {
            JSONObject root=new JSONObject();
            root.put("op","call_service");
            root.put("service","/object_tracking/set_target_color");
            JSONObject args=new JSONObject();
            JSONObject data=new JSONObject();
            data.put("x",-1);
            data.put("y",-1);

            data.put("z",0);
            args.put("data",data);
            root.put("args",args);
            System.out.println(root.toString());
            if(client!=null&&client.isOpen()){
                client.send(root.toString());
            }

        }catch (Exception e){
        }
    }

    /**
     * The request has empty args; the colour arrives later as a separate message handled by
     * handleRecvMsg.
     */
    private void sendGetColorCmd(){
        try {
            JSONObject root=new JSONObject();
            root.put("op","call_service");
            root.put("service","/object_tracking/get_target_color");
            JSONObject args=new JSONObject();
            root.put("args",args);
            System.out.println(root.toString());
            if(client!=null&&client.isOpen()){
                client.send(root.toString());
            }
        }catch (Exception e){

        }

    }
    /**
     * The threshold is sent as the raw (progress + 5) / 100.0 value, and only the label uses the
     * rounded form.
     */
    private void sendColorThreshold(double value){
        try {
            JSONObject root=new JSONObject();
            root.put("op","call_service");
            root.put("service","/object_tracking/set_threshold");
            JSONObject args=new JSONObject();
            args.put("data",value);
            root.put("args",args);
            System.out.println(root.toString());
            if(client!=null&&client.isOpen()){
                client.send(root.toString());
            }
        }catch (Exception e){

        }

    }

    /**
     * new BigDecimal(double) keeps the exact binary value, so 0.345, stored slightly below, rounds
     * HALF_UP to 0.34. NaN or infinity throws inside, and the input is returned unchanged.
     */
    private double keep2DoubleValue(double in){
        double value=in;
        try{
            BigDecimal bigDecimal=new BigDecimal(in);
            bigDecimal=bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
            value=bigDecimal.doubleValue();
        }catch (Exception e){
            e.printStackTrace();
        }
        return value;
    }

    private void SetTimerTaskShowHide() {
        // Runs on the Timer's own thread every 50 ms from no delay; each counter below turns ticks
        // into a period.
        timerShow.schedule(new TimerTask() {
            @Override
            public void run() {
                if (stopFlag) {
                    return;
                }
                if (titleLayout.getVisibility() == View.VISIBLE) {
                    cntTitle++;
                    // 501 ticks, about 25 s of a visible title with no touch, hides it.
                    if (cntTitle > 500) {
                        Message msg = new Message();
                        msg.what = PugColorTrackingActivity.MSG_HIDE_VIDEO_TITLE;
                        mHandler.sendMessage(msg);
                        cntTitle = 0;
                    }
                } else {
                    cntTitle = 0;
                }
                timerCnt++;
                // 10 ticks make the 500 ms heartbeat base.
                if(timerCnt>=10){
                    Message msg=new Message();
                    msg.what=PugColorTrackingActivity.MSG_HALF_SECOND;
                    mHandler.sendMessage(msg);
                    timerCnt=0;
                }
                timerURL++;
                // 101 ticks, about 5 s, post MSG_HIDE_HANDSHAKE.
                if (timerURL > 100) {
                    Message msg = new Message();
                    msg.what = PugColorTrackingActivity.MSG_HIDE_HANDSHAKE;
                    mHandler.sendMessage(msg);
                    timerURL = 0;
                }
            }
        }, 0, 50);
    }

    private void disconnectAllSocket() {
        // The finally block nulls client even if close throws, so later isOpen checks see null.
        try {
            if(client!=null) {
                client.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            client=null;
        }
    }

    @Override
    public void onBackPressed() {
        // Mode-exit goes out only if the socket is still open; the socket itself is closed in
        // onPause as the activity finishes.
        if(client!=null&&client.isOpen()){
            client.send(JSONutils.modeExit(service));
        }
        finish();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_color_btn:
                // The first press enters picking mode and centres the picker 25 px up and left of
                // the view's middle, for example a width of 1200 gives x 575.
                if (!startGetColor){
                    startGetColor=true;
                    getColorBtn.setText(R.string.confirm_color);
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_deeper_button_pressed));
                    circlePicker.setVisibility(View.VISIBLE);
                    colorX=mVideoView.getWidth()/2-25;
                    colorY=mVideoView.getHeight()/2-25;
                    circlePicker.setX(colorX);
                    circlePicker.setY(colorY);
                    if (firstShowCircle){
                        firstShowCircle=false;
                    }
                }
                else {
                    // The second press confirms. hasGetColor is cleared before polling starts, so
                    // a stale reply cannot end the poll early.
                    circlePicker.setVisibility(View.INVISIBLE);
                    startGetColor=false;
                    hasGetColor=false;
                    getColorBtn.setBackground(getDrawable(R.drawable.rec_button_unpress_orange));
                    getColorBtn.setText(R.string.get_color);
                    sendColorXY(colorX,colorY);
                    // Poll for the picked color until a reply arrives or retries run out
                    new Thread("sendThread") {
                        @Override
                        public void run() {
                            try {
                                // Waits 500 ms after the set request, then sends up to 10 get
                                // requests 100 ms apart. The loop ends early once a reply sets the
                                // flag, and silently after the tenth try.
                                Thread.sleep(500);
                                for(int i=0;i<10;i++){
                                    if (hasGetColor){
                                        hasGetColor=false;
                                        break;
                                    }
                                    sendGetColorCmd();
                                    Thread.sleep(100);
                                }
                            } catch (Exception e) {

                            }
                        }
                    }.start();
                }
                break;
            case R.id.hide_view:
                titleLayout.setVisibility(View.GONE);
                break;
            case R.id.contact_button:
                ContactDialog.createDialog(getFragmentManager());
                break;
            // Same exit path as the back key.
            case R.id.left_button:
                if(client!=null&&client.isOpen()){
                    client.send(JSONutils.modeExit(service));
                }
                finish();
                break;
            case R.id.video_take_photo:
                // The toast shows the save path from SearchDeviceActivity when getBitmap reports
                // success.
                if(DisplayUtils.getBitmap(mVideoView)){
                    Toast.makeText(getBaseContext(), getString(R.string.video_take_photo_text)+SearchDeviceActivity.photofile_path,
                            Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getBaseContext(), R.string.save_photo_fail,Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    public void onColorChanged( int color )
    {

        // Unpacks the colour built in handleRecvMsg, for example 0xffff8000 gives 255, 128 and 0,
        // then colours the circle view.
        red = (color & 0xFF0000 )>>16;
        green  = (color & 0x00FF00) >>8;
        blue = (color & 0x0000FF);
        Log.d("colortrack2","R : = "+red);
        Log.d("colortrack2","G : = "+green);
        Log.d("colortrack2","B : = "+blue);
        colorCircle.setCircleColor(color);
    }

}
