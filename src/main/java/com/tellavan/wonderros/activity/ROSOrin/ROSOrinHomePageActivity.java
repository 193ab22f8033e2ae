/*
 * Shows a home page for one robot, identified by the id and IP address passed in its Intent. The
 * id's fields are parsed into MainActivity's static video width, height and flag. A horizontal
 * strip of five image tiles is built, and each tap starts another screen chosen by the tile's
 * index, passing the same id and IP on. The TCP connection from TCPManager's shared instance is
 * closed whenever this page pauses, which also happens when one of those screens is launched.
 */
package com.tellavan.wonderros.activity.ROSOrin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.activity.MainActivity;
import com.tellavan.wonderros.activity.SetThresholdActivity;
import com.tellavan.wonderros.connect.TCPManager;
import com.tellavan.wondernex.activity.ROSPug.PugColorTrackingActivity;
import com.tellavan.wondernex.activity.ROSPug.PugLineTrackingActivity;

public class ROSOrinHomePageActivity extends Activity {

    /**
     * Tile images. The loop in movicetype runs over this array's length, so movicetypes_string
     * needs at least as many entries in the same order, and each index is also the tile number
     * handled by the click switch.
     */
    private int[] movicetypes = {
            R.drawable.rosorin_1,
            R.drawable.rosorin_2,
            R.drawable.rosorin_3,
            R.drawable.rosorin_4,
            R.drawable.rosorin_5
    };

    private int[] movicetypes_string = {
            R.string.rosorin_title1,
            R.string.rosorin_title2,
            R.string.rosorin_title3,
            R.string.rosorin_title4,
            R.string.rosorin_title5
    };

    private ImageButton setButton;
    private LinearLayout linearLayout;
    private LayoutInflater layoutInflater;

    private String _deviceId = "";
    private String _deviceIp = "";

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_home_page);

        Intent intent = getIntent();
        _deviceId = intent.getStringExtra("deviceid");
        _deviceIp = intent.getStringExtra("deviceip");

        // The third and fourth fields of the device id carry the video width and height
        String[] fields = _deviceId.split("_");
        // Only an id with exactly four underscore-separated fields is used. For example,
        // "a_b_640_480:x" gives width 640 and height 480, the part before the colon. Any other
        // count leaves the statics untouched.
        if (fields.length == 4) {
            try {
                MainActivity.videoWidth = Integer.parseInt(fields[2]);
                MainActivity.videoHeight = Integer.parseInt(fields[3].split(":")[0]);
                MainActivity.recvFlag = true;
            }catch (Exception e){
            }
        }

        setButton = (ImageButton) findViewById(R.id.set_btn);
        // The settings button is hidden on this page, so the set_btn branch of onClick is not
        // reachable from here.
        setButton.setVisibility(View.GONE);

        linearLayout = (LinearLayout) findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);

        movicetype();
    }

    @Override
    protected void onPause() {
        // Closing happens before super.onPause and also runs when a tile opens another activity,
        // since this one then pauses.
        TCPManager.getInstance().closeConnection();
        super.onPause();
    }

    public void movicetype() {
        for (int i = 0; i < movicetypes.length; i++) {
            // Passing false inflates with the strip's layout parameters without attaching, so the
            // view is added once, explicitly, below.
            View view = layoutInflater.inflate(R.layout.item_in_vision_play, linearLayout, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.horizon_img);
            TextView textView = (TextView) view.findViewById(R.id.horizon_te);
            imageView.setImageResource(movicetypes[i]);
            textView.setText(movicetypes_string[i]);
            linearLayout.addView(view);
            // The index is kept in the tag because the listener reads it from the clicked view
            // rather than capturing the loop variable.
            imageView.setTag(i);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    switch ((int) v.getTag()) {
                        case 0:
                            // An id containing "MECANUM" opens ROSOrinControlActivity. Any other
                            // id, including a null one, opens the Ackermann control screen.
                            if (_deviceId != null && _deviceId.contains("MECANUM")){
                                intent.setClass(ROSOrinHomePageActivity.this.getBaseContext(), ROSOrinControlActivity.class);
                            } else {
                                intent.setClass(ROSOrinHomePageActivity.this.getBaseContext(), ROSOrinAckerControlActivity.class);
                            }
                            break;
                        case 1:
                            intent.setClass(ROSOrinHomePageActivity.this.getBaseContext(), ROSOrinRadarActivity.class);
                            break;
                        case 2:
                            intent.setClass(ROSOrinHomePageActivity.this.getBaseContext(), PugColorTrackingActivity.class);
                            break;
                        case 3:
                            intent.setClass(ROSOrinHomePageActivity.this.getBaseContext(), PugLineTrackingActivity.class);
                            break;
                        case 4:
                            intent.setClass(ROSOrinHomePageActivity.this.getBaseContext(), ROSOrinDriverlessActibity.class);
                            break;
                    }
                    // Every target screen receives the same device id and IP that this page was
                    // started with.
                    intent.putExtra("deviceid", _deviceId);
                    intent.putExtra("deviceip", _deviceIp);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * The left button closes this page, and set_btn opens SetThresholdActivity with the same id
     * and IP. Clicks from other views do nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.set_btn:
                Intent intent = new Intent();
                intent.setClass(this.getBaseContext(), SetThresholdActivity.class);
                intent.putExtra("deviceid", _deviceId);
                intent.putExtra("deviceip", _deviceIp);
                startActivity(intent);
                break;
        }
    }
}
