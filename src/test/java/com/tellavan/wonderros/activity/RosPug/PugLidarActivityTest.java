/*
 * Robolectric tests for the Pug lidar screen, run against the test robot. The avoid, follow and
 * alert switches send mode 1, 2 and 3 to set_running, and turning one on clears the others. The
 * distance and speed bars send set_parameters and store their values in the rospug preferences.
 * setUp waits for the starting parameters 0.5, 90 and 50, which every later triple is compared
 * against.
 */
package com.tellavan.wonderros.activity.RosPug;

import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.suke.widget.SwitchButton;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.TestRobot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PugLidarActivityTest {

    private ActivityController<PugLidarActivity> c;
    private PugLidarActivity a;

    @Before
    public void setUp() {
        TestRobot.start("ROSpug");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PugLidarActivity.class).putExtra("deviceip", "127.0.0.1");
        c = Robolectric.buildActivity(PugLidarActivity.class, i).setup();
        a = c.get();
        TestRobot.await("call_service /lidar_app/set_parameters {\"data\":[0.5,90,50]}");
    }

    @After
    public void tearDown() {
        TestRobot.stop();
    }

    private long count(String part) {
        return new ArrayList<>(TestRobot.robot.log).stream().filter(l -> l.contains(part)).count();
    }

    /** Moves the bar as a finger would: progress, then the lift that sends. */
    private void slide(int id, int progress) {
        SeekBar bar = a.findViewById(id);
        // The bar listener acts only on the lift, so setProgress alone sends nothing.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** Lets the switches that the code turned off finish their 300 ms slide, which is when they report. */
    private void settle() {
        // 400 ms is enough to cover the 300 ms slide with some margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void modeSwitchesSendTheirModeAndOffSendsZero() {
        SwitchButton avoid = a.findViewById(R.id.avoid_switch_button), follow = a.findViewById(R.id.follow_switch_button),
                alert = a.findViewById(R.id.alert_switch_button);
        // toggle(false) flips the switch without the animation, so the change is reported at once.
        avoid.toggle(false);
        TestRobot.await("call_service /lidar_app/set_running {\"data\":1}");
        follow.toggle(false);
        TestRobot.await("call_service /lidar_app/set_running {\"data\":2}");
        // avoid was turned off by code when follow came on, and its state is read only after its
        // slide has finished.
        settle();
        assertFalse(avoid.isChecked());
        alert.toggle(false);
        TestRobot.await("call_service /lidar_app/set_running {\"data\":3}");
        // Turning the last mode off by hand sends 0.
        alert.toggle(false);
        TestRobot.await("call_service /lidar_app/set_running {\"data\":0}");
    }

    @Test
    public void distanceBarSendsAndKeepsTheThreshold() {
        slide(R.id.distance_seekbar, 10);
        // Progress 10 is expected to give a distance of 1.5, with 90 and speed 50 unchanged.
        TestRobot.await("call_service /lidar_app/set_parameters {\"data\":[1.5,90,50]}");
        assertEquals("1.5", ((TextView) a.findViewById(R.id.distance_tv)).getText().toString());
        assertEquals(1.5f, a.getSharedPreferences("rospug", 0).getFloat("rospug_distance", 0), 0.001);
    }

    @Test
    public void speedBarSendsAndKeepsTheSpeed() {
        slide(R.id.speed_seekbar, 20);
        // Progress 20 is expected to give speed 30, with distance 0.5 unchanged.
        TestRobot.await("call_service /lidar_app/set_parameters {\"data\":[0.5,90,30]}");
        assertEquals("30", ((TextView) a.findViewById(R.id.speed_tv)).getText().toString());
        assertEquals(30, a.getSharedPreferences("rospug", 0).getInt("rospug_radar_speed", 0));
    }

    @Test
    public void backButtonStopsAndExits() {
        a.findViewById(R.id.left_button).performClick();
        // The back button stops the autogait walk before it exits the lidar mode and finishes.
        TestRobot.await("publish /puppy_control/velocity/autogait {\"x\":0,\"y\":0,\"yaw_rate\":0}");
        TestRobot.await("call_service /lidar_app/exit");
        assertTrue(a.isFinishing());
    }

    @Test
    public void alertLeftOnIsClearedOnResumeSoTurningItOffIsNotSwallowed() {
        SwitchButton alert = a.findViewById(R.id.alert_switch_button);
        alert.toggle(false);
        TestRobot.await("set_running {\"data\":3}");
        // Clearing the log means the await calls below match only messages sent after the resume.
        TestRobot.robot.log.clear();
        c.pause().resume();
        // Resuming enters the lidar mode again and clears the alert switch. If the switch had
        // stayed checked, the next toggle would turn it off and send 0 instead of 3.
        TestRobot.await("call_service /lidar_app/enter");
        settle();
        assertFalse(alert.isChecked());
        alert.toggle(false);
        TestRobot.await("set_running {\"data\":3}");
        alert.toggle(false);
        TestRobot.await("set_running {\"data\":0}");
    }
}
