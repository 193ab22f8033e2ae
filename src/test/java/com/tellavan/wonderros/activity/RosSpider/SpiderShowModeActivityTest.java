/*
 * Robolectric tests for the show-mode screen. MainActivity.languageType is set to 2 before the
 * screen starts, and the screen must then send the self-balancing enter call. Preset buttons and
 * the custom-action dialog send run_actionset with a .d6a file name. The balance switch toggles
 * set_running, and destroying the screen must cancel its timer. The static language value is put
 * back after each test.
 */
package com.tellavan.wonderros.activity.RosSpider;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;

import com.suke.widget.SwitchButton;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static com.tellavan.wonderros.TestRobot.await;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SpiderShowModeActivityTest extends SpiderScreenTest {

    private static final String ACTION = "/rospider_controller/run_actionset";
    /**
     * JUnit makes a new instance for each test, so this captures the value before setUp changes
     * it.
     */
    private final int languageBefore = MainActivity.languageType;

    @Before
    public void setUp() {
        // Set before start so the screen is built under language 2, where action_2 reads "Dance
        // 1".
        MainActivity.languageType = 2;
        start(SpiderShowModeActivity.class);
        await("/self_balancing/enter");
    }

    @After
    public void languageAsFound() {
        MainActivity.languageType = languageBefore;
    }

    @Test
    public void presetButtonsPlayTheirActionSets() {
        assertEquals("Dance 1", ((Button) view(R.id.action_2)).getText().toString());
        view(R.id.action_2).performClick();
        // The full payload is checked once here; the later checks match only the file-name
        // fragment.
        await(ACTION, "{\"action_path\":\"dance_1.d6a\",\"repeat\":1,\"interrupt\":true,\"default_path\":true}");
        view(R.id.action_8).performClick();
        await(ACTION, "\"stand.d6a\"");
    }

    @Test
    public void customActionPlaysTheNameTyped() {
        view(R.id.custom).performClick();
        // The dialog opened by the custom button is the most recent one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.custom_action_edit)).setText("wave_legs");
        dialog.findViewById(R.id.custom_action_confirm).performClick();
        // The typed name is sent with .d6a added.
        await(ACTION, "\"wave_legs.d6a\"");
    }

    @Test
    public void selfBalanceSwitchTurnsBalancingOnAndOff() {
        SwitchButton balance = view(R.id.switch_button);
        balance.toggle();
        settle(400);
        await("/self_balancing/set_running", "{\"data\":true}");
        balance.toggle();
        settle(400);
        await("/self_balancing/set_running", "{\"data\":false}");
    }

    @Test
    public void leavingStopsTheTimer() {
        // The activity is driven all the way to destroy, so tearDown sees isDestroyed and skips
        // its own teardown of the activity.
        controller.pause().stop().destroy();
        assertCancelled(ReflectionHelpers.getField(activity, "timer"));
    }
}
