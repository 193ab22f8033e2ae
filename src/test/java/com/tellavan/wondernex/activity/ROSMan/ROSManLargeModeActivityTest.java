/*
 * Tests for the ROSMan home screen: it fetches an llm key and a vision key from the robot when it
 * opens, and the keys can be edited in a dialog. The screen shows a disconnected toast when no
 * robot answers, and its tiles start their screens only once keys are set. The keys live in static
 * fields of ROSManLargeModeActivity, so setUp resets them and tests set them directly or through
 * robotHasKeys. robotHasKeys has to run before open so the robot can answer the screen's key
 * request.
 */
package com.tellavan.wondernex.activity.ROSMan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.TestRobot;
import com.tellavan.wondernex.activity.AiTony.LargeMode.KickBallActivity;
import com.tellavan.wondernex.activity.AiTony.LargeMode.SceneRecognitionActivity;
import com.tellavan.wondernex.activity.ROSMan.LargeMode.AttitudeControlActivity;
import com.tellavan.wondernex.activity.ROSMan.LargeMode.AutoNavigationActivity;
import com.tellavan.wondernex.activity.ROSMan.LargeMode.SmartHousekeepActivity;
import com.tellavan.wondernex.activity.ROSMan.LargeMode.TrackingActivity;
import com.tellavan.wondernex.activity.ROSMan.LargeMode.VoiceControlActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ROSManLargeModeActivityTest {

    /**
     * Kept in a field so tearDown can close whichever screen a test opened; every test has to
     * assign it before tearDown runs.
     */
    private ActivityController<ROSManLargeModeActivity> controller;

    @Before
    public void setUp() {
        TestRobot.start("ROSMan_test");
        // These fields are static, so they are reset before each test to keep keys from an earlier
        // test out of this one.
        ROSManLargeModeActivity.llmKey = "";
        ROSManLargeModeActivity.visionKey = "";
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        TestRobot.stop();
    }

    /** Opens the home and runs the looper until the robot's answer to the key request was handled. */
    private ROSManLargeModeActivity open() {
        Intent intent = new Intent().putExtra("deviceid", "ROSMan_test").putExtra("deviceip", "127.0.0.1");
        controller = Robolectric.buildActivity(ROSManLargeModeActivity.class, intent).setup();
        // The screen's key request shows up in the robot log as an empty JSON object.
        TestRobot.await("9027 {}");
        // Polls up to 160 times, 50 ms apart, for about 8 seconds in all, until the key success
        // toast has been shown.
        for (int i = 0; i < 160 && !ShadowToast.showedToast("Key获取成功！"); i++) {
            TestRobot.idle(50);
        }
        assertTrue(ShadowToast.showedToast("Key获取成功！"));
        return controller.get();
    }

    @Test
    public void refusedKeyConnectionShowsDisconnected() {
        // The robot is stopped first, so the screen's key connection gets no answer.
        TestRobot.stop();
        Intent intent = new Intent().putExtra("deviceid", "ROSMan_test").putExtra("deviceip", "127.0.0.1");
        controller = Robolectric.buildActivity(ROSManLargeModeActivity.class, intent).setup();
        String disconnected = controller.get().getString(R.string.disconnected);
        // Waits at most 100 times 50 ms, about 5 seconds, for the disconnected toast.
        for (int i = 0; i < 100 && !ShadowToast.showedToast(disconnected); i++) {
            TestRobot.idle(50);
        }
        assertTrue(ShadowToast.showedToast(disconnected));
        // A failed fetch must leave the reset key in place.
        assertEquals("", ROSManLargeModeActivity.llmKey);
    }

    /**
     * Stores keys on the robot by writing a JSON object with llm_key and vllm_key to port 9027,
     * then blocks on one read until the robot answers. try-with-resources closes the socket
     * afterwards.
     */
    private static void robotHasKeys(String llm, String vision) throws Exception {
        try (Socket s = new Socket("127.0.0.1", 9027)) {
            OutputStream out = s.getOutputStream();
            out.write(("{\"llm_key\":\"" + llm + "\",\"vllm_key\":\"" + vision + "\"}").getBytes(StandardCharsets.UTF_8));
            s.getInputStream().read(); // answered once stored
        }
    }

    /**
     * Walks the view tree depth first in child order, so EditTexts are collected in layout order;
     * the dialog test relies on index 0 being the llm key and index 1 the vision key.
     */
    private static List<EditText> fields(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fields(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void keysAreFetchedOnOpening() throws Exception {
        robotHasKeys("llm-1", "vision-1");
        open();
        assertEquals("llm-1", ROSManLargeModeActivity.llmKey);
        assertEquals("vision-1", ROSManLargeModeActivity.visionKey);
    }

    @Test
    public void keysSetThroughTheDialogAreSent() throws Exception {
        robotHasKeys("llm-1", "vision-1");
        // The dialog must open filled with the keys fetched from the robot.
        open().findViewById(R.id.set_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> keys = fields(dialog.getWindow().getDecorView(), new ArrayList<>());
        assertEquals("llm-1", keys.get(0).getText().toString());
        assertEquals("vision-1", keys.get(1).getText().toString());
        keys.get(0).setText("llm-2");
        keys.get(1).setText("vision-2");
        // The positive button must send both new keys to the robot and also update the static
        // fields.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestRobot.await("9027 ", "\"llm_key\":\"llm-2\"", "\"vllm_key\":\"vision-2\"");
        assertEquals("llm-2", ROSManLargeModeActivity.llmKey);
        assertEquals("vision-2", ROSManLargeModeActivity.visionKey);
    }

    @Test
    public void eachTileOpensItsScreenOnceKeysAreKnown() {
        // With keys still reset, a tile click must show an alert and start no screen.
        ROSManLargeModeActivity home = open();
        LinearLayout tiles = home.findViewById(R.id.id_hsll);
        tiles.getChildAt(0).findViewById(R.id.horizon_img).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());

        ROSManLargeModeActivity.llmKey = "llm-1";
        ROSManLargeModeActivity.visionKey = "vision-1";
        // Listed in tile order; the count check below makes sure no tile is left untested.
        Class<?>[] screens = {VoiceControlActivity.class, SceneRecognitionActivity.class, KickBallActivity.class,
                AutoNavigationActivity.class, TrackingActivity.class, AttitudeControlActivity.class,
                SmartHousekeepActivity.class};
        assertEquals(screens.length, tiles.getChildCount());
        for (int i = 0; i < screens.length; i++) {
            tiles.getChildAt(i).findViewById(R.id.horizon_img).performClick();
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the screen its own click started.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals("127.0.0.1", next.getStringExtra("deviceip"));
        }
    }
}
