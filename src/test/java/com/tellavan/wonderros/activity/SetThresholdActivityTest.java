/*
 * A Robolectric test of the colour-threshold screen, run as one sequence against TestRobot. Red's
 * range is requested first, and the list then shows four colours. Picking the second row requests
 * green's range. Releasing a slider sends change_range with all six bounds, and save sends
 * stash_range for the current colour followed by save_to_disk.
 */
package com.tellavan.wonderros.activity;

import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.TestRobot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetThresholdActivityTest {

    /**
     * Set inside the test; tearDown uses it, so every test must build the activity through it.
     */
    private ActivityController<SetThresholdActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        TestRobot.stop();
    }

    @Test
    public void rangesAreReadChangedAndSaved() {
        TestRobot.start("ROSORIN_MECANUM_640_480");
        Intent intent = new Intent().putExtra("deviceid", "ROSORIN_MECANUM_640_480").putExtra("deviceip", "127.0.0.1");
        controller = Robolectric.buildActivity(SetThresholdActivity.class, intent).setup();
        SetThresholdActivity activity = controller.get();
        TestRobot.await("/lab_config_manager/get_range", "\"color_name\":\"red\"");
        // Gives the get_range reply time to reach the sliders and labels before they are read.
        TestRobot.idle(300);
        ListView list = activity.findViewById(R.id.color_list);
        assertEquals(4, list.getAdapter().getCount());
        // 150 here and 110 below are the values the screen shows for red and green once their
        // ranges have arrived.
        assertEquals(150, ((SeekBar) activity.findViewById(R.id.a_min_seekbar)).getProgress());

        shadowOf(list).performItemClick(1);
        TestRobot.await("/lab_config_manager/get_range", "\"color_name\":\"green\"");
        TestRobot.idle(300);
        assertEquals("110", ((TextView) activity.findViewById(R.id.a_max_tv)).getText().toString());
        SeekBar lMin = activity.findViewById(R.id.l_min_seekbar);
        lMin.setProgress(60);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called by hand,
        // as a release would call it.
        shadowOf(lMin).getOnSeekBarChangeListener().onStopTrackingTouch(lMin);
        // Only the L minimum changes, to 60; the other five bounds stay as green's range set them,
        // including the a maximum of 110 shown earlier.
        TestRobot.await("/lab_config_manager/change_range", "{\"min\":[60,0,135],\"max\":[255,110,255]}");

        activity.findViewById(R.id.save_btn).performClick();
        TestRobot.await("/lab_config_manager/stash_range", "\"color_name\":\"green\"");
        // Expected after stash_range: the range is stashed first, then written to disk.
        TestRobot.await("/lab_config_manager/save_to_disk");
    }
}
