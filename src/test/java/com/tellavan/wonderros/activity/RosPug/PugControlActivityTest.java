/*
 * Robolectric tests for the Pug quadruped control screen, opened with the local address so it
 * talks to the test robot. Touch gestures on the joystick, turn buttons, pose pad and height
 * slider should appear as velocity_move or pose messages. Each test reads the robot's log with
 * await, count or heights. The screen sends go_home once on opening, and setUp waits for it, so
 * every test starts from that state. Other tests cover the video stream, the photo button and the
 * title timer.
 */
package com.tellavan.wonderros.activity.RosPug;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PugControlActivityTest {

    /**
     * The rule supplies a photo folder whose files the photo test counts.
     */
    @Rule
    public PhotoFolder photos = new PhotoFolder();

    private PugControlActivity a;

    @Before
    public void setUp() {
        TestRobot.start("ROSpug");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PugControlActivity.class).putExtra("deviceip", "127.0.0.1");
        a = Robolectric.buildActivity(PugControlActivity.class, i).setup().get();
        TestRobot.await("call_service /puppy_control/go_home");
    }

    @After
    public void tearDown() {
        TestRobot.stop();
    }

    /** Touches view id at (fx, fy) of its size, and lifts unless up is false. */
    private void touch(int id, float fx, float fy, boolean up) {
        View v = a.findViewById(id);
        // fx and fy are fractions of the view's size, so 0.5, 0.5 is its centre whatever its
        // measured size.
        float x = v.getWidth() * fx, y = v.getHeight() * fy;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        if (up) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private long count(String part) {
        // The log is copied before it is streamed because the robot may still be adding lines.
        return new ArrayList<>(TestRobot.robot.log).stream().filter(l -> l.contains(part)).count();
    }

    @Test
    public void joystickWalksAtTheLevelShown() {
        // The test holds the stick without lifting it, so the walk command continues while the
        // level icon is checked.
        touch(R.id.hand_shake, 0.5f, 0.5f - 1 / 3f, false);   // straight up, full travel
        // Full upward travel gives x 15 with no sideways part.
        TestRobot.await("publish /puppy_control/velocity_move {\"x\":15,\"y\":0,");
        ImageView level = a.findViewById(R.id.level_speed);
        // Full travel shows the top level drawable, shake_scale_5.
        assertEquals(R.drawable.shake_scale_5, shadowOf(level.getDrawable()).getCreatedFromResId());
        View js = a.findViewById(R.id.hand_shake);
        js.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TestRobot.await("velocity_move {\"x\":0,\"y\":0,\"yaw_rate\":0}");
    }

    @Test
    public void turnButtonsSetYawWhileHeld() {
        touch(R.id.ibtn_left1, 0.5f, 0.5f, false);
        TestRobot.await("velocity_move {\"x\":0,\"y\":0,\"yaw_rate\":0.6}");
        // The right button gets a down and an up. Its -0.6 yaw replaces the left button's 0.6, and
        // the lift then sends yaw 0.
        touch(R.id.ibtn_right1, 0.5f, 0.5f, true);
        TestRobot.await("velocity_move {\"x\":0,\"y\":0,\"yaw_rate\":-0.6}");
        TestRobot.await("velocity_move {\"x\":0,\"y\":0,\"yaw_rate\":0}");
    }

    @Test
    public void aTurnEndedByACancelStops() {
        touch(R.id.ibtn_left1, 0.5f, 0.5f, false);
        TestRobot.await("velocity_move {\"x\":0,\"y\":0,\"yaw_rate\":0.6}");
        View left = a.findViewById(R.id.ibtn_left1);
        // A cancel, as when the system takes the gesture away, must stop the turn just as a lift
        // does.
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        TestRobot.await("velocity_move {\"x\":0,\"y\":0,\"yaw_rate\":0}");
    }

    @Test
    public void titleBackButtonStopsTheRobotBeforeLeaving() {
        touch(R.id.ibtn_left1, 0.5f, 0.5f, false);
        TestRobot.await("velocity_move {\"x\":0,\"y\":0,\"yaw_rate\":0.6}");
        // The back button sends a zero velocity before the activity finishes, so the robot does
        // not keep turning after the screen closes.
        a.findViewById(R.id.left_button).performClick();
        TestRobot.await("velocity_move {\"x\":0,\"y\":0,\"yaw_rate\":0}");
        assertTrue(a.isFinishing());
    }

    @Test
    public void padPitchesAndRollsAndVibratesAtTheLimit() {
        // A touch near the top centre of the pad hits the up arrow.
        touch(R.id.rcv_remote, 0.5f, 0.05f, true);             // up arrow: pitch +1 degree
        // One degree is sent in radians, 0.02 after rounding, with height staying at -13.
        TestRobot.await("publish /puppy_control/pose {\"roll\":0,\"pitch\":0.02,\"yaw\":0,\"height\":-13,");
        // Sixteen touches on the right arrow each ask for one more degree of roll.
        for (int n = 0; n < 16; n++) touch(R.id.rcv_remote, 0.95f, 0.5f, true);   // right arrow: roll +1 each
        // Fifteen degrees is about 0.26 rad, the last roll that is sent.
        TestRobot.await("pose {\"roll\":0.26,\"pitch\":0.02");
        TestRobot.idle(300);
        // The 16 poses are one pitch and fifteen rolls.
        assertEquals(16, count("publish /puppy_control/pose"));  // the 16th step, past 15 degrees, sends nothing
        // The step past the limit gives a 30 ms vibration instead of a pose.
        assertEquals(30, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void heightSliderStepsUpAndDown() {
        // A touch near the top of the slider steps the height from -13 to -13.2.
        touch(R.id.vertical_controller, 0.5f, 0.1f, true);
        TestRobot.await("pose {\"roll\":0,\"pitch\":0,\"yaw\":0,\"height\":-13.2,");
        TestRobot.idle(200);                                    // a timer tick between down and up may step once more
        List<Double> before = heights();
        touch(R.id.vertical_controller, 0.5f, 0.9f, true);
        for (int i = 0; i < 100 && heights().size() == before.size(); i++) TestRobot.idle(50);
        // A touch near the bottom steps back by 0.2 from whatever height was last sent. The loop
        // waits up to 5 seconds for that new pose.
        assertEquals(before.get(before.size() - 1) + 0.2, heights().get(before.size()), 1e-9);
    }

    /** The heights of the poses the robot has received, in order. */
    private static List<Double> heights() {
        List<Double> heights = new ArrayList<>();
        for (String line : new ArrayList<>(TestRobot.robot.log))
            if (line.contains("pose {")) heights.add(Double.parseDouble(line.replaceAll(".*\"height\":([-0-9.]+),.*", "$1")));
        return heights;
    }

    @Test
    public void middleButtonGoesHome() {
        a.findViewById(R.id.ibtn_middle1).performClick();
        TestRobot.idle(300);
        // One go_home comes from opening the screen and one from the middle button, so the count
        // is 2.
        assertEquals(2, count("call_service /puppy_control/go_home"));
    }

    @Test
    public void fullScreenShowsTheStreamAloneAndComesBack() {
        a.findViewById(R.id.fullscreen).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.fullscreen_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.video_layout).getVisibility());
        // Full screen hides the small video, loads the csi_camera stream into the full-screen view
        // and pauses the small view. Going back reverses each of these steps.
        assertEquals("http://127.0.0.1:8080/stream?topic=/csi_camera/image_rect_color",
                shadowOf((android.webkit.WebView) a.findViewById(R.id.fullscreen_video)).getLastLoadedUrl());
        assertTrue(shadowOf((android.webkit.WebView) a.findViewById(R.id.video)).wasOnPauseCalled());
        a.findViewById(R.id.fullscreen_back_button).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.fullscreen_layout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.video_layout).getVisibility());
        assertTrue(shadowOf((android.webkit.WebView) a.findViewById(R.id.fullscreen_video)).wasOnPauseCalled());
        assertTrue(shadowOf((android.webkit.WebView) a.findViewById(R.id.video)).wasOnResumeCalled());
    }

    @Test
    public void photoIsSavedAndReported() throws Exception {
        View video = a.findViewById(R.id.video);   // the host's WebView keeps no frame from layout: give it one
        // With mLeft and mTop at 0, these fields give the view a width of 640 and a height of 360,
        // so the capture has pixels to save.
        ReflectionHelpers.setField(View.class, video, "mRight", 640);
        ReflectionHelpers.setField(View.class, video, "mBottom", 360);
        a.findViewById(R.id.video_take_photo).performClick();
        // The toast joins the photo text with the photo folder path.
        assertEquals(a.getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, ShadowToast.getTextOfLatestToast());
        assertEquals(1, photos.count());
    }

    @Test
    public void titleHidesWhenItsCountRunsOut() throws Exception {
        Field f = PugControlActivity.class.getDeclaredField("cntTitle");
        f.setAccessible(true);
        // cntTitle is set through reflection to 500, which should hide the title within the 300 ms
        // that idle runs.
        f.setInt(a, 500);
        TestRobot.idle(300);
        assertEquals(View.GONE, a.findViewById(R.id.titleView).getVisibility());
    }
}
