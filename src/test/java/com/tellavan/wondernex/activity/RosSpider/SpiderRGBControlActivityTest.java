/*
 * Tests the spider RGB ring screen through helpers from SpiderScreenTest. The colour switches must
 * set ring modes. A tap on the colour wheel has to send that colour, switch to mode 5, turn
 * color1's switch on and turn color3's off. Turning color1 off has to send mode 0 and hide the
 * gif. The drag test reuses a check from the wonderros test of the same name.
 */
package com.tellavan.wondernex.activity.RosSpider;

import android.view.View;

import com.suke.widget.SwitchButton;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.activity.RosSpider.SpiderScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.tellavan.wonderros.TestRobot.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SpiderRGBControlActivityTest extends SpiderScreenTest {

    @Test
    public void switchesSetRingModesAndTheWheelSendsItsColour() {
        start(SpiderRGBControlActivity.class);
        awaitOpen();
        ((SwitchButton) view(R.id.color3_switch)).toggle();
        // Waits 400 ms before awaiting, so the mode change sent after the toggle has time to go
        // out.
        settle(400);
        await("/rgb_ring/set_mode", "{\"data\":3}");
        View wheel = view(R.id.color_picker);
        // The tap lands on the wheel's right edge at half its height, which must send pure red,
        // 255, 0, 0.
        tap(wheel, wheel.getWidth(), wheel.getHeight() / 2f);
        await("/rgb_ring/set_color", "{\"data\":[255,0,0]}");
        settle(400);
        // A colour pick must also switch the ring to mode 5.
        await("/rgb_ring/set_mode", "{\"data\":5}");
        assertTrue(((SwitchButton) view(R.id.color1_switch)).isChecked());
        assertFalse(((SwitchButton) view(R.id.color3_switch)).isChecked());
        ((SwitchButton) view(R.id.color1_switch)).toggle();
        settle(400);
        // Switching color1 off has to send mode 0.
        await("/rgb_ring/set_mode", "{\"data\":0}");
        assertEquals(View.GONE, view(R.id.gif_iv).getVisibility());
    }

    @Test
    public void theColourWhereADragStopsIsSent() {
        start(SpiderRGBControlActivity.class);
        awaitOpen();
        com.tellavan.wonderros.activity.RosSpider.SpiderRGBControlActivityTest.dragFromRedToCyan(view(R.id.color_picker));
    }
}
