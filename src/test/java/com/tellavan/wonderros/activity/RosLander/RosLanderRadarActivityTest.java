/*
 * Robolectric tests for the RosLander lidar screen, run against the test robot that setUp starts
 * through Lander.start. Each test acts on the screen's switches, bars or buttons, then passes next
 * the service and the payload that should arrive next. The three mode switches share one
 * set_running service. Distance and speed share one set_parameters call, whose three values are
 * distance, a fixed 90 and the speed.
 */
package com.tellavan.wonderros.activity.RosLander;

import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.TextView;

import com.suke.widget.SwitchButton;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.TestRobot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import static com.tellavan.wonderros.activity.RosLander.Lander.next;
import static com.tellavan.wonderros.activity.RosLander.Lander.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RosLanderRadarActivityTest {

    /**
     * RUN carries the mode number, 0 to 3. PARAMS carries the parameter triple.
     */
    private static final String RUN = "call_service /lidar_app/set_running", PARAMS = "call_service /lidar_app/set_parameters";
    private ActivityController<RosLanderRadarActivity> controller;
    private RosLanderRadarActivity a;

    @Before
    public void setUp() {
        controller = Lander.start(RosLanderRadarActivity.class, "ROSLANDER_MECANUM_640_480", "call_service /lidar_app/enter");
        // Opening the screen sends the stored or starting parameters, here distance 0.5 and speed
        // 0.18, before any control is touched.
        next(PARAMS, "{\"data\":[0.5,90,0.18]}");
        a = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        TestRobot.stop();
    }

    @Test
    public void modesExcludeEachOtherAndTheLastOffStops() {
        SwitchButton avoid = a.findViewById(R.id.avoid_switch_button), follow = a.findViewById(R.id.follow_switch_button),
                alert = a.findViewById(R.id.alert_switch_button);
        avoid.setChecked(true);
        // The switch reports its change only after its slide has finished, so settle runs before
        // the test waits for the message.
        settle();
        next(RUN, "{\"data\":1}");
        follow.setChecked(true);
        settle();
        next(RUN, "{\"data\":2}");
        assertFalse(avoid.isChecked());
        alert.setChecked(true);
        settle();
        next(RUN, "{\"data\":3}");
        assertFalse(follow.isChecked());
        alert.setChecked(false);
        settle();
        next(RUN, "{\"data\":0}");
        // Turning a mode on turns the earlier one off from code, and that must not send a stop. So
        // across the whole log, exactly one data 0 call is expected, the one from the final manual
        // switch-off. The log is copied first so the stream is read from a fixed list.
        assertEquals(1, new ArrayList<>(TestRobot.robot.log).stream().filter(l -> l.startsWith("9090 " + RUN + " {\"data\":0}")).count());
    }

    @Test
    public void resumeTurnsTheAlertSwitchOff() {
        SwitchButton alert = a.findViewById(R.id.alert_switch_button);
        alert.setChecked(true);
        settle();
        next(RUN, "{\"data\":3}");
        // A pause and resume must leave every switch unchecked, so the checked state cannot drift
        // away from the lidar's mode.
        controller.pause().resume();
        settle();
        assertFalse(alert.isChecked());
    }

    @Test
    public void distanceAndSpeedAreSentOnReleaseAndKept() {
        SeekBar distance = a.findViewById(R.id.distance_seekbar), speed = a.findViewById(R.id.speed_seekbar);
        // setProgress alone sends nothing. Only onStopTrackingTouch, the lift of a finger, sends
        // the value. Progress 5 is expected to give a distance of 0.8.
        distance.setProgress(5);
        shadowOf(distance).getOnSeekBarChangeListener().onStopTrackingTouch(distance);
        next(PARAMS, "{\"data\":[0.8,90,0.18]}");
        speed.setProgress(80);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        next(PARAMS, "{\"data\":[0.8,90,0.32]}");
        // Speed progress 80 is expected to send 0.32 as the third value but to show and store 90,
        // while distance keeps the 0.8 from the earlier slide. Both values are kept in the
        // roslander preferences.
        assertEquals("0.8", ((TextView) a.findViewById(R.id.distance_tv)).getText().toString());
        assertEquals("90", ((TextView) a.findViewById(R.id.speed_tv)).getText().toString());
        SharedPreferences sp = a.getSharedPreferences("roslander", 0);
        assertEquals(0.8f, sp.getFloat("roslander_distance", 0), 0);
        assertEquals(90, sp.getInt("roslander_radar_speed", 0));
    }

    @Test
    public void heartbeatKeepsComing() {
        // Two heartbeats in a row show that it repeats rather than being sent once.
        next("call_service /lidar_app/heartbeat", "{\"data\":true}");
        next("call_service /lidar_app/heartbeat", "{\"data\":true}");
    }

    @Test
    public void exitLeavesTheLidarModeAndCloses() {
        a.findViewById(R.id.left_button).performClick();
        // The title bar's left button sends exit and then finishes the activity.
        next("call_service /lidar_app/exit");
        assertTrue(a.isFinishing());
    }
}
