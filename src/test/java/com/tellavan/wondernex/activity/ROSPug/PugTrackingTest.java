/*
 * Tests for the pug colour and line tracking screens, with helpers that the spider test reuses.
 * runTrackingJob follows one full job: enter the service, pick a point on the video, confirm and
 * get the colour back. It then checks the drawn colour circle, moves the threshold bar, starts and
 * stops running, waits for a heartbeat and exits. Native graphics mode is needed because the
 * circle is drawn into a bitmap and a pixel is read from it. open starts the robot with the given
 * id before building the screen, so one robot serves one screen.
 */
package com.tellavan.wondernex.activity.ROSPug;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.suke.widget.SwitchButton;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.TestRobot;
import com.tellavan.wonderros.activity.MainActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PugTrackingTest {

    @After
    public void tearDown() {
        TestRobot.stop();
    }

    /**
     * Idles 100 ms of main-looper time after setup so that a layout pass gives the views their
     * size.
     */
    public static <T extends Activity> T open(Class<T> screen, String deviceId) {
        TestRobot.start(deviceId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("deviceid", deviceId).putExtra("deviceip", "127.0.0.1");
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: the views get their size
        return activity;
    }

    /** Picks the blue lower left of the picture (red, green / blue, yellow), moves the threshold bar, runs and stops, waits for a heartbeat, leaves. */
    public static void runTrackingJob(Activity a, String service) {
        TestRobot.await("call_service", "/" + service + "/enter");
        // The video is sized from its parent box, so touch coordinates map onto the box's area.
        View pick = a.findViewById(R.id.choose_color_btn), video = a.findViewById(R.id.video), box = (View) video.getParent();
        video.setRight(box.getWidth()); // Robolectric's WebView measures and lays out to 0 x 0
        video.setBottom(box.getHeight());
        // The first click enters pick mode, the touches at (40, 400) place the picker, and the
        // second click confirms the point.
        pick.performClick();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            video.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 40, 400, 0));
        }
        pick.performClick();
        TestRobot.await("/" + service + "/set_target_color", "\"z\":0");
        TestRobot.await("/" + service + "/get_target_color");
        String success = a.getString(R.string.getting_color_success);
        // Polls up to 100 times 50 ms for the success toast after the colour is read back.
        for (int i = 0; i < 100 && !success.equals(ShadowToast.getTextOfLatestToast()); i++) TestRobot.idle(50);
        assertEquals(success, ShadowToast.getTextOfLatestToast());
        View circle = a.findViewById(R.id.color_circle);
        // Draws the circle into an ARGB_8888 bitmap; its centre pixel must be opaque pure blue.
        Bitmap drawn = Bitmap.createBitmap(circle.getWidth(), circle.getHeight(), Bitmap.Config.ARGB_8888);
        circle.draw(new Canvas(drawn));
        assertEquals(0xff0000ff, drawn.getPixel(circle.getWidth() / 2, circle.getHeight() / 2));

        ((SeekBar) a.findViewById(R.id.color_seekbar)).setProgress(50);
        TestRobot.await("/" + service + "/set_threshold", "0.55");
        SwitchButton running = a.findViewById(R.id.switch_button);
        // setChecked is used in place of toggle; each change has to send set_running with the new
        // value.
        running.setChecked(true);
        TestRobot.await("/" + service + "/set_running", "true");
        running.setChecked(false);
        TestRobot.await("/" + service + "/set_running", "false");
        TestRobot.await("/" + service + "/heartbeat");
        // The back button has to make the screen call exit on the service.
        a.findViewById(R.id.left_button).performClick();
        TestRobot.await("/" + service + "/exit");
    }

    @Test
    public void colourTrackingPicksThresholdRunsAndExits() {
        runTrackingJob(open(PugColorTrackingActivity.class, "ROSPUG_1"), "object_tracking");
    }

    @Test
    public void aPickDraggedOffTheVideoSendsThePointShown() {
        pickDraggedOffTheVideo(open(PugColorTrackingActivity.class, "ROSPUG_1"), "object_tracking");
    }

    @Test
    public void aLinePickDraggedOffTheVideoSendsThePointShown() {
        pickDraggedOffTheVideo(open(PugLineTrackingActivity.class, "ROSPUG_1"), "visual_patrol");
    }

    /** Drags the picker from the middle of the video to past its right edge, and confirms: the middle is sent. */
    private static void pickDraggedOffTheVideo(Activity a, String service) {
        TestRobot.await("/" + service + "/enter");
        View video = a.findViewById(R.id.video);
        video.setBottom(((View) video.getParent()).getHeight());
        // w is the width the video picture takes when scaled to the view's height at the
        // MainActivity.videoWidth to videoHeight ratio; y is 100 pixels below the view's middle.
        float w = video.getHeight() * MainActivity.videoWidth / MainActivity.videoHeight, y = video.getHeight() / 2f + 100;
        a.findViewById(R.id.choose_color_btn).performClick();
        // Down and the first move are at w/2, and the second move and up are 100 past w, beyond
        // the picture's right edge.
        float[] xs = {w / 2, w / 2, w + 100, w + 100};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) video.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], xs[i], y, 0));
        a.findViewById(R.id.choose_color_btn).performClick();
        // The point sent must be x 0.5, y 0.5, not where the finger was lifted.
        TestRobot.await("/" + service + "/set_target_color", "{\"x\":0.5,\"y\":0.5,");
    }

    @Test
    public void lineTrackingRunsOnVisualPatrol() {
        runTrackingJob(open(PugLineTrackingActivity.class, "ROSPUG_1"), "visual_patrol");
    }

    @Test
    public void ros2IdSwitchesLineTrackingToLineFollowing() {
        // With a ROS2 id, the line screen has to enter line_following, not visual_patrol, and
        // stream that service's image result.
        Activity a = open(PugLineTrackingActivity.class, "ROSPUG_ROS2_1.0");
        TestRobot.await("call_service", "/line_following/enter");
        assertEquals("http://127.0.0.1:8080/stream?topic=/line_following/image_result",
                shadowOf((android.webkit.WebView) a.findViewById(R.id.video)).getLastLoadedUrl());
    }
}
