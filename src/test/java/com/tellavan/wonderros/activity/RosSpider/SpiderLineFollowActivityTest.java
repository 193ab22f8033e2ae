/*
 * Robolectric tests for the line-following screen, which must send enter on start. The first test
 * expects colour buttons to give only a toast until the running switch is on. After that, each
 * colour sends its target colour and shows that colour's indicator, and switching off hides the
 * indicator. The second test stops and restarts the activity and expects it to connect again,
 * reload its video and keep the heartbeat.
 */
package com.tellavan.wonderros.activity.RosSpider;

import android.view.View;
import android.webkit.WebView;

import com.suke.widget.SwitchButton;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.TestRobot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.tellavan.wonderros.TestRobot.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpiderLineFollowActivityTest extends SpiderScreenTest {

    private static final String RUN = "/line_following/set_running";
    private static final String COLOUR = "/line_following/set_target_color";

    @Before
    public void setUp() {
        start(SpiderLineFollowActivity.class);
        await("/line_following/enter");
    }

    @Test
    public void followsTheRedThenTheBlackLineWhileSwitchedOn() {
        view(R.id.bt_red).performClick();
        // At this point the running switch is off, so the red tap gives only this toast and no
        // colour message is awaited.
        assertEquals(activity.getString(R.string.please_open_line_tracking), ShadowToast.getTextOfLatestToast());
        SwitchButton running = view(R.id.switch_button);
        running.toggle();
        settle(400);
        await(RUN, "{\"data\":true}");
        view(R.id.bt_red).performClick();
        await(COLOUR, "{\"color_name\":\"red\"}");
        // ll_color_red shows while red is the target.
        assertEquals(View.VISIBLE, view(R.id.ll_color_red).getVisibility());
        view(R.id.bt_black).performClick();
        await(COLOUR, "{\"color_name\":\"black\"}");
        // Picking black hides the red indicator, so at most one colour indicator is visible.
        assertEquals(View.GONE, view(R.id.ll_color_red).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ll_color_black).getVisibility());
        running.toggle();
        settle(400);
        await(RUN, "{\"data\":false}");
        // Stopping the run also hides the indicator of the current colour.
        assertEquals(View.GONE, view(R.id.ll_color_black).getVisibility());
    }

    @Test
    public void comingBackToTheScreenReconnectsAndKeepsTheHeartbeat() {
        controller.pause().stop();
        // The log is emptied so that entries from setUp's first connection are gone before the
        // screen is restarted.
        TestRobot.robot.log.clear();
        controller.restart().resume();
        await("/line_following/enter");
        assertEquals("http://127.0.0.1:8080/stream?topic=/line_following/image_result",
                shadowOf((WebView) view(R.id.video)).getLastLoadedUrl());
        await("/line_following/heartbeat");
    }
}
