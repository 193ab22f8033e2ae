/*
 * Tests the ROSOrin lidar screen: its mode switches, its distance and speed bars, its heartbeat
 * and its exit. setUp opens the screen and waits for the enter and set_parameters service calls,
 * so every test starts after those have gone out. tearDown ends the screen before stopping
 * TestRobot. check flips a switch and advances the main looper's clock, and count scans the
 * received lines for a topic.
 */
package com.tellavan.wonderros.activity.ROSOrin;

import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import com.suke.widget.SwitchButton;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.TestRobot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ROSOrinRadarActivityTest {

    private ActivityController<ROSOrinRadarActivity> controller;
    private ROSOrinRadarActivity activity;

    @Before
    public void setUp() {
        TestRobot.start("ROSORIN_MECANUM_640_480");
        Intent intent = new Intent().putExtra("deviceid", "ROSORIN_MECANUM_640_480").putExtra("deviceip", "127.0.0.1");
        controller = Robolectric.buildActivity(ROSOrinRadarActivity.class, intent).setup();
        activity = controller.get();
        TestRobot.await("call_service", "/lidar_app/enter");
        TestRobot.await("call_service", "/lidar_app/set_parameters");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        TestRobot.stop();
    }

    /**
     * Idling one second of the Robolectric clock lets the switch's posted work and animation
     * finish before the caller checks what was sent.
     */
    private SwitchButton check(int id, boolean on) {
        SwitchButton sw = activity.findViewById(id);
        sw.setChecked(on);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return sw;
    }

    private static int count(String part) {
        int n = 0;
        // The log is copied first so the loop reads a fixed snapshot while lines may still be
        // added; a line holding the text twice still counts once.
        for (String line : new ArrayList<>(TestRobot.robot.log)) {
            n += line.contains(part) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void switchesSetTheRunningMode() {
        // Each switch selects a mode: avoid sends 1, follow 2 and alert 3. Selecting one turns the
        // checked one off, as the follow step shows for avoid.
        check(R.id.avoid_switch_button, true);
        TestRobot.await("/lidar_app/set_running", "{\"data\":1}");
        SwitchButton avoid = activity.findViewById(R.id.avoid_switch_button);
        check(R.id.follow_switch_button, true);
        TestRobot.await("/lidar_app/set_running", "{\"data\":2}");
        assertFalse(avoid.isChecked());
        check(R.id.alert_switch_button, true);
        TestRobot.await("/lidar_app/set_running", "{\"data\":3}");
        // Moving straight from follow to alert sends no 0 in between; 0 goes out only when the
        // alert switch itself is turned off.
        assertFalse(TestRobot.received("/lidar_app/set_running", "{\"data\":0}"));
        check(R.id.alert_switch_button, false);
        TestRobot.await("/lidar_app/set_running", "{\"data\":0}");
    }

    @Test
    public void resumeTurnsTheAlertSwitchOffLikeTheOthers() {
        SwitchButton alert = check(R.id.alert_switch_button, true);
        // After a pause and resume, the alert switch is expected to read off once the looper has
        // run.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(alert.isChecked());
    }

    @Test
    public void distanceAndSpeedBarsSendTheParameters() {
        SeekBar distance = activity.findViewById(R.id.distance_seekbar);
        // Progress 5 on the distance bar gives the first parameter 0.8. Speed progress 90 later
        // sets the third parameter to 0.35, while 0.8 and the middle 90 stay.
        distance.setProgress(5);
        // The listener's onStopTrackingTouch is called as a lifted finger would call it, and only
        // then are the parameters awaited.
        shadowOf(distance).getOnSeekBarChangeListener().onStopTrackingTouch(distance);
        TestRobot.await("/lidar_app/set_parameters", "[0.8,90,0.18]");
        SeekBar speed = activity.findViewById(R.id.speed_seekbar);
        speed.setProgress(90);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        TestRobot.await("/lidar_app/set_parameters", "[0.8,90,0.35]");
        // The chosen distance is also kept in the rosorin preferences under rosorin_distance.
        assertEquals(0.8f, activity.getSharedPreferences("rosorin", 0).getFloat("rosorin_distance", 0), 0.001);
    }

    @Test
    public void heartbeatGoesOutEveryTwoSeconds() {
        int first = count("/lidar_app/heartbeat");
        // 2.5 s of idling covers at least one two-second heartbeat beyond the count taken before.
        TestRobot.idle(2500);
        assertTrue(count("/lidar_app/heartbeat") > first);
    }

    @Test
    public void backButtonExitsTheService() {
        activity.findViewById(R.id.left_button).performClick();
        TestRobot.await("call_service", "/lidar_app/exit");
        assertTrue(activity.isFinishing());
    }
}
