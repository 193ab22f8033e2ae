/*
 * Robolectric tests for ROSOrinControlActivity, run against a robot with the
 * ROSORIN_MECANUM_640_480 id. They cover driving on /controller/cmd_vel, the tilt switch, the arm
 * joint sliders and buttons, refusal of poses into the ground, camera pan by buttons and gestures,
 * photos and full screen. setUp waits for the first cmd_vel publish so tests start connected, and
 * tearDown takes the activity through pause, stop and destroy. touch and tap are package-visible
 * so the Acker test can share them.
 */
package com.tellavan.wonderros.activity.ROSOrin;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;


import com.suke.widget.SwitchButton;
import com.tellavan.wonderros.PhotoFolder;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.TestRobot;
import com.tellavan.wonderros.activity.SearchDeviceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ROSOrinControlActivityTest {

    @Rule
    public PhotoFolder photos = new PhotoFolder();
    private ActivityController<ROSOrinControlActivity> controller;
    private ROSOrinControlActivity activity;

    @Before
    public void setUp() {
        TestRobot.start("ROSORIN_MECANUM_640_480");
        Intent intent = new Intent().putExtra("deviceid", "ROSORIN_MECANUM_640_480").putExtra("deviceip", "127.0.0.1");
        controller = Robolectric.buildActivity(ROSOrinControlActivity.class, intent).setup();
        activity = controller.get();
        TestRobot.await("publish", "/controller/cmd_vel");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        TestRobot.stop();
    }

    /**
     * Coordinates are pixels. Down time is always 0, so the spacing of a gesture comes only from
     * the time argument.
     */
    static void touch(View v, int action, float x, float y, long time) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    /**
     * Down, then up 10 ms later, both at pixel (1,1).
     */
    static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 1, 1, 0);
        touch(v, MotionEvent.ACTION_UP, 1, 1, 10);
    }

    @Test
    public void joystickTurnButtonsSpeedBarAndTiltSwitchDrive() {
        View stick = activity.findViewById(R.id.hand_shakex);
        // The top centre of the stick is full forward, which is expected to give x 0.36.
        touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, 0, 0);
        TestRobot.await("/controller/cmd_vel", "{\"x\":0.36,\"y\":0,");
        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(90);
        TestRobot.await("/controller/cmd_vel", "{\"x\":0.45,\"y\":0,");
        assertEquals(100, activity.getSharedPreferences("rosorin", Context.MODE_PRIVATE).getInt("rosorin_speed", 0));
        // Released before the turn buttons, so their lines are not mixed with joystick motion.
        touch(stick, MotionEvent.ACTION_UP, 0, 0, 10);
        View left = activity.findViewById(R.id.ibtn_left1);
        touch(left, MotionEvent.ACTION_DOWN, 1, 1, 0);
        // Turning in place is expected to send x and y 0 with z 2.7, and the right button sends
        // -2.7.
        TestRobot.await("/controller/cmd_vel", "\"x\":0,\"y\":0,", "\"z\":2.7");
        touch(left, MotionEvent.ACTION_UP, 1, 1, 10);
        touch(activity.findViewById(R.id.ibtn_right1), MotionEvent.ACTION_DOWN, 1, 1, 0);
        TestRobot.await("/controller/cmd_vel", "\"z\":-2.7");

        SwitchButton tilt = activity.findViewById(R.id.switch_button);
        // No gyroscope is registered here. After a second of looper time the switch is expected to
        // turn itself off and show the no_support_gravity_control toast.
        tilt.setChecked(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.no_support_gravity_control), ShadowToast.getTextOfLatestToast());
        assertFalse(tilt.isChecked());
    }

    @Test
    public void leavingWhileTiltDrivingStopsTheCar() {
        // Registers a gyroscope so the tilt switch stays on, unlike in the test above.
        shadowOf(activity.getBaseContext().getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        ((SwitchButton) activity.findViewById(R.id.switch_button)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The sensor callback is called directly with an orientation event; a third value of -25
        // is expected to give x 0.36.
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
                .setValues(new float[]{0, 0, -25}).setTimestamp(1).build());   // tilted forward
        TestRobot.await("/controller/cmd_vel", "{\"x\":0.36,\"y\":0,");
        // Cleared so the await after pause can only match a message sent on leaving.
        TestRobot.robot.log.clear();
        controller.pause();
        // The expected line is a full zero twist, linear and angular alike.
        TestRobot.await("/controller/cmd_vel", "{\"x\":0,\"y\":0,\"z\":0},\"angular\":{\"x\":0,\"y\":0,\"z\":0}");
    }

    @Test
    public void armSlidersAndPlusMinusButtonsMoveTheJoints() {
        activity.findViewById(R.id.show_arm).performClick();
        TestRobot.idle(100);
        View slider = activity.findViewById(R.id.horizontal_controller5);
        touch(slider, MotionEvent.ACTION_DOWN, 1, 1, 0);
        // Slider 5 pressed at its left edge is expected to send joint1 -0.17 with duration 100.
        TestRobot.await("/joint1_controller/command_duration", "\"data\":-0.17", "\"duration\":100");
        touch(slider, MotionEvent.ACTION_UP, 1, 1, 10);
        TestRobot.idle(300);
        // The value is read 300 ms after release and must be the same 300 ms later, so nothing
        // keeps moving once the slider is let go.
        int held = Integer.parseInt(((TextView) activity.findViewById(R.id.slider5_value)).getText().toString());
        TestRobot.idle(300);
        assertEquals(String.valueOf(held), ((TextView) activity.findViewById(R.id.slider5_value)).getText().toString());

        // One tap is a display step of 5, sent as 0.09; a display of 10 is sent as 0.17 elsewhere
        // in these tests. right_3 and left_1 step in the negative direction.
        tap(activity.findViewById(R.id.right_4));
        TestRobot.await("/joint2_controller/command_duration", "\"data\":0.09");
        assertEquals("5", ((TextView) activity.findViewById(R.id.slider4_value)).getText().toString());
        tap(activity.findViewById(R.id.right_3));
        TestRobot.await("/joint3_controller/command_duration", "\"data\":-0.09");
        tap(activity.findViewById(R.id.left_1));
        TestRobot.await("/r_joint_controller/command_duration", "\"data\":-0.09");
        assertEquals("-5", ((TextView) activity.findViewById(R.id.slider1_value)).getText().toString());
    }

    @Test
    public void aPoseThatPutsTheArmIntoTheGroundIsRefused() {
        controller.windowFocusChanged(true); // as on a phone, once the window is laid out: the ground is measured
        activity.findViewById(R.id.show_arm).performClick();
        for (int i = 0; i < 18; i++) tap(activity.findViewById(R.id.right_4)); // upper arm flat
        for (int i = 0; i < 3; i++) tap(activity.findViewById(R.id.right_3)); // forearm down
        // The third tap would make -15, which is -0.26. It is refused, so the display stays at -10
        // and -0.26 never reaches the robot.
        TestRobot.await("/joint3_controller/command_duration", "\"data\":-0.17");
        assertEquals("-10", ((TextView) activity.findViewById(R.id.slider3_value)).getText().toString());
        TestRobot.idle(300);
        assertFalse(TestRobot.received("\"data\":-0.26"));
    }

    @Test
    public void cameraButtonsSwipeAndDoubleTapPanTheCamera() {
        tap(activity.findViewById(R.id.camera_right_btn));
        // The camera button moves joint1 as the base slider does, but with duration 20.
        TestRobot.await("/joint1_controller/command_duration", "\"data\":0.09", "\"duration\":20");
        View video = activity.findViewById(R.id.video);
        // A 200 px swipe to the right over 40 ms adds one more step, to 0.17.
        touch(video, MotionEvent.ACTION_DOWN, 50, 100, 0);
        touch(video, MotionEvent.ACTION_MOVE, 150, 100, 20);
        touch(video, MotionEvent.ACTION_UP, 250, 100, 40);
        TestRobot.await("/joint1_controller/command_duration", "\"data\":0.17", "\"duration\":20");
        // Advances the looper clock a second before the taps, which are timed from 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Two 10 ms taps 90 ms apart form a double tap, which is expected to centre joint1 at 0
        // with duration 1000.
        touch(video, MotionEvent.ACTION_DOWN, 100, 100, 1000);
        touch(video, MotionEvent.ACTION_UP, 100, 100, 1010);
        touch(video, MotionEvent.ACTION_DOWN, 100, 100, 1100);
        touch(video, MotionEvent.ACTION_UP, 100, 100, 1110);
        TestRobot.await("/joint1_controller/command_duration", "\"data\":0", "\"duration\":1000");
    }

    @Test
    public void cameraPanGoesOnFromWhereTheBaseButtonsLeftTheBase() {
        tap(activity.findViewById(R.id.right_5));
        // The base button puts joint1 at 0.09. The camera button then goes on to 0.17, and slider
        // 5 shows 10, so the two controls share one position.
        TestRobot.await("/joint1_controller/command_duration", "\"data\":0.09", "\"duration\":100");
        tap(activity.findViewById(R.id.camera_right_btn));
        TestRobot.await("/joint1_controller/command_duration", "\"data\":0.17", "\"duration\":20");
        assertEquals("10", ((TextView) activity.findViewById(R.id.slider5_value)).getText().toString());
    }

    @Test
    public void photoIsSavedInThePhotoFolder() throws Exception {
        // Robolectric's WebView takes no frame from layout; the photo needs a size
        ReflectionHelpers.setField(activity.findViewById(R.id.video), "mRight", 640);
        ReflectionHelpers.setField(activity.findViewById(R.id.video), "mBottom", 480);
        activity.findViewById(R.id.video_take_photo).performClick();
        // Lists the temporary folder set by the PhotoFolder rule; exactly one .jpg is expected.
        File[] saved = new File(SearchDeviceActivity.photofile_path).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertEquals(activity.getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, ShadowToast.getTextOfLatestToast());
        // Together with the line above, this means the resource text ends with a space before the
        // path.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" " + SearchDeviceActivity.photofile_path));
    }

    @Test
    public void fullScreenMovesTheStreamAndBackReturnsIt() {
        WebView video = activity.findViewById(R.id.video);
        String url = shadowOf(video).getLastLoadedUrl();
        // startsWith is used because the URL may carry more after the topic. Full screen must then
        // load exactly this URL.
        assertTrue(url, url.startsWith("http://127.0.0.1:8080/stream?topic=/depth_cam/rgb/image_raw"));
        activity.findViewById(R.id.fullscreen).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fullscreen_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.video_layout).getVisibility());
        assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.fullscreen_video)).getLastLoadedUrl());
        activity.findViewById(R.id.fullscreen_back_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.fullscreen_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_layout).getVisibility());
    }
}
