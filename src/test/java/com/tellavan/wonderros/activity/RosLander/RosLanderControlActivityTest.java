/*
 * Tests the RosLander control screen end to end. It covers driving the base by joystick, turn
 * buttons, speed bar and tilt, and moving the arm by sliders, plus and minus buttons and camera
 * buttons. It also covers refusing a pose below the ground, resetting the arm on leave and resume,
 * switching cameras, taking a photo and full screen. Each test starts once setUp has seen the
 * screen's opening lines, then asserts on later lines through next, which must find them in the
 * order asked. Joint labels count degrees while the joints receive radians to two places, so a
 * label of -36 goes out as -0.63.
 */
package com.tellavan.wonderros.activity.RosLander;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static com.tellavan.wonderros.activity.RosLander.Lander.next;
import static com.tellavan.wonderros.activity.RosLander.Lander.tap;
import static com.tellavan.wonderros.activity.RosLander.Lander.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RosLanderControlActivityTest {

    /**
     * CMD is the base's velocity topic; ASTRA is the default camera stream, and replacing astra
     * with gemini in it gives the other camera's stream.
     */
    private static final String CMD = "/controller/cmd_vel", ASTRA = "http://127.0.0.1:8080/stream?topic=/astra_camera/rgb/image_raw&type=ros_compressed";
    /**
     * photos.count() checks how many pictures the photo test left in the folder this rule
     * provides.
     */
    @Rule public PhotoFolder photos = new PhotoFolder();
    private ActivityController<RosLanderControlActivity> controller;
    private RosLanderControlActivity a;

    @Before
    public void setUp() {
        // The screen connects, stops the base, then sends the arm's reset pose (the claw joint last).
        controller = Lander.start(RosLanderControlActivity.class, "ROSLANDER_MECANUM_640_480", CMD, "\"x\":0,\"y\":0");
        // Waiting for this joint5 line with 1.5 makes each test begin after the whole reset pose
        // has been received.
        next("/joint5_controller", "1.5");
        a = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        TestRobot.stop();
    }

    private <T extends View> T v(int id) {
        return a.findViewById(id);
    }

    @Test
    public void joystickAngleDrivesTheBase() {
        View stick = v(R.id.hand_shakex);
        touch(stick, ACTION_DOWN, 0.5f, 0f);                    // 90 degrees: ahead
        // The trailing comma in "y":0, keeps the pattern from also matching a y of 0.36.
        next(CMD, "\"x\":0.36,\"y\":0,");
        touch(stick, ACTION_MOVE, 0f, 0.55f);                   // near 180: snapped, strafe left
        next(CMD, "\"x\":0,\"y\":0.36");
        touch(stick, ACTION_UP, 0f, 0.55f);
        // Lifting the finger sends zero x and y.
        next(CMD, "\"x\":0,\"y\":0,");
    }

    @Test
    public void turnButtonsSpinAndReleaseStops() {
        touch(v(R.id.ibtn_left1), ACTION_DOWN, 0.5f, 0.5f);
        // Left spins at z 2.17 and right at -2.17; the release is matched on an all-zero angular
        // block.
        next(CMD, "\"z\":2.17}");
        touch(v(R.id.ibtn_left1), ACTION_UP, 0.5f, 0.5f);
        next(CMD, "\"angular\":{\"x\":0,\"y\":0,\"z\":0}");
        touch(v(R.id.ibtn_right1), ACTION_DOWN, 0.5f, 0.5f);
        next(CMD, "\"z\":-2.17}");
    }

    @Test
    public void speedBarResendsTheHeldDirectionAndIsKept() {
        touch(v(R.id.hand_shakex), ACTION_DOWN, 0.5f, 0f);
        next(CMD, "\"x\":0.36");
        ((SeekBar) v(R.id.seekbar)).setProgress(40);
        next(CMD, "\"x\":0.23");
        assertEquals("50", ((TextView) v(R.id.tv_size1)).getText().toString());
        assertEquals(50, a.getSharedPreferences("roslander", 0).getInt("roslander_speed", 0));
    }

    @Test
    public void tiltSwitchWithoutGyroscopeToastsAndTurnsBack() {
        SwitchButton tilt = v(R.id.switch_button);
        // Robolectric lists no gyroscope unless one is added, so this path toasts and turns the
        // switch back. The first settle lets the toast appear and the second lets the switch fall
        // back; a stop is then sent.
        tilt.setChecked(true);
        Lander.settle();
        assertEquals(a.getString(R.string.no_support_gravity_control), ShadowToast.getTextOfLatestToast());
        Lander.settle();
        assertFalse(tilt.isChecked());
        next(CMD, "\"x\":0,\"y\":0,");
    }

    @Test
    public void tiltDrivesWhenTheGyroscopeExists() {
        SensorManager sm = (SensorManager) a.getBaseContext().getSystemService(SensorManager.class);
        // Adding a gyroscope to the base context's SensorManager lets the tilt switch stay on.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        ((SwitchButton) v(R.id.switch_button)).setChecked(true);
        Lander.settle();
        // Tilt values go straight to onSensorChanged through the tilt helper, so no real sensor
        // events are needed.
        tilt(0, -25);                                           // forward
        next(CMD, "\"x\":0.36,\"y\":0,");
        tilt(20, 0);                                            // left: strafe +y
        next(CMD, "\"x\":0,\"y\":0.36");
        tilt(0, 0);                                             // dead zone: stop
        next(CMD, "\"x\":0,\"y\":0,");
        tilt(0, -25);
        next(CMD, "\"x\":0.36,\"y\":0,");
        controller.pause();                                     // leaving stops the car
        next(CMD, "\"x\":0,\"y\":0,");
    }

    /**
     * Builds an orientation event whose values[1] is y and values[2] is z, and hands it to the
     * screen directly.
     */
    private void tilt(float y, float z) {
        a.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
                .setValues(new float[]{0, y, z}).setTimestamp(1).build());
    }

    @Test
    public void armSliderMovesItsJointWhileHeld() {
        v(R.id.show_arm).performClick();
        TestRobot.idle(100);
        View slider = v(R.id.horizontal_controller5);          // joint 1 (index 0)
        // Holding at 5% of the width pushes joint 1 toward its negative end. The first command is
        // -0.03 with a 0.02 duration and the next is -0.07, so the joint keeps stepping while
        // held.
        touch(slider, ACTION_DOWN, 0.05f, 0.5f);
        next("/joint1_controller", "{\"data\":-0.03,\"duration\":0.02}");
        next("/joint1_controller", "{\"data\":-0.07,");
        touch(slider, ACTION_UP, 0.05f, 0.5f);
        // The label is read after the release and again 300 ms later. Equal readings show the
        // movement stopped, and a value of -4 or less shows it took at least two steps.
        TestRobot.idle(150);
        String shown = ((TextView) v(R.id.slider5_value)).getText().toString();
        TestRobot.idle(300);
        assertEquals(shown, ((TextView) v(R.id.slider5_value)).getText().toString());
        assertTrue(shown, Integer.parseInt(shown) <= -4);
    }

    @Test
    public void plusMinusButtonsStepTheirJoint() {
        // Each tap steps a joint by 2 in its label: joint 1 goes from 0 to 2, which is sent as
        // 0.03.
        tap(v(R.id.right_5));
        next("/joint1_controller", "{\"data\":0.03,\"duration\":0.02}");
        tap(v(R.id.left_1));                                   // claw 48 -> 46
        next("/r_joint_controller", "{\"data\":0.8,");
        tap(v(R.id.right_6));                                  // the sixth runs reversed: 0 -> -2
        next("/joint5_controller", "{\"data\":-0.03,");
        assertEquals("46", ((TextView) v(R.id.slider1_value)).getText().toString());
        touch(v(R.id.right_4), ACTION_DOWN, 0.5f, 0.5f);       // held: repeats after 450 ms
        next("/joint2_controller", "{\"data\":-0.63,");        // -40 + 2 + 2 = -36
        touch(v(R.id.right_4), ACTION_UP, 0.5f, 0.5f);
    }

    @Test
    public void aPoseThatPutsTheArmIntoTheGroundIsRefused() {
        controller.windowFocusChanged(true); // as on a phone, once the window is laid out: the ground is measured
        v(R.id.show_arm).performClick();
        for (int i = 0; i < 25; i++) tap(v(R.id.left_4));      // upper arm flat: -40 -> -90
        // Seventy taps of 2 would take the forearm from 110 to -30. The label stops at -20, 65
        // steps down, so the remaining taps were refused.
        for (int i = 0; i < 70; i++) tap(v(R.id.left_3));      // forearm down from 110 until it meets the ground
        assertEquals("-20", ((TextView) v(R.id.slider3_value)).getText().toString());
    }

    @Test
    public void cameraButtonsTurnTheFirstJoint() {
        // The camera buttons reuse joint 1: left sends -0.03, and right brings it back to 0.
        tap(v(R.id.camera_left_btn));
        next("/joint1_controller", "{\"data\":-0.03,");
        tap(v(R.id.camera_right_btn));
        next("/joint1_controller", "{\"data\":0,");
        touch(v(R.id.camera_right_btn), ACTION_DOWN, 0.5f, 0.5f);
        next("/joint1_controller", "{\"data\":0.03,");           // repeats after 350 ms
        touch(v(R.id.camera_right_btn), ACTION_UP, 0.5f, 0.5f);
    }

    @Test
    public void leavingResetsTheArm() {
        tap(v(R.id.right_4));
        // One tap takes joint2 from -40 to -38, sent as -0.66. Leaving then sends -40 as -0.7 over
        // 1.5 s, with joint5 last, before the screen finishes.
        next("/joint2_controller", "{\"data\":-0.66,");
        v(R.id.left_button).performClick();
        next("/joint2_controller", "{\"data\":-0.7,\"duration\":1.5}");
        next("/joint5_controller", "\"duration\":1.5}");
        assertTrue(a.isFinishing());
    }

    @Test
    public void resumeResetsTheArmOnTheUiThread() throws InterruptedException {
        TestRobot.idle(100);                                    // the labels of the first reset are set
        tap(v(R.id.right_5));
        next("/joint1_controller", "{\"data\":0.03,");
        // The count taken here lets the wait below tell exactly how many lines the pause and
        // resume add.
        int sent = TestRobot.robot.log.size();
        controller.pause().resume();                            // pause stops the base; the send thread stops it and hands the reset of six joints to the UI thread
        for (int i = 0; i < 800 && TestRobot.robot.log.size() < sent + 2; i++) Thread.sleep(10);
        // The extra 300 ms gives any line sent off the UI thread time to arrive before the count
        // is checked.
        Thread.sleep(300);
        assertEquals(sent + 2, TestRobot.robot.log.size());     // no joint is moved off the UI thread
        // Thread.sleep does not run the main looper, so the reset is still queued and joint 1's
        // label still reads 2. After next has idled, the label is back at 0.
        assertEquals("2", ((TextView) v(R.id.slider5_value)).getText().toString());
        next("/joint5_controller");
        assertEquals("0", ((TextView) v(R.id.slider5_value)).getText().toString());
    }

    @Test
    public void cameraSwitchLoadsTheOtherCamera() {
        WebView video = v(R.id.video);
        assertEquals(ASTRA, shadowOf(video).getLastLoadedUrl());
        // Each click reloads the video after TestRobot.idle(800) and swaps the button image; a
        // second click returns to the first camera.
        v(R.id.camera_switch).performClick();
        TestRobot.idle(800);
        assertEquals(ASTRA.replace("astra", "gemini"), shadowOf(video).getLastLoadedUrl());
        assertEquals(R.drawable.camera2, shadowOf(((ImageButton) v(R.id.camera_switch)).getDrawable()).getCreatedFromResId());
        v(R.id.camera_switch).performClick();
        TestRobot.idle(800);
        assertEquals(ASTRA, shadowOf(video).getLastLoadedUrl());
    }

    @Test
    public void photoIsSavedAndTold() throws Exception {
        ReflectionHelpers.setField(View.class, v(R.id.video), "mRight", 640);   // Robolectric's WebView keeps no frame
        ReflectionHelpers.setField(View.class, v(R.id.video), "mBottom", 480);
        // The toast joins the saved-photo text with SearchDeviceActivity.photofile_path, and
        // exactly one file is expected in the rule's folder.
        v(R.id.video_take_photo).performClick();
        assertEquals(a.getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, ShadowToast.getTextOfLatestToast());
        assertEquals(1, photos.count());
    }

    @Test
    public void fullScreenShowsTheStreamAndComesBack() {
        // Full screen hides video_layout and loads the same stream into fullscreen_video. The back
        // button reverses the visibility, and the small video again holds the stream URL.
        v(R.id.fullscreen).performClick();
        assertEquals(View.VISIBLE, v(R.id.fullscreen_layout).getVisibility());
        assertEquals(View.GONE, v(R.id.video_layout).getVisibility());
        assertEquals(ASTRA, shadowOf((WebView) v(R.id.fullscreen_video)).getLastLoadedUrl());
        v(R.id.fullscreen_back_button).performClick();
        assertEquals(View.GONE, v(R.id.fullscreen_layout).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.video_layout).getVisibility());
        assertEquals(ASTRA, shadowOf((WebView) v(R.id.video)).getLastLoadedUrl());
    }
}
