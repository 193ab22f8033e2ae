/*
 * Tests for the pug show-mode screen under two device ids. Under "ROSpug" the screen calls
 * services, and it switches balance through /performance. Under "ROSpug_ROS2_1.0" it publishes
 * actions, and it switches balance through /self_balancing/set_running. open starts the robot with
 * the id the test needs, waits for the first heartbeat, and keeps the screen in a; actions runs
 * the same clicks for both forms and is told the verb to expect.
 */
package com.tellavan.wondernex.activity.ROSPug;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.suke.widget.SwitchButton;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.TestRobot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class PugShowModeActivityTest {

    /**
     * Screen opened by open; each test calls open before it touches a.
     */
    private PugShowModeActivity a;

    private void open(String deviceId) {
        TestRobot.start(deviceId);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PugShowModeActivity.class)
                .putExtra("deviceip", "127.0.0.1").putExtra("deviceid", deviceId);
        a = Robolectric.buildActivity(PugShowModeActivity.class, i).setup().get();
        TestRobot.await("call_service /performance/heartbeat");
    }

    @After
    public void tearDown() {
        TestRobot.stop();
    }

    /** Preset action10 and the custom dialog send by op; while balancing a preset is refused with a toast. */
    private void actions(String op) {
        // Preset action10 must send kick_left as the target.
        a.findViewById(R.id.action10).performClick();
        TestRobot.await(op + " /performance/set_target {\"data\":\"kick_left\"}");
        a.findViewById(R.id.action11).performClick();
        // action11 opens the custom-action dialog, taken as the latest dialog shown.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.custom_action_edit)).setText("wag_tail");
        d.findViewById(R.id.custom_action_confirm).performClick();
        TestRobot.await(op + " /performance/set_target {\"data\":\"wag_tail\"}");
        ((SwitchButton) a.findViewById(R.id.switch_button)).toggle(false);
        a.findViewById(R.id.action0).performClick();
        assertEquals(a.getString(R.string.close_self_balance), ShadowToast.getTextOfLatestToast());
        // Waits 300 ms so that a command sent late would still be caught before checking no
        // "stand" target went out.
        TestRobot.idle(300);
        assertFalse(TestRobot.received("\"data\":\"stand\""));
    }

    @Test
    public void olderFormCallsTheActionService() {
        open("ROSpug");
        actions("call_service");
    }

    @Test
    public void ros2FormPublishesTheAction() {
        open("ROSpug_ROS2_1.0");
        actions("publish");
    }

    @Test
    public void olderFormSwitchesBalanceThroughPerformance() {
        open("ROSpug");
        SwitchButton sw = a.findViewById(R.id.switch_button);
        sw.toggle(false);
        TestRobot.await("call_service /performance/set_self_balancing {\"data\":true}");
        sw.toggle(false);
        TestRobot.await("call_service /performance/set_self_balancing {\"data\":false}");
    }

    @Test
    public void ros2FormSetsSelfBalancingRunning() {
        open("ROSpug_ROS2_1.0");
        SwitchButton sw = a.findViewById(R.id.switch_button);
        sw.toggle(false);
        TestRobot.await("call_service /self_balancing/set_running {\"data\":true}");
        sw.toggle(false);
        TestRobot.await("call_service /self_balancing/set_running {\"data\":false}");
    }
}
