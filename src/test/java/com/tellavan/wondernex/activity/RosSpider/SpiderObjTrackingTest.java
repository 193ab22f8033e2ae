/*
 * Tests the spider object tracking screen with the pug helpers: open starts the robot as
 * "ROSSPIDER_1", and runTrackingJob runs the full pick, threshold, run and exit job on the
 * intelligent_kick service. Before that, the photo button must fail with a toast and save nothing,
 * because the video has no size.
 */
package com.tellavan.wondernex.activity.RosSpider;

import com.tellavan.wonderros.PhotoFolder;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.TestRobot;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static com.tellavan.wondernex.activity.ROSPug.PugTrackingTest.open;
import static com.tellavan.wondernex.activity.ROSPug.PugTrackingTest.runTrackingJob;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpiderObjTrackingTest {

    @Rule
    public PhotoFolder photos = new PhotoFolder();

    @After
    public void tearDown() {
        TestRobot.stop();
    }

    @Test
    public void photoFailsWithoutAPictureThenTracksOnIntelligentKick() {
        SpiderObjTracking spider = open(SpiderObjTracking.class, "ROSSPIDER_1");
        spider.findViewById(R.id.video_take_photo).performClick(); // Robolectric's WebView has no size: nothing to draw
        assertEquals(spider.getString(R.string.save_photo_fail), ShadowToast.getTextOfLatestToast());
        // The failed photo must leave the folder empty.
        assertEquals(0, photos.count());
        runTrackingJob(spider, "intelligent_kick");
    }
}
