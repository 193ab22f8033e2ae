/*
 * Robolectric tests for ROSOrinAckerControlActivity, run against a robot started with the
 * ROSORIN_ACKER_640_480 id. Throttle and steering touches must show up as /app/cmd_vel messages.
 * The hide button and a touch beside the video must hide and then bring back the title bar, and
 * full screen must swap which WebView is paused. The touch helper comes from
 * ROSOrinControlActivityTest and takes pixel coordinates. tearDown takes the activity through
 * pause, stop and destroy before stopping the robot.
 */
package com.tellavan.wonderros.activity.ROSOrin;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.TestRobot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.tellavan.wonderros.activity.ROSOrin.ROSOrinControlActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ROSOrinAckerControlActivityTest {

    private ActivityController<ROSOrinAckerControlActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        TestRobot.stop();
    }

    @Before
    public void setUp() {
        TestRobot.start("ROSORIN_ACKER_640_480");
        Intent intent = new Intent().putExtra("deviceid", "ROSORIN_ACKER_640_480").putExtra("deviceip", "127.0.0.1");
        controller = Robolectric.buildActivity(ROSOrinAckerControlActivity.class, intent).setup();
    }

    @Test
    public void throttleAndSteeringDriveOnAppCmdVel() {
        // The first /app/cmd_vel publish shows the activity is connected before any touch is sent.
        TestRobot.await("publish", "/app/cmd_vel");
        View throttle = controller.get().findViewById(R.id.vertical_controller);
        // A touch at (1,1), the top-left of the throttle, is expected to give x 0.36 with no turn.
        touch(throttle, MotionEvent.ACTION_DOWN, 1, 1, 0);
        TestRobot.await("/app/cmd_vel", "{\"x\":0.36,", "\"z\":0}");
        View steering = controller.get().findViewById(R.id.acker_turn);
        // Steering held at its left edge adds z 0.55 while the throttle stays at 0.36.
        touch(steering, MotionEvent.ACTION_DOWN, 0, 1, 0);
        TestRobot.await("/app/cmd_vel", "{\"x\":0.36,", "\"z\":0.55}");
        // Moving to the bottom pixel row of the throttle reverses x to -0.36, and the steering is
        // kept.
        touch(throttle, MotionEvent.ACTION_DOWN, 1, throttle.getHeight() - 1, 0);
        TestRobot.await("/app/cmd_vel", "{\"x\":-0.36,", "\"z\":0.55}");
        // Releasing the steering returns z to 0 while the reverse throttle is kept.
        touch(steering, MotionEvent.ACTION_UP, 0, 1, 10);
        TestRobot.await("/app/cmd_vel", "{\"x\":-0.36,", "\"z\":0}");
    }

    @Test
    public void aTouchBesideTheVideoBringsBackTheHiddenTitleBar() {
        View title = controller.get().findViewById(R.id.titleView);
        controller.get().findViewById(R.id.hide_view).performClick();
        assertEquals(View.GONE, title.getVisibility());
        View video = controller.get().findViewById(R.id.video), screen = controller.get().findViewById(android.R.id.content);
        // Centres the video horizontally in its parent using the measured width. For example, a
        // parent 1280 wide and a video 640 wide give left = 320.
        int left = (((View) video.getParent()).getWidth() - video.getMeasuredWidth()) / 2; // Robolectric's WebView
        video.setLeft(left);                                                             // keeps no frame: give it
        video.setRight(left + video.getMeasuredWidth());                                 // the measured one
        video.setBottom(video.getMeasuredHeight());
        // x = 2 lies left of the centred video, so this touch lands beside it, a third of the way
        // down the screen.
        touch(screen, MotionEvent.ACTION_DOWN, 2, screen.getHeight() / 3f, 0);
        assertEquals(View.VISIBLE, title.getVisibility());
    }

    @Test
    public void fullScreenAndBackPauseOnlyTheHiddenVideoAndResumeTheShownOne() {
        WebView video = controller.get().findViewById(R.id.video), full = controller.get().findViewById(R.id.fullscreen_video);
        controller.get().findViewById(R.id.fullscreen).performClick();
        // Pause and resume flags stay set once called, so after back the check is on the opposite
        // pair.
        assertTrue(shadowOf(video).wasOnPauseCalled() && shadowOf(full).wasOnResumeCalled());
        controller.get().findViewById(R.id.fullscreen_back_button).performClick();
        assertTrue(shadowOf(full).wasOnPauseCalled() && shadowOf(video).wasOnResumeCalled());
    }
}
