/*
 * Robolectric tests for the RosLander tank screen, which drives the tracks through
 * /controller/cmd_vel and moves the arm joints through per-joint controllers. setUp waits for the
 * zero velocity and the joint5 value that opening the screen sends. Each test then drives the
 * joystick, turn buttons, speed bar, camera switch or tilt sensor, and checks the next velocity
 * text. The expected values are 0.36 linear and 2.17 angular at the starting speed.
 */
package com.tellavan.wonderros.activity.RosLander;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.webkit.WebView;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static com.tellavan.wonderros.activity.RosLander.Lander.next;
import static com.tellavan.wonderros.activity.RosLander.Lander.tap;
import static com.tellavan.wonderros.activity.RosLander.Lander.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RosLanderTankControlActivityTest {

    private static final String CMD = "/controller/cmd_vel";
    private ActivityController<RosLanderTankControlActivity> controller;
    private RosLanderTankControlActivity a;

    @Before
    public void setUp() {
        // The tank id makes Lander.start open this screen for a tracked base. The last part is a
        // piece of the first velocity message expected.
        controller = Lander.start(RosLanderTankControlActivity.class, "ROSLANDER_TANK_640_480", CMD, "\"x\":0,\"y\":0");
        next("/joint5_controller", "1.5");
        a = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        TestRobot.stop();
    }

    @Test
    public void joystickFourCodesDriveTheTracksAndTheSpeedBarResendsTheHeldOne() {
        View stick = a.findViewById(R.id.hand_shakex);
        touch(stick, ACTION_DOWN, 0.5f, 0f);                    // 0: ahead
        // The stick sends only four codes. Ahead gives linear x 0.36 with zero y.
        next(CMD, "\"x\":0.36,\"y\":0,");
        touch(stick, ACTION_MOVE, 1f, 0.5f);                    // 1: spin right, no linear part
        // Spinning right sends a zero linear part and an angular z of -2.17. The sign gives the
        // direction.
        next(CMD, "{\"x\":0,\"y\":0,\"z\":0},\"angular\":{\"x\":0,\"y\":0,\"z\":-2.17}");
        touch(stick, ACTION_MOVE, 0.5f, 1f);                    // 2: back
        next(CMD, "\"x\":-0.36,");
        touch(stick, ACTION_MOVE, 0f, 0.5f);                    // 3: spin left
        next(CMD, "\"z\":2.17}");
        ((SeekBar) a.findViewById(R.id.seekbar)).setProgress(40);
        // Moving the bar while the stick is held resends the held code at once. Progress 40 turns
        // the left spin 2.17 into 1.37.
        next(CMD, "\"z\":1.37}");
        touch(stick, ACTION_UP, 0f, 0.5f);
        // Lifting the stick sends an all-zero twist.
        next(CMD, "{\"x\":0,\"y\":0,\"z\":0},\"angular\":{\"x\":0,\"y\":0,\"z\":0}");
    }

    @Test
    public void turnButtonSpinIsKeptWhileTheStickDrives() {
        touch(a.findViewById(R.id.ibtn_left1), ACTION_DOWN, 0.5f, 0.5f);
        // Holding the left turn button spins at 2.17 before the stick is touched.
        next(CMD, "\"z\":2.17}");
        touch(a.findViewById(R.id.hand_shakex), ACTION_DOWN, 0.5f, 0f);
        // The stick adds forward motion without dropping the spin, so one message carries both x
        // 0.36 and z 2.17.
        next(CMD, "\"x\":0.36,", "\"z\":2.17}");
        touch(a.findViewById(R.id.ibtn_left1), ACTION_UP, 0.5f, 0.5f);
        // Letting go of the turn button clears only the angular part, and the stick's 0.36 forward
        // motion continues.
        next(CMD, "\"x\":0.36,", "\"angular\":{\"x\":0,\"y\":0,\"z\":0}");
    }

    @Test
    public void fullScreenStreamsTheCameraPickedLast() {
        // Switching cameras changes the topic that full screen then streams, here the
        // gemini_camera image.
        a.findViewById(R.id.camera_switch).performClick();
        a.findViewById(R.id.fullscreen).performClick();
        assertEquals("http://127.0.0.1:8080/stream?topic=/gemini_camera/rgb/image_raw&type=ros_compressed",
                shadowOf((WebView) a.findViewById(R.id.fullscreen_video)).getLastLoadedUrl());
    }

    @Test
    public void resumeResetsTheArmOnTheUiThread() throws InterruptedException {
        TestRobot.idle(100);                                    // the labels of the first reset are set
        tap(a.findViewById(R.id.right_5));
        next("/joint1_controller", "{\"data\":0.09,");
        int sent = TestRobot.robot.log.size();
        controller.pause().resume();                            // pause stops the tracks; the send thread stops them and hands the reset of six joints to the UI thread
        // Polls for up to about 8 seconds until two messages follow the arm tap. The sleep after
        // that checks that no further message arrives late.
        for (int i = 0; i < 800 && TestRobot.robot.log.size() < sent + 2; i++) Thread.sleep(10);
        Thread.sleep(300);
        assertEquals(sent + 2, TestRobot.robot.log.size());     // no joint is moved off the UI thread
        // The label for joint 5 still shows 5 until the UI thread runs the queued reset, which the
        // next call waits for.
        assertEquals("5", ((TextView) a.findViewById(R.id.slider5_value)).getText().toString());
        next("/joint5_controller");
        assertEquals("0", ((TextView) a.findViewById(R.id.slider5_value)).getText().toString());
    }

    @Test
    public void pauseClosesTheConnectionThatResumeOpened() {
        controller.pause();
        // client is read straight from the activity. After a pause it must report itself as
        // closed.
        assertFalse(a.client.isOpen());
    }

    @Test
    public void leavingWhileTiltDrivingStopsTheTracks() {
        // A gyroscope is registered with the shadow sensor manager, so switching tilt driving on
        // finds a sensor.
        shadowOf(a.getBaseContext().getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        ((SwitchButton) a.findViewById(R.id.switch_button)).setChecked(true);
        Lander.settle();
        // An orientation reading of -25 on the third axis counts as a forward tilt and gives 0.36
        // linear.
        a.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
                .setValues(new float[]{0, 0, -25}).setTimestamp(1).build());   // tilted forward
        next(CMD, "\"x\":0.36,");
        controller.pause();
        // Pausing while the tilt drive is running must send an all-zero twist, so the tracks do
        // not keep the last tilt command.
        next(CMD, "{\"x\":0,\"y\":0,\"z\":0},\"angular\":{\"x\":0,\"y\":0,\"z\":0}");
    }
}
