/*
 * Robolectric test that each tile of the RosLander home page starts the expected screen for the
 * device type passed in. open is given the page class, a device id and a tile index, and its
 * result is compared with the class name of the screen the tile should start.
 */
package com.tellavan.wonderros.activity.RosLander;

import com.tellavan.wonderros.TestRobot;
import com.tellavan.wondernex.activity.ROSPug.PugColorTrackingActivity;
import com.tellavan.wondernex.activity.ROSPug.PugLineTrackingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.tellavan.wonderros.activity.ROSOrin.ROSOrinHomePageActivityTest.open;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RosLanderHomePageActivityTest {

    @After
    public void tearDown() {
        TestRobot.stop();
    }

    @Test
    public void tilesOpenTheirScreensWithTheDevice() {
        TestRobot.start("ROSLANDER_MECANUM_640_480");
        String id = "ROSLANDER_MECANUM_640_480";
        String pkg = "com.tellavan.wonderros.activity.RosLander.";
        assertEquals(pkg + "RosLanderControlActivity", open(RosLanderHomePageActivity.class, id, 0));
        // Tile 0 depends on the device id: a mecanum id gives the plain control screen and a tank
        // id gives the tank control screen. Tiles 2 and 3 start the Pug tracking screens.
        assertEquals(pkg + "RosLanderTankControlActivity", open(RosLanderHomePageActivity.class, "ROSLANDER_TANK", 0));
        assertEquals(pkg + "RosLanderRadarActivity", open(RosLanderHomePageActivity.class, id, 1));
        assertEquals(PugColorTrackingActivity.class.getName(), open(RosLanderHomePageActivity.class, id, 2));
        assertEquals(PugLineTrackingActivity.class.getName(), open(RosLanderHomePageActivity.class, id, 3));
    }
}
