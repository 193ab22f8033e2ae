package com.tellavan.wonderros.activity.AiNex;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AiNexControlActivityTest {

    @Rule
    public PhotoFolder photos = new PhotoFolder();

    /**
     * Prefixes of the lines the robot logs for walking parameters, walking commands, head pan and
     * head tilt. Tests append the JSON they expect.
     */
    private static final String WALK = "publish /app/set_walking_param ";
    private static final String WALK_CMD = "call_service /walking/command {\"command\":";
    private static final String PAN = "publish /head_pan_controller/command ";
    private static final String TILT = "publish /head_tilt_controller/command ";
    private ActivityController<AiNexControlActivity> ctl;
    private AiNexControlActivity a;

    @Before
    public void setUp() {
        TestRobot.start("AiNex");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AiNexControlActivity.class).putExtra("deviceip", "127.0.0.1");
        ctl = Robolectric.buildActivity(AiNexControlActivity.class, i).setup();
        a = ctl.get();
        // Waiting here keeps the first assertion of each test from racing the app's first call.
        TestRobot.await("call_service /app/enter {\"data\":1}");
    }

    @After
    public void tearDown() {
        TestRobot.stop();
    }

    /** Sends one touch event of the given action at (fx, fy) of view id's size. */
    private void touch(int id, int action, float fx, float fy) {
        View v = a.findViewById(id);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.getWidth() * fx, v.getHeight() * fy, 0));
    }

    /** Sends an event to the video view at time t (ms) and point (x, y). */
    private void video(int action, long t, float x, float y) {
        a.findViewById(R.id.video).dispatchTouchEvent(MotionEvent.obtain(1000, 1000 + t, action, x, y, 0));
    }

    /**
     * Sends four events over 50 ms: down, two moves through the midpoint, then up. For example,
     * (100,300) to (100,100) is a 200 px swipe up.
     */
    private void swipe(float x1, float y1, float x2, float y2) {
        video(MotionEvent.ACTION_DOWN, 0, x1, y1);
        video(MotionEvent.ACTION_MOVE, 20, (x1 + x2) / 2, (y1 + y2) / 2);
        video(MotionEvent.ACTION_MOVE, 40, x2, y2);
        video(MotionEvent.ACTION_UP, 50, x2, y2);
    }

    @Test
    public void joystickAndTurnButtonsStartAndStopWalking() {
        touch(R.id.hand_shake, MotionEvent.ACTION_DOWN, 0.5f, 0.1f);
        // A press near the top of the joystick is expected to send x 0.02 with speed 3 and height
        // 0.025, followed by a separate start command.
        TestRobot.await(WALK + "{\"speed\":3,\"height\":0.025,\"x\":0.02,\"y\":0,\"angle\":0}");
        TestRobot.await(WALK_CMD + "\"start\"}");
        touch(R.id.hand_shake, MotionEvent.ACTION_UP, 0.5f, 0.1f);
        TestRobot.await(WALK_CMD + "\"stop\"}");
        // Cleared so that the count of walking commands below covers only the turn sequence.
        TestRobot.robot.log.clear();
        touch(R.id.ibtn_left1, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        TestRobot.await(WALK + "{\"speed\":3,\"height\":0.025,\"x\":0,\"y\":0,\"angle\":5}");
        TestRobot.await(WALK_CMD + "\"start\"}");
        touch(R.id.hand_shake, MotionEvent.ACTION_DOWN, 0.9f, 0.5f);   // right while turning: no second start
        touch(R.id.ibtn_left1, MotionEvent.ACTION_UP, 0.5f, 0.5f);     // joystick still held: keep walking
        TestRobot.await(WALK + "{\"speed\":3,\"height\":0.025,\"x\":0,\"y\":-0.015,\"angle\":0}");
        // Exactly one walking command is expected for the whole turn sequence: holding the
        // joystick while turning, then releasing the turn button, must send neither a second start
        // nor a stop.
        assertEquals(1, new ArrayList<>(TestRobot.robot.log).stream().filter(l -> l.contains(WALK_CMD)).count());
        touch(R.id.ibtn_right1, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        // Right turn pressed while the joystick still holds right gives angle -5 with y unchanged
        // at -0.015.
        TestRobot.await("\"x\":0,\"y\":-0.015,\"angle\":-5}");
    }

    @Test
    public void speedBarIsSavedAndSentWhileMoving() {
        SeekBar bar = a.findViewById(R.id.speed_seekbar);
        // At progress 0 with nothing moving, the test expects no walking message at all.
        bar.setProgress(0);                                            // idle: nothing sent
        TestRobot.idle(100);
        assertFalse(TestRobot.received(WALK));
        // At progress 0 a right turn sends speed 1, and at progress 3 it sends speed 4. The 4 is
        // also stored under ainex_move_speed in the ainex preferences.
        touch(R.id.ibtn_right1, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        TestRobot.await(WALK + "{\"speed\":1,");
        bar.setProgress(3);
        TestRobot.await(WALK + "{\"speed\":4,\"height\":0.025,\"x\":0,\"y\":0,\"angle\":-5}");
        assertEquals(4, a.getSharedPreferences("ainex", 0).getInt("ainex_move_speed", 0));
    }

    @Test
    public void heightStepsByControllerAndSeekBarWithinBounds() {
        touch(R.id.vertical_controller, MotionEvent.ACTION_DOWN, 0.5f, 0.1f);   // held up: lower to 0.015
        TestRobot.await(WALK + "{\"speed\":3,\"height\":0.015,");
        touch(R.id.vertical_controller, MotionEvent.ACTION_UP, 0.5f, 0.1f);
        touch(R.id.verticalSeekBar, MotionEvent.ACTION_DOWN, 0.5f, 0.99f);     // dragged down: raise to 0.06
        TestRobot.await(WALK + "{\"speed\":3,\"height\":0.06,");
        touch(R.id.verticalSeekBar, MotionEvent.ACTION_UP, 0.5f, 0.99f);
        TestRobot.idle(300);
        // After both releases, 300 ms more must not step past either bound: height 0.01 is below
        // 0.015 and 0.065 is above 0.06.
        assertFalse(TestRobot.received("\"height\":0.01,") || TestRobot.received("\"height\":0.065"));
    }

    @Test
    public void cameraButtonsPanAndTiltWhileHeld() {
        touch(R.id.camera_left_btn, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        // await accepts any matching line, so other pan lines logged while the button is held do
        // not fail the test.
        TestRobot.await(PAN + "{\"duration\":0.05,\"position\":0.2}");
        touch(R.id.camera_left_btn, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        touch(R.id.camera_down_btn, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        TestRobot.await(TILT + "{\"duration\":0.05,\"position\":-0.1}");
        touch(R.id.camera_down_btn, MotionEvent.ACTION_UP, 0.5f, 0.5f);
    }

    @Test
    public void swipesMoveTheHeadAndDoubleTapResetsIt() {
        swipe(100, 300, 100, 100);                                     // up: tilt +0.1
        TestRobot.await(TILT + "{\"duration\":0.05,\"position\":0.1}");
        swipe(300, 100, 100, 100);                                     // left: pan +0.1
        TestRobot.await(PAN + "{\"duration\":0.05,\"position\":0.1}");
        // Two taps of 50 ms each, with 100 ms between the first up and the second down, are
        // expected to act as a double tap. That sends pan and tilt to position 0 with duration 1.
        video(MotionEvent.ACTION_DOWN, 1000, 100, 100);
        video(MotionEvent.ACTION_UP, 1050, 100, 100);
        video(MotionEvent.ACTION_DOWN, 1150, 100, 100);
        video(MotionEvent.ACTION_UP, 1200, 100, 100);
        TestRobot.await(PAN + "{\"duration\":1,\"position\":0}");
        TestRobot.await(TILT + "{\"duration\":1,\"position\":0}");
    }

    @Test
    public void actionsMenuGreetsAndRunsACustomAction() {
        a.findViewById(R.id.bt_1).performClick();
        // The latest dialog is the actions menu just opened; its bt1 publishes greet.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt1).performClick();
        TestRobot.await("publish /app/set_action {\"data\":\"greet\"}");
        a.findViewById(R.id.bt_1).performClick();
        // bt3 opens a second dialog whose typed name is published as the action.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt3).performClick();
        Dialog custom = ShadowDialog.getLatestDialog();
        ((EditText) custom.findViewById(R.id.custom_action_edit)).setText("wave");
        custom.findViewById(R.id.custom_action_confirm).performClick();
        TestRobot.await("publish /app/set_action {\"data\":\"wave\"}");
    }

    @Test
    public void instructionsPictureFollowsTheLocale() {
        a.findViewById(R.id.bt_2).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // getCreatedFromResId shows which drawable the ImageView was given. In the default locale
        // it is the _en picture.
        assertEquals(R.drawable.ainex_instructions_dialog_en, shadowOf(((ImageView) d.findViewById(R.id.im1)).getDrawable()).getCreatedFromResId());
        d.findViewById(R.id.bt1).performClick();
        // Dismissed first, so that the next latest dialog is a new one.
        assertFalse(d.isShowing());
        Configuration c = new Configuration(a.getResources().getConfiguration());
        c.setLocale(Locale.SIMPLIFIED_CHINESE);
        // Switches the activity's resources to simplified Chinese in place, without recreating the
        // activity. The next dialog must then show the picture without the _en suffix.
        a.getResources().updateConfiguration(c, a.getResources().getDisplayMetrics());
        a.findViewById(R.id.bt_2).performClick();
        d = ShadowDialog.getLatestDialog();
        assertEquals(R.drawable.ainex_instructions_dialog, shadowOf(((ImageView) d.findViewById(R.id.im1)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void reInitPostureEntersMode7() {
        a.findViewById(R.id.bt_3).performClick();
        TestRobot.await("call_service /app/enter {\"data\":7}");
    }

    @Test
    public void attentionCallsInitPoseAndResetsHeight() {
        touch(R.id.vertical_controller, MotionEvent.ACTION_DOWN, 0.5f, 0.9f);
        // A touch near the bottom raises the height; await matches the step to 0.03.
        TestRobot.await("\"height\":0.03,");
        touch(R.id.vertical_controller, MotionEvent.ACTION_UP, 0.5f, 0.9f);
        TestRobot.idle(100);                                           // steps already posted run first
        // The middle button calls init_pose. The next walking message is back at height 0.025,
        // which shows the height was reset.
        a.findViewById(R.id.ibtn_middle1).performClick();
        TestRobot.await("call_service /walking/init_pose {}");
        touch(R.id.ibtn_left1, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        TestRobot.await(WALK + "{\"speed\":3,\"height\":0.025,\"x\":0,\"y\":0,\"angle\":5}");
    }

    @Test
    public void fullScreenShowsTheStreamAloneAndComesBack() {
        ShadowWebView video = shadowOf((WebView) a.findViewById(R.id.video));
        ShadowWebView full = shadowOf((WebView) a.findViewById(R.id.fullscreen_video));
        a.findViewById(R.id.fullscreen).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.fullscreen_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.video_layout).getVisibility());
        // The full screen WebView loads port 8080 of the device IP with the image_result topic.
        assertEquals("http://127.0.0.1:8080/stream?topic=/app/image_result", full.getLastLoadedUrl());
        // The hidden WebView is paused and the shown one resumed; back swaps both.
        assertTrue(video.wasOnPauseCalled() && full.wasOnResumeCalled());
        a.findViewById(R.id.fullscreen_back_button).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.fullscreen_layout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.video_layout).getVisibility());
        assertTrue(full.wasOnPauseCalled() && video.wasOnResumeCalled());
    }

    @Test
    public void photoIsSavedAndReported() throws Exception {
        View video = a.findViewById(R.id.video);   // the host's WebView keeps no frame from layout: give it one
        // Left and top stay 0, so the frame becomes 640 by 360.
        ReflectionHelpers.setField(View.class, video, "mRight", 640);
        ReflectionHelpers.setField(View.class, video, "mBottom", 360);
        a.findViewById(R.id.video_take_photo).performClick();
        // The toast is the string resource followed by the photo path, which here is the temporary
        // folder set by the PhotoFolder rule.
        assertEquals(a.getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, ShadowToast.getTextOfLatestToast());
        assertEquals(1, photos.count());
    }

    @Test
    public void heartbeatWhileShownAndMode0OnPause() {
        // The heartbeat is expected while the activity is shown, and pausing it sends enter with
        // data 0.
        TestRobot.await("call_service /app/heartbeat {\"data\":true}");
        ctl.pause();
        TestRobot.await("call_service /app/enter {\"data\":0}");
    }
}
