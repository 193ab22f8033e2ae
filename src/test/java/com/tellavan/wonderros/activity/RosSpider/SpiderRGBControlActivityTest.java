/*
 * Robolectric tests for the RGB ring screen. setUp waits for the socket to open because the screen
 * sends nothing on connecting. The switches act as one-of-four modes: each sends its own ring
 * mode, clears the previous switch and shows gif_iv. Turning off the last switch that is on sends
 * 0 and hides gif_iv. Picks on the colour wheel send RGB triples and turn the first switch on.
 */
package com.tellavan.wonderros.activity.RosSpider;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.suke.widget.SwitchButton;
import com.tellavan.wonderros.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static com.tellavan.wonderros.TestRobot.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SpiderRGBControlActivityTest extends SpiderScreenTest {

    /**
     * These are in the same order as the modes array below: switch i sends modes[i].
     */
    static final int[] SWITCHES = {R.id.color1_switch, R.id.color2_switch, R.id.color3_switch, R.id.color4_switch};

    @Before
    public void setUp() {
        start(SpiderRGBControlActivity.class);
        awaitOpen();
    }

    @Test
    public void eachSwitchSetsItsRingModeAndTheLastOffTurnsTheRingOff() {
        // Mode per switch: color1 gives 5, color2 gives 4, color3 gives 3, color4 gives 1.
        int[] modes = {5, 4, 3, 1};
        for (int i = 0; i < 4; i++) {
            ((SwitchButton) view(SWITCHES[i])).toggle();
            settle(400);
            await("/rgb_ring/set_mode", "{\"data\":" + modes[i] + "}");
            assertEquals(View.VISIBLE, view(R.id.gif_iv).getVisibility());
            // From the second switch on, the switch before it must be unchecked after this toggle.
            assertTrue(i == 0 || !((SwitchButton) view(SWITCHES[i - 1])).isChecked());
        }
        ImageView ring = view(R.id.gif_iv);
        // The drawable arrives only after the looper has run, so the test polls for it. The model
        // field read from the view's tag must be rospider_rgb_4 when the fourth mode is on.
        waitFor(() -> ring.getDrawable() != null);
        assertEquals(R.drawable.rospider_rgb_4, (int) ReflectionHelpers.getField(ring.getTag(), "model"));
        ((SwitchButton) view(SWITCHES[3])).toggle();
        settle(400);
        // Only color4 is on at this point, so turning it off sends 0 and hides the ring image.
        await("/rgb_ring/set_mode", "{\"data\":0}");
        assertEquals(View.GONE, view(R.id.gif_iv).getVisibility());
    }

    @Test
    public void aColourPickedOnTheWheelIsSentAndTurnsTheFirstSwitchOn() {
        View wheel = view(R.id.color_picker);
        // The right edge at mid-height of the wheel gives pure red; ComponentsTest expects
        // ffff0000 at the same point.
        tap(wheel, wheel.getWidth(), wheel.getHeight() / 2f);
        await("/rgb_ring/set_color", "{\"data\":[255,0,0]}");
        settle(400);
        // A wheel pick turns color1 on, and color1 sends mode 5.
        await("/rgb_ring/set_mode", "{\"data\":5}");
        assertTrue(((SwitchButton) view(R.id.color1_switch)).isChecked());
        assertFalse(((SwitchButton) view(R.id.color2_switch)).isChecked());
    }

    @Test
    public void theColourWhereADragStopsIsSent() {
        dragFromRedToCyan(view(R.id.color_picker));
    }

    /** Drags across the wheel at once: red goes out, then the cyan where the drag stops. */
    public static void dragFromRedToCyan(View wheel) {
        touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth(), wheel.getHeight() / 2f);
        // The left edge at mid-height is the hue opposite red, which is cyan [0,255,255].
        touch(wheel, MotionEvent.ACTION_MOVE, 0, wheel.getHeight() / 2f);
        touch(wheel, MotionEvent.ACTION_UP, 0, wheel.getHeight() / 2f);
        // Red goes out for the down point. The cyan from where the drag stops is expected only
        // after the looper has run another 400 ms.
        await("/rgb_ring/set_color", "{\"data\":[255,0,0]}");
        settle(400);
        await("/rgb_ring/set_color", "{\"data\":[0,255,255]}");
    }
}
