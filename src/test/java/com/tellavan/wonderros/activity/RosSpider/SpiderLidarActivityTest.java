/*
 * Robolectric tests for the lidar screen. setUp starts the screen, then expects the enter call,
 * the default parameters and a traveling message with gait -2 before any test body runs. Each test
 * then drives one control and checks the message or view state that follows. Every switch toggle
 * is followed by settle(400), so the switch animation has ended before the run payload is awaited.
 */
package com.tellavan.wonderros.activity.RosSpider;

import android.widget.TextView;

import com.suke.widget.SwitchButton;
import com.tellavan.wonderros.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.tellavan.wonderros.TestRobot.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SpiderLidarActivityTest extends SpiderScreenTest {

    private static final String RUN = "/lidar_app/set_running";
    private static final String PARAMETERS = "/lidar_app/set_parameters";

    @Before
    public void setUp() {
        start(SpiderLidarActivity.class);
        await("/lidar_app/enter");
        // The seek bar tests show that the first element is the distance and the last is the
        // speed. The middle 90 never changes in them.
        await(PARAMETERS, "{\"data\":[0.5,90,0.08]}");
        await("/rospider_controller/traveling", "\"gait\":-2");
    }

    @Test
    public void eachModeSwitchSetsItsModeAndTheLastOffStops() {
        SwitchButton avoid = view(R.id.avoid_switch_button);
        SwitchButton follow = view(R.id.follow_switch_button);
        SwitchButton alert = view(R.id.alert_switch_button);
        avoid.toggle();
        settle(400);
        // Mode codes as this test expects them: avoid 1, follow 2, alert 3, all switches off 0.
        await(RUN, "{\"data\":1}");
        follow.toggle();
        settle(400);
        await(RUN, "{\"data\":2}");
        // Turning a second mode on must clear the first switch, so at most one mode is checked at
        // a time.
        assertFalse(avoid.isChecked());
        alert.toggle();
        settle(400);
        await(RUN, "{\"data\":3}");
        assertFalse(follow.isChecked());
        alert.toggle();
        settle(400);
        // Switching off the only switch that is on must send 0 rather than any mode code.
        await(RUN, "{\"data\":0}");
    }

    @Test
    public void aReturnClearsTheAlertSwitchLikeTheOthers() {
        SwitchButton alert = view(R.id.alert_switch_button);
        alert.toggle();
        settle(400);
        await(RUN, "{\"data\":3}");
        // Pausing and then resuming acts as leaving the screen and coming back. The alert switch
        // must be unchecked afterwards.
        controller.pause().resume();
        settle(400);
        assertFalse(alert.isChecked());
    }

    @Test
    public void distanceIsSentOnRelease() {
        // slideToEnd puts the bar at its maximum, so the distance becomes 2.0. Only the first
        // element changes; the others keep setUp's defaults.
        slideToEnd(view(R.id.distance_seekbar));
        await(PARAMETERS, "{\"data\":[2.0,90,0.08]}");
        assertEquals("2.0", ((TextView) view(R.id.distance_tv)).getText().toString());
    }

    @Test
    public void speedIsSentOnRelease() {
        slideToEnd(view(R.id.speed_seekbar));
        // The speed bar's top value is 0.2. The distance is still 0.5 because each test starts
        // again from setUp's defaults.
        await(PARAMETERS, "{\"data\":[0.5,90,0.2]}");
        assertEquals("0.2", ((TextView) view(R.id.speed_tv)).getText().toString());
    }

    @Test
    public void backButtonLeavesTheMode() {
        // left_button works as back: it must send exit and finish the activity.
        view(R.id.left_button).performClick();
        await("/lidar_app/exit");
        assertTrue(activity.isFinishing());
    }
}
