/*
 * Checks that each tile of the ROSOrin home page starts the right screen and passes on the device
 * id and address. The helper open builds a fresh home page for every call. It clicks a tile found
 * either by its index in the horizontal strip or by a view id given negated. It then reads back
 * the intent Robolectric recorded instead of launching it. The test compares the returned class
 * names and also the MainActivity statics that opening the first tile leaves set.
 */
package com.tellavan.wonderros.activity.ROSOrin;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.TestRobot;
import com.tellavan.wonderros.activity.MainActivity;
import com.tellavan.wonderros.activity.SetThresholdActivity;
import com.tellavan.wondernex.activity.ROSPug.PugColorTrackingActivity;
import com.tellavan.wondernex.activity.ROSPug.PugLineTrackingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ROSOrinHomePageActivityTest {

    @After
    public void tearDown() {
        TestRobot.stop();
    }

    /** Opens the home page for this id, taps tile number tile (a negative value: the view with id -tile) and returns the screen it started, checking the extras. */
    public static String open(Class<? extends Activity> page, String deviceId, int tile) {
        Intent intent = new Intent().putExtra("deviceid", deviceId).putExtra("deviceip", "127.0.0.1");
        Activity activity = Robolectric.buildActivity(page, intent).setup().get();
        // A negative tile carries a view id, so -R.id.set_btn is turned back into R.id.set_btn
        // here; zero and up index the strip's children.
        if (tile < 0) {
            activity.findViewById(-tile).performClick();
        } else {
            ((LinearLayout) activity.findViewById(R.id.id_hsll)).getChildAt(tile).findViewById(R.id.horizon_img).performClick();
        }
        // If the click started nothing, next is null and the asserts below fail with a
        // NullPointerException rather than an assertion message.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(deviceId, next.getStringExtra("deviceid"));
        assertEquals("127.0.0.1", next.getStringExtra("deviceip"));
        return next.getComponent().getClassName();
    }

    @Test
    public void tilesOpenTheirScreensWithTheDevice() {
        TestRobot.start("ROSORIN_MECANUM_800_600:1");
        String id = "ROSORIN_MECANUM_800_600:1";
        // The ':1' suffix travels with the id; the asserts after this one expect MainActivity's
        // video size to match the id's 800_600 part.
        assertEquals(ROSOrinControlActivity.class.getName(), open(ROSOrinHomePageActivity.class, id, 0));
        assertTrue(MainActivity.recvFlag);
        assertEquals(800, MainActivity.videoWidth);
        assertEquals(600, MainActivity.videoHeight);
        // Tile 0 depends on the id: an id holding ACKER opens ROSOrinAckerControlActivity instead
        // of ROSOrinControlActivity.
        assertEquals(ROSOrinAckerControlActivity.class.getName(), open(ROSOrinHomePageActivity.class, "ROSORIN_ACKER", 0));
        assertEquals(ROSOrinRadarActivity.class.getName(), open(ROSOrinHomePageActivity.class, id, 1));
        assertEquals(PugColorTrackingActivity.class.getName(), open(ROSOrinHomePageActivity.class, id, 2));
        assertEquals(PugLineTrackingActivity.class.getName(), open(ROSOrinHomePageActivity.class, id, 3));
        assertEquals(ROSOrinDriverlessActibity.class.getName(), open(ROSOrinHomePageActivity.class, id, 4));
        assertEquals(SetThresholdActivity.class.getName(), open(ROSOrinHomePageActivity.class, id, -R.id.set_btn));
    }
}
