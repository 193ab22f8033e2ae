/*
 * Robolectric tests for the ROSMan large-mode screens, run against a TestRobot started as
 * "ROSMan_test", that check the service calls it logs. Each screen has to call /app/enter with its
 * own mode when it opens. It sends set_running when the switch flips and heartbeats while open,
 * and on pause it calls enter with 0. Two further tests cover the photo button and the contact
 * dialog. The robot is started and stopped around every test.
 */
package com.tellavan.wondernex.activity.ROSMan.LargeMode;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.suke.widget.SwitchButton;
import com.tellavan.wonderros.PhotoFolder;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.TestRobot;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LargeModeScreensTest {

    @Rule
    public PhotoFolder photos = new PhotoFolder();

    @Before
    public void setUp() {
        TestRobot.start("ROSMan_test");
    }

    @After
    public void tearDown() {
        TestRobot.stop();
    }

    /**
     * Unlike the AiTony helper, this one does not idle the main looper; the tests go straight to
     * TestRobot.await.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        Intent intent = new Intent().putExtra("deviceid", "ROSMan_test").putExtra("deviceip", "127.0.0.1");
        return Robolectric.buildActivity(screen, intent).setup();
    }

    @Test
    public void eachScreenEntersItsModeRunsWithTheSwitchBeatsAndLeavesOnPause() {
        Class<?>[] screens = {VoiceControlActivity.class, AutoNavigationActivity.class, TrackingActivity.class,
                AttitudeControlActivity.class, SmartHousekeepActivity.class};
        // Read by the same index as screens; for example TrackingActivity, at index 2, must send
        // enter with data 12.
        int[] modes = {8, 11, 12, 13, 14};
        for (int i = 0; i < screens.length; i++) {
            // Cleared per screen, so an earlier screen's enter or heartbeat lines cannot satisfy
            // these awaits.
            TestRobot.robot.log.clear();
            @SuppressWarnings("unchecked")
            ActivityController<Activity> controller = open((Class<Activity>) screens[i]);
            TestRobot.await("call_service /app/enter {\"data\":" + modes[i] + "}");
            SwitchButton running = controller.get().findViewById(R.id.switch_button);
            // The first toggle must send set_running true and the second set_running false, in
            // that order.
            running.toggle(false);
            TestRobot.await("call_service /app/set_running {\"data\":true}");
            running.toggle(false);
            TestRobot.await("call_service /app/set_running {\"data\":false}");
            TestRobot.await("call_service /app/heartbeat {\"data\":true}");
            // The leave call with data 0 is awaited right after pause, before stop and destroy
            // run.
            controller.pause();
            TestRobot.await("call_service /app/enter {\"data\":0}");
            controller.stop().destroy();
        }
    }

    @Test
    public void photoButtonSavesAPhoto() {
        Activity screen = open(TrackingActivity.class).get();
        View video = screen.findViewById(R.id.video);
        // With left and top at 0, this gives the video a 64 by 48 area to capture.
        video.setRight(64); // Robolectric's WebView has no renderer to give it a size
        video.setBottom(48);
        screen.findViewById(R.id.video_take_photo).performClick();
        // Only the start of the toast is checked, and the whole toast text is the failure message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(screen.getString(R.string.video_take_photo_text)));
        assertEquals(1, photos.count());
    }

    @Test
    public void contactButtonOpensTheContactDialog() {
        Activity screen = open(SmartHousekeepActivity.class).get();
        screen.findViewById(R.id.contact_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is looked up by its tag once the click's posted work has run.
        Fragment dialog = screen.getFragmentManager().findFragmentByTag("ContactDialog");
        assertNotNull(dialog);
    }
}
