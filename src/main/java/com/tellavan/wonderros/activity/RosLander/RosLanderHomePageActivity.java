/*
 * A home page of four tiles built from two parallel arrays of images and titles. Each tile's
 * index, kept as its image's tag, picks the screen to open, and that screen receives the device id
 * and ip this page was given. Before the tiles are built, onCreate reads the video size out of the
 * device id into MainActivity's statics.
 */
package com.tellavan.wonderros.activity.RosLander;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.activity.MainActivity;
import com.tellavan.wondernex.activity.ROSPug.PugColorTrackingActivity;
import com.tellavan.wondernex.activity.ROSPug.PugLineTrackingActivity;

/**
 * RosLander home page: tiles for driving, lidar, colour tracking and line tracking.
 */
public class RosLanderHomePageActivity extends Activity {

    /**
     * Same length as movicetypes_string, since movicetype walks both by index; adding a tile means
     * adding to both arrays and a case to the click switch.
     */
    private int[] movicetypes = {
            R.drawable.rosorin_1,
            R.drawable.rosorin_2,
            R.drawable.rosorin_3,
            R.drawable.rosorin_4
    };

    private int[] movicetypes_string = {
            R.string.roslander_title1,
            R.string.roslander_title2,
            R.string.roslander_title3,
            R.string.roslander_title4
    };

    private ImageButton setButton;
    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;

    private String _deviceId = "";
    private String _deviceIp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_home_page);

        Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");

        // The third and fourth fields of the device id carry the video width and height
        String[] fields = _deviceId.split("_");
        // Only an id of exactly four underscore-separated fields is read; for example
        // A_B_640_480:1 gives width 640 and height 480, because the part after a colon is dropped.
        if (fields.length == 4) {
            try {
                MainActivity.videoWidth = Integer.parseInt(fields[2]);
                MainActivity.videoHeight = Integer.parseInt(fields[3].split(":")[0]);
                MainActivity.recvFlag = true;
            }catch (Exception e){
            }
        }

        setButton = (ImageButton) findViewById(R.id.set_btn);
        // This home page has no settings button.
        setButton.setVisibility(View.GONE);

        linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);

        movicetype();
    }

    public void movicetype() {
        for (int i = 0; i < movicetypes.length; i++) {
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.horizon_img);
            TextView textView = (TextView) view.findViewById(R.id.horizon_te);
            imageView.setImageResource(movicetypes[i]);
            textView.setText(movicetypes_string[i]);
            linearLayout.addView(view);
            // The tag carries the tile index into the shared click listener.
            imageView.setTag(i);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    switch ((int) v.getTag()) {
                        case 0:
                            // Ids that contain MECANUM open RosLanderControlActivity; any other
                            // id, or a null one, opens RosLanderTankControlActivity.
                            if (_deviceId != null && _deviceId.contains("MECANUM")){
                                intent.setClass(RosLanderHomePageActivity.this.getBaseContext(), RosLanderControlActivity.class);
                            } else {
                                intent.setClass(RosLanderHomePageActivity.this.getBaseContext(), RosLanderTankControlActivity.class);
                            }
                            break;
                        case 1:
                            intent.setClass(RosLanderHomePageActivity.this.getBaseContext(), RosLanderRadarActivity.class);
                            break;
                        case 2:
                            intent.setClass(RosLanderHomePageActivity.this.getBaseContext(), PugColorTrackingActivity.class);
                            break;
                        case 3:
                            intent.setClass(RosLanderHomePageActivity.this.getBaseContext(), PugLineTrackingActivity.class);
                            break;
                    }
                    // Every tile passes on the same two extras this page received.
                    intent.putExtra("deviceid", _deviceId);
                    intent.putExtra("deviceip", _deviceIp);
                    startActivity(intent);
                }
            });
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                finish();
                break;
        }
    }
}
