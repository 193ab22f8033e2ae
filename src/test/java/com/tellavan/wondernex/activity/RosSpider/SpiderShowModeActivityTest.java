/*
 * Tests the spider show-mode screen through SpiderScreenTest helpers. Opening enters
 * /self_balancing, and a dance button runs its action set with interrupt. Turning self-balance on
 * sends set_running true and a stop action, and after that dance clicks are refused with a toast.
 * Leaving through the back button and pause calls exit. The second test checks that tearing the
 * screen down cancels its timer field.
 */
package com.tellavan.wondernex.activity.RosSpider;

import com.suke.widget.SwitchButton;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.TestRobot;
import com.tellavan.wonderros.activity.RosSpider.SpiderScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.tellavan.wonderros.TestRobot.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SpiderShowModeActivityTest extends SpiderScreenTest {

    /**
     * The service every dance and the stop action go through.
     */
    private static final String ACTION = "/controller/run_actionset";

    @Test
    public void dancesPlayUntilSelfBalanceIsOnAndLeavingStopsAndExits() {
        start(SpiderShowModeActivity.class);
        await("/self_balancing/enter");
        view(R.id.action_2).performClick();
        // action_2 has to run dance_2 with interrupt true.
        await(ACTION, "{\"action_path\":\"dance_2\",\"interrupt\":true}");
        ((SwitchButton) view(R.id.switch_button)).toggle();
        settle(400);
        await("/self_balancing/set_running", "{\"data\":true}");
        await(ACTION, "\"stop\"");
        // Clears the log so the checks below see only what follows, including a later stop.
        TestRobot.robot.log.clear();
        view(R.id.action_1).performClick();
        // With self-balance on, action_1 must be refused with the close_self_balance toast.
        assertEquals(activity.getString(R.string.close_self_balance), ShadowToast.getTextOfLatestToast());
        view(R.id.left_button).performClick();
        controller.pause();
        await("/self_balancing/exit");
        // The stop action has to be sent again after the log was cleared, and dance_1 never.
        assertTrue(TestRobot.received(ACTION, "\"stop\""));
        assertFalse(TestRobot.received("dance_1"));
    }

    @Test
    public void leavingStopsTheTimer() {
        start(SpiderShowModeActivity.class);
        controller.pause().stop().destroy();
        // The private timer field is read by reflection, and the inherited assertCancelled checks
        // it after destroy.
        assertCancelled(ReflectionHelpers.getField(activity, "timer"));
    }
}
