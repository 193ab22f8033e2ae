/*
 * Robolectric tests for the Pug show screen, with the test robot started and languageType set to 2
 * for the whole test. Preset buttons action0 to action14 send their action name to
 * /performance/set_target, and action15 opens a dialog for a typed name. A switch enters and exits
 * self-balancing. setUp waits for the first heartbeat. The last two tests check that a pause
 * closes the connection and that leaving cancels the timer.
 */
package com.tellavan.wonderros.activity.RosPug;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.suke.widget.SwitchButton;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.TestRobot;
import com.tellavan.wonderros.activity.MainActivity;
import com.tellavan.wonderros.activity.RosSpider.SpiderScreenTest;
import com.tellavan.wonderros.connect.JWebSocketClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class PugShowModeActivityTest {

    /**
     * Index n here must match the button id action plus n.
     */
    private static final String[] ACTIONS = {"stand", "lie_down", "sit", "bow", "wave", "stretch", "nod", "shake_head",
            "push_up", "twist", "kick_left", "kick_right", "moonwalk", "dance", "shake_hands"};
    private ActivityController<PugShowModeActivity> c;
    private PugShowModeActivity a;
    /**
     * The static language is saved when the test instance is made and restored in tearDown, so
     * other tests see the value they started with.
     */
    private final int languageBefore = MainActivity.languageType;

    @Before
    public void setUp() {
        TestRobot.start("ROSpug");
        // Set before the activity is built, so the labels are chosen in this language, and action0
        // reads Stand.
        MainActivity.languageType = 2;
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PugShowModeActivity.class).putExtra("deviceip", "127.0.0.1");
        c = Robolectric.buildActivity(PugShowModeActivity.class, i).setup();
        a = c.get();
        TestRobot.await("call_service /performance/heartbeat");
    }

    @After
    public void tearDown() {
        TestRobot.stop();
        MainActivity.languageType = languageBefore;
    }

    @Test
    public void eachPresetButtonSendsItsAction() {
        assertEquals("Stand", ((Button) a.findViewById(R.id.action0)).getText().toString());
        for (int n = 0; n < 15; n++) {
            // The ids are looked up by name, action0 to action14, so one loop covers every preset.
            a.findViewById(a.getResources().getIdentifier("action" + n, "id", a.getPackageName())).performClick();
            TestRobot.await("call_service /performance/set_target {\"data\":\"" + ACTIONS[n] + "\"}");
        }
    }

    @Test
    public void customDialogSendsTheTypedAction() {
        // action15 is the custom button, and its dialog is the latest one shown.
        a.findViewById(R.id.action15).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.custom_action_edit)).setText("wag_tail");
        d.findViewById(R.id.custom_action_confirm).performClick();
        TestRobot.await("call_service /performance/set_target {\"data\":\"wag_tail\"}");
    }

    @Test
    public void selfBalanceSwitchEntersAndExits() {
        SwitchButton sw = a.findViewById(R.id.switch_button);
        sw.toggle(false);
        TestRobot.await("call_service /self_balancing/enter");
        // Turning the switch on sends enter first and then set_running true.
        TestRobot.await("call_service /self_balancing/set_running {\"data\":true}");
        sw.toggle(false);
        TestRobot.await("call_service /self_balancing/exit");
    }

    @Test
    public void pausingClosesTheConnection() {
        // client is private, so it is read through reflection.
        JWebSocketClient client = ReflectionHelpers.getField(a, "client");
        c.pause();
        assertFalse(client.isOpen());
    }

    @Test
    public void leavingStopsTheTimer() {
        c.pause().stop().destroy();
        // timer is read through reflection after destroy, and the shared helper checks that it was
        // cancelled.
        SpiderScreenTest.assertCancelled(ReflectionHelpers.getField(a, "timer"));
    }
}
