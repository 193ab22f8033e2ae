/*
 * Robolectric tests that drive the AiTony function screens against a TestRobot started as "AITONY"
 * and check the command lines it logs. Each test opens a screen through open, then toggles the
 * switch, swipes or taps the video, or clicks buttons, and waits with TestRobot.await for the
 * matching line. The robot and its log are shared by every step of a test. That is why the loop
 * clears the log before each screen and count reads a copy of it. setUp and tearDown start and
 * stop the robot around every test.
 */
package com.tellavan.wondernex.activity.AiTony;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.suke.widget.SwitchButton;
import com.tellavan.wonderros.PhotoFolder;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.TestRobot;
import com.tellavan.wonderros.activity.SearchDeviceActivity;
import com.tellavan.wondernex.activity.AiTony.LargeMode.DialogueActivity;
import com.tellavan.wondernex.activity.AiTony.LargeMode.KickBallActivity;
import com.tellavan.wondernex.activity.AiTony.LargeMode.SceneRecognitionActivity;
import com.tellavan.wondernex.activity.AiTony.LargeMode.TrackingActivity;
import com.tellavan.wondernex.activity.AiTony.LargeMode.VoiceControlActivity;
import com.tellavan.wondernex.activity.AiTony.LargeMode.WeatherActivity;
import com.tellavan.wondernex.component.NormalInstructionDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AiTonyScreensTest {

    /**
     * Rule whose count() tells how many photos were saved; only the photo test reads it.
     */
    @Rule
    public PhotoFolder photos = new PhotoFolder();

    @Before
    public void setUp() {
        TestRobot.start("AITONY");
    }

    @After
    public void tearDown() {
        TestRobot.stop();
    }

    /**
     * setup() carries the screen through create, start and resume, and the idle runs posted
     * main-looper work so the screen's first commands go out before any await.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        Intent intent = new Intent().putExtra("deviceid", "AITONY").putExtra("deviceip", "127.0.0.1");
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * Each call reverses the switch, so two calls in a row first start and then stop the function.
     */
    private static void toggle(Activity a) {
        ((SwitchButton) a.findViewById(R.id.switch_button)).toggle(false);
    }

    @Test
    public void eachFunctionScreenLoadsStartsStopsBeatsAndUnloads() {
        // Each row pairs a screen with the number its LoadFunc must carry; for example
        // KickBallActivity has to send "9030 LoadFunc [15]".
        Object[][] screens = {{DialogueActivity.class, 13}, {KickBallActivity.class, 15}, {SceneRecognitionActivity.class, 17},
                {TrackingActivity.class, 16}, {VoiceControlActivity.class, 14}, {WeatherActivity.class, 12},
                {AiTony_Label_Recognition_Activity.class, 7}, {AiTony_Face_Recognition_Activity.class, 6}};
        for (Object[] s : screens) {
            // Without this clear, an await for the next screen could match a line left by the
            // previous one.
            TestRobot.robot.log.clear();
            ActivityController<? extends Activity> c = open((Class<? extends Activity>) s[0]);
            TestRobot.await("9030 LoadFunc [" + s[1] + "]");
            toggle(c.get());
            TestRobot.await("9030 StartFunc []");
            toggle(c.get());
            TestRobot.await("9030 StopFunc []");
            // The heartbeat is awaited after StopFunc, so beats must keep coming while the screen
            // stays open with the function stopped.
            TestRobot.await("9030 Heartbeat []");
            c.get().onBackPressed();
            // The whole lifecycle is run down before UnloadFunc is awaited, so the line may come
            // from any of pause, stop or destroy.
            c.pause().stop().destroy();
            TestRobot.await("9030 UnloadFunc []");
        }
    }

    /**
     * Pausing must unload function 11; resuming must load it again and start it again without
     * another toggle, because the switch was left on.
     */
    @Test
    public void upDownLoadsElevenThenReloadsElevenAndRestartsAfterAPause() {
        ActivityController<AiTony_Up_Down_Activity> c = open(AiTony_Up_Down_Activity.class);
        TestRobot.await("9030 LoadFunc [11]");
        toggle(c.get());
        TestRobot.await("9030 StartFunc []");
        TestRobot.await("9030 Heartbeat []");
        // The log is cleared so that the order check below sees only the lines sent after the
        // pause.
        TestRobot.robot.log.clear();
        c.pause();
        TestRobot.await("9030 UnloadFunc []");
        c.resume();
        TestRobot.await("9030 LoadFunc [11]");
        TestRobot.await("9030 StartFunc []");
        // The log is copied before joining it, and the joined text becomes the assertion message.
        String sent = String.join("\n", new ArrayList<>(TestRobot.robot.log));
        // Both lines are already awaited, so both indexOf calls find a position and only their
        // order is tested.
        assertTrue(sent, sent.indexOf("LoadFunc [11]") < sent.indexOf("StartFunc"));
        toggle(c.get());
        TestRobot.await("9030 StopFunc []");
    }

    /**
     * Makes a vertical drag at x 100: down at fromY, a move halfway, and up 20 ms later at toY. It
     * then lets 400 ms pass and idles the looper, so work the screen posted with a delay also
     * runs.
     */
    private static void swipe(View v, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, toY, 0));
        SystemClock.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts the log lines that contain part, reading a copy so the robot can keep appending while
     * it loops.
     */
    private static int count(String part) {
        int n = 0;
        for (String line : new ArrayList<>(TestRobot.robot.log)) if (line.contains(part)) n++;
        return n;
    }

    /**
     * Each upward swipe raises the head servo by 50 from 1800: four swipes reach 1850, 1900, 1950
     * and 2000, and the fifth is held at the 2000 limit. A swipe down then gives 1950, a double
     * tap sends the reset to 1800, and the next swipe up goes on from there to 1850.
     */
    @Test
    public void faceSwipesMoveTheHeadWithinItsLimitsAndDoubleTapResets() {
        View video = open(AiTony_Face_Recognition_Activity.class).get().findViewById(R.id.video);
        for (int i = 0; i < 5; i++) swipe(video, 400, 100);
        for (int angle = 1850; angle <= 2000; angle += 50) TestRobot.await("9030 SetPWMServo [20,1,1," + angle + "]");
        TestRobot.idle(300);
        // Only one 2000 line means the fifth swipe sent nothing past the limit and did not repeat
        // the limit.
        assertEquals(1, count("SetPWMServo [20,1,1,2000]"));
        swipe(video, 100, 400);
        TestRobot.await("9030 SetPWMServo [20,1,1,1950]");
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs start 100 ms apart, with each press lasting 50 ms, so the view sees a
        // double tap at (100, 100).
        for (int i = 0; i < 2; i++, t += 100) {
            video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            video.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        TestRobot.await("9030 SetPWMServo [1000,1,1,1800]");
        TestRobot.idle(300);
        // The double tap must send the reset exactly once.
        assertEquals(1, count("SetPWMServo [1000,1,1,1800]"));
        swipe(video, 400, 100);
        TestRobot.await("9030 SetPWMServo [20,1,1,1850]");
    }

    @Test
    public void instructionAndContactButtonsOpenTheirDialogs() {
        // The instruction dialog is found by its type among the fragments, and the contact dialog
        // by its "ContactDialog" tag.
        Activity a = open(KickBallActivity.class).get();
        a.findViewById(R.id.instruction_btn).performClick();
        a.findViewById(R.id.contact_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.getFragmentManager().findFragmentByTag("ContactDialog"));
        assertTrue(a.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof NormalInstructionDialog));
    }

    @Test
    public void photoButtonSavesTheVideoAndTellsWhere() {
        Activity a = open(AiTony_Face_Recognition_Activity.class).get();
        View video = a.findViewById(R.id.video); // Robolectric's WebView keeps a 0 x 0 size
        // With left and top still at 0, these fields make the view measure 320 by 240, so the
        // photo code has an area to draw.
        ReflectionHelpers.setField(View.class, video, "mRight", 320);
        ReflectionHelpers.setField(View.class, video, "mBottom", 240);
        a.findViewById(R.id.video_take_photo).performClick();
        // The toast has to be the text resource followed directly by the photo path, with nothing
        // between them.
        assertEquals(a.getString(R.string.video_take_photo_text) + SearchDeviceActivity.photofile_path, ShadowToast.getTextOfLatestToast());
        assertEquals(1, photos.count());
    }
}
