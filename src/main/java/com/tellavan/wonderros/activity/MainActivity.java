/*
 * Shows the start screen: one tappable image per robot model, each opening SearchDeviceActivity
 * with the chosen model name stored in deviceName. On creation it derives languageType from the
 * current locale and starts a background update check. That check fetches a JSON version record
 * over HTTP and hands the raw text to the main thread through mHandler. The handler compares the
 * server version with the installed one part by part, and offers an update dialog when the
 * server's version is newer and its link passes a host check. Screen size is kept in public static
 * fields, refreshed on focus changes.
 */
package com.tellavan.wonderros.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.dialog.AboutUsDialog;
import com.tellavan.wonderros.dialog.UpdateDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends TitleActivity {

    public static int screenWidth = 0;
    public static int screenHigh = 0;
    /**
     * Set in onCreate from the locale tag: "zh-CN" gives 0, "zh-Hant-MO" gives 1 because it
     * contains "zh-Hant", and "en-US" or "zh-SG" give 2.
     */
    public static int languageType = 0;//0 中文，1zh-hant-TW,2 英文
    public static boolean recvFlag = false;
    public static int videoWidth = 640;
    public static int videoHeight = 480;
    public static String deviceName;

    /**
     * Order matters: index 0 opens the search as ROSORIN and index 1 as ROSLANDER in the click
     * switch of showProducts.
     */
    private int[] movicetypes = new int[] {R.drawable.rosorin_picture, R.drawable.roslander_picture};


    private LayoutInflater layoutInflater;
    private LinearLayout linearLayout;

    public static final int READ_VERSION_OVER = 1;
    private Handler mHandler;//消息中心，处理各个线程发出的消息
    /**
     * Raw response body; the update thread writes it before sending READ_VERSION_OVER, and the
     * main-thread handler reads it after.
     */
    private String resultStr;
    private String version;
    private String downloadUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setLeftBtn(false);
        showLeftBtn(true);
        // Must exist before checkVersion starts the thread that posts to it.
        mHandler = new Handler(new MsgCallBack());
        linearLayout = findViewById(R.id.id_hsll);
        layoutInflater  = LayoutInflater.from(this);
        showProducts();
        String language ;
        // From API 24 the primary locale comes from the locale list; older versions use the single
        // deprecated locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Locale locale = getResources().getConfiguration().getLocales().get(0);
            language = locale.toLanguageTag();
        } else {
            language = getResources().getConfiguration().locale.toLanguageTag();
        }

        if(language.equals("zh-Hans-CN") || language.equals("zh-CN")){
            languageType = 0;
        } else if(language.equals("zh-HK") || language.equals("zh-Hant-HK") || language.equals("zh-TW") || language.equals("zh-Hant-TW") || language.contains("zh-Hant")){
            languageType = 1;
        } else {
            languageType = 2;
        }
        checkVersion();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Refreshed on every focus change, so the values follow rotation; they stay 0 until the
        // window first gains focus.
        screenWidth = dm.widthPixels;
        screenHigh = dm.heightPixels;
    }
    /**
     * Builds one row per entry of movicetypes into the horizontal layout and tags each image with
     * its index so one shared click handler can tell them apart.
     */
    public void showProducts()
    {

        //遍历所有的数据并绑定到View中
        for (int i = 0; i < movicetypes.length; i++)
        {
            //每次从View布局中获取一个item的View布局
            View view = layoutInflater.inflate(R.layout.item_in_movicetype,linearLayout,false);
            //获取item布局中的控件（图片控件）
            ImageView imageView = view.findViewById(R.id.horizon_img);

            imageView.setImageResource(movicetypes[i]);
            //将获取到的item布局View添加到LinearLayout布局中
            linearLayout.addView(view);
            //把每个图片的数组下标绑定到tag上
            imageView.setTag(i);
            imageView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v)
                {
                    //获得绑定当前图片后面的数组下标
                    Intent intent = new Intent();
                    // The tag holds the Integer index set below, so unboxing gives 0 or 1; any
                    // other value falls through the switch and opens nothing.
                    int position = (int) v.getTag();
                    switch (position) {
                        case 0:
                            intent.setClass(getBaseContext(), SearchDeviceActivity.class);
                            deviceName = "ROSORIN";
                            startActivity(intent);
                            break;
                        case 1:
                            intent.setClass(getBaseContext(), SearchDeviceActivity.class);
                            deviceName = "ROSLANDER";
                            startActivity(intent);
                            break;

                    }
                }
            });

        }

    }
    /**
     * Runs the network request on a new thread because HttpURLConnection calls must not run on the
     * main thread.
     */
    public void checkVersion() {
        new Thread(){
            @Override
            public void run() {
                networdRequest();
            }
        }.start();

    }
    private void networdRequest() {
        try {
            // The URL comes from the system property "wonderros.update.url" or the built-in
            // default; 3-second connect and read timeouts keep a slow server from holding the
            // thread long.
            String path = System.getProperty("wonderros.update.url", "https://www.vendor.example/downloads-getNewVersion?soft_name=WonderNex");
            URL url = new URL(path);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(3000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);//允许输入流,默认是true
            urlConnection.setDoOutput(false);//允许输出流,默认不允许
            urlConnection.connect();
            int code = urlConnection.getResponseCode();
            // Only HTTP 200 reaches the handler; any other code is turned into an IOException that
            // the catch prints, and no dialog appears.
            if (code == HttpURLConnection.HTTP_OK) {
                String result = getStringByStream(urlConnection.getInputStream());
                if (result == null) {
                    Log.d("vendor4", "失败了");
                } else {
                    resultStr = result;
                    Message message = new Message();
                    message.what = READ_VERSION_OVER;
                    mHandler.sendMessage(message);
                    Log.d("vendor4", "result:"+result);
                }
            } else {
                throw new IOException("HTTP error code" + code);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole body as UTF-8, 512 chars at a time, until read returns -1; returns null if
     * reading fails.
     */
    private String getStringByStream(InputStream inputStream) {
        // The reader closes the stream when the body is read or the read fails.
        try (Reader reader = new InputStreamReader(inputStream, "UTF-8")) {
            char[] rawBuffer = new char[512];
            StringBuffer stringBuffer = new StringBuffer();
            while (true) {
                int length = reader.read(rawBuffer);
                if (length == -1) {
                    break;
                }
                stringBuffer.append(rawBuffer, 0, length);
            }
            return stringBuffer.toString();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the installed versionName, or "1.0.0" if the package lookup fails.
     */
    private String getVersionName() {
        PackageManager packageManager = getPackageManager();
        String version = "1.0.0";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    protected void onBackward(View backwardView) {
        String version = getVersionName();
        AboutUsDialog.createDialog(getFragmentManager(), version);
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case READ_VERSION_OVER:
                    try {
                        // Expects {"data":{"version":...,"download_url":...}}; a missing key or
                        // bad JSON throws and is dropped by the empty catch, so no dialog appears.
                        JSONObject jsonObject= (JSONObject)new JSONTokener(resultStr).nextValue();
                        JSONObject jsInfo= jsonObject.getJSONObject("data");
                        version = jsInfo.getString("version");
                        downloadUrl = jsInfo.getString("download_url");
                        // Versions are compared part by part, so "1.0.10" is older than "1.1.0"; a
                        // missing part counts as 0. Non-numeric versions throw and are caught
                        // below.
                        String[] local = getVersionName().split("\\."), remote = version.split("\\.");
                        int newer = 0;
                        // Stops at the first differing part. Example: installed "1.0.6" and server
                        // "1.1": i=0 compares 1 with 1, giving 0; i=1 compares 1 with 0, giving
                        // newer=1, so an update is offered.
                        for (int i = 0; newer == 0 && i < Math.max(local.length, remote.length); i++) {
                            newer = Integer.compare(i < remote.length ? Integer.parseInt(remote[i]) : 0, i < local.length ? Integer.parseInt(local[i]) : 0);
                        }
                        // The dialog is shown only when the server version is higher and the
                        // download link contains the expected host text; equal or older versions
                        // show nothing.
                        if ((newer > 0) && downloadUrl.contains("vendor.example")) {
                            UpdateDialog.createDialog(getFragmentManager(), downloadUrl);
                        }
                    } catch (Exception e) {

                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
