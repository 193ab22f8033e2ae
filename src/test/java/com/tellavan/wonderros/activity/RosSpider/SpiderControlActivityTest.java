/*
 * Robolectric tests for the ROSpider control screen, built on SpiderScreenTest's start, view,
 * touch, tap and slideToEnd helpers. Walking and turning go to the traveling topic as gait,
 * stride, height, direction, rotation and time. Body pose changes go to pose_transform_euler. Each
 * test drives the controls and waits for messages containing the listed parts, and the last tests
 * cover the video stream and saving a photo.
 */
package com.tellavan.wonderros.activity.RosSpider;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.tellavan.wonderros.PhotoFolder;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.TestRobot;
import com.tellavan.wonderros.activity.SearchDeviceActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static com.tellavan.wonderros.TestRobot.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpiderControlActivityTest extends SpiderScreenTest {

    private static final String TRAVELING = "/rospider_controller/traveling";
    private static final String POSE = "/rospider_controller/pose_transform_euler";

    @Rule
    public PhotoFolder photos = new PhotoFolder();

    @Before
    public void setUp() {
        start(SpiderControlActivity.class);
        // Opening the screen sends gait -5 first, and every test starts after it.
        await("publish", TRAVELING, "\"gait\":-5");
    }

    @Test
    public void walkTurnGaitBodyAndCameraReachTheRobot() {
        ((SeekBar) view(R.id.step_margin_seekbar)).setProgress(30);
        ((SeekBar) view(R.id.step_height_seekbar)).setProgress(20);
        // Clicking ripple_layout selects gait 1 for the walk that follows.
        view(R.id.ripple_layout).performClick();
        View pad = view(R.id.hand_shakex);
        // A touch at the middle of the pad's left edge gives direction 1.57, a quarter turn in
        // radians.
        touch(pad, MotionEvent.ACTION_DOWN, 0, pad.getHeight() / 2f);
        // Step margin 30 and step height 20 are expected to give stride 40 and height 30, and the
        // starting speed gives a step time of 0.68.
        await(TRAVELING, "\"gait\":1", "\"stride\":40", "\"height\":30", "\"direction\":1.57", "\"time\":0.68");
        slideToEnd(view(R.id.speed_seekbar));
        // The speed bar at its end shortens the step time to 0.3 while the held walk keeps its
        // stride and direction.
        await(TRAVELING, "\"stride\":40", "\"direction\":1.57", "\"time\":0.3");
        touch(pad, MotionEvent.ACTION_UP, 0, 0);
        // Lifting the pad sends gait 0 with interrupt true, an immediate stop.
        await(TRAVELING, "{\"gait\":0,\"interrupt\":true}");
        view(R.id.triangle_layout).performClick();
        touch(view(R.id.ibtn_right1), MotionEvent.ACTION_DOWN, 1, 1);
        // After triangle_layout selects gait 2, holding the right button turns in place with
        // stride 0 and rotation -0.2512.
        await(TRAVELING, "\"gait\":2", "\"stride\":0", "\"rotation\":-0.2512");
        view(R.id.ibtn_middle1).performClick();
        // The middle button sends gait -2, interrupted, with a time of 1.
        await(TRAVELING, "{\"gait\":-2,\"interrupt\":true,\"time\":1}");
        View body = view(R.id.vertical_controller);
        touch(body, MotionEvent.ACTION_DOWN, 1, 1);
        // A touch at the top-left corner of the body slider raises the body 2 along z.
        await(POSE, "\"translation\":{\"x\":0,\"y\":0,\"z\":2}");
        View remote = view(R.id.rcv_remote);
        touch(remote, MotionEvent.ACTION_DOWN, remote.getWidth() - 1, remote.getHeight() / 2f);
        // The right edge of the remote pad tilts the body by 0.02 about x over 0.1 s.
        await(POSE, "\"rotation\":{\"x\":0.02,\"y\":0,\"z\":0},\"duration\":0.1");
        touch(remote, MotionEvent.ACTION_UP, remote.getWidth() - 1, remote.getHeight() / 2f);
        touch(remote, MotionEvent.ACTION_DOWN, remote.getWidth() / 2f, remote.getHeight() / 2f);
        touch(remote, MotionEvent.ACTION_UP, remote.getWidth() / 2f, remote.getHeight() / 2f);
        // A tap at the pad's centre sends gait -2 without an interrupt.
        await(TRAVELING, "{\"gait\":-2,\"interrupt\":false}");
        // The camera-left button turns the head by 0.05 about z.
        tap(view(R.id.camera_left_btn), 1, 1);
        await("/rospider_controller/set_head_relatively", "\"z\":0.05");
    }

    @Test
    public void aTurnEndedByACancelStopsTheRobot() {
        touch(view(R.id.ibtn_left1), MotionEvent.ACTION_DOWN, 1, 1);
        // The default gait turns left with rotation 0.1884 and no stride.
        await(TRAVELING, "\"stride\":0", "\"rotation\":0.1884");
        touch(view(R.id.ibtn_left1), MotionEvent.ACTION_CANCEL, 1, 1);
        await(TRAVELING, "{\"gait\":0,\"interrupt\":true}");
    }

    @Test
    public void aBodyTurnEndedByACancelStopsRepeating() {
        touch(view(R.id.z_minus), MotionEvent.ACTION_DOWN, 1, 1);
        await(POSE, "\"rotation\":{\"x\":0,\"y\":0,\"z\":0.04}");
        touch(view(R.id.z_minus), MotionEvent.ACTION_CANCEL, 1, 1);
        // The first idle lets any message already queued arrive. The count is taken only after
        // that, so the second idle can show that sending has stopped.
        TestRobot.idle(300);
        long sent = zTurnsSent();
        TestRobot.idle(300);
        assertEquals(sent, zTurnsSent());
    }

    private static long zTurnsSent() {
        // Counts the z 0.04 body turns, reading a copy of the log because the robot may still be
        // writing to it.
        return new ArrayList<>(TestRobot.robot.log).stream().filter(l -> l.contains("\"z\":0.04")).count();
    }

    @Test
    public void fullScreenShowsTheStreamAndComesBack() {
        view(R.id.fullscreen).performClick();
        assertEquals(View.VISIBLE, view(R.id.fullscreen_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.video_layout).getVisibility());
        String stream = "http://127.0.0.1:8080/stream?topic=/camera/rgb/image_raw";
        assertEquals(stream, shadowOf((WebView) view(R.id.fullscreen_video)).getLastLoadedUrl());
        assertTrue(shadowOf((WebView) view(R.id.video)).wasOnPauseCalled());
        view(R.id.fullscreen_back_button).performClick();
        assertEquals(View.GONE, view(R.id.fullscreen_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.video_layout).getVisibility());
        // Going back reloads the same stream into the small view.
        assertEquals(stream, shadowOf((WebView) view(R.id.video)).getLastLoadedUrl());
        assertTrue(shadowOf((WebView) view(R.id.fullscreen_video)).wasOnPauseCalled());
        assertTrue(shadowOf((WebView) view(R.id.video)).wasOnResumeCalled());
    }

    @Test
    public void photoIsSavedInThePhotoFolder() {
        // Robolectric's WebView never takes a size: give it the one a real one would have.
        ReflectionHelpers.setField(View.class, view(R.id.video), "mRight", 320);
        // With the frame set to 320 by 240, the capture has pixels to save, and the folder should
        // then hold one photo.
        ReflectionHelpers.setField(View.class, view(R.id.video), "mBottom", 240);
        view(R.id.video_take_photo).performClick();
        assertEquals(1, photos.count());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(SearchDeviceActivity.photofile_path));
    }
}
