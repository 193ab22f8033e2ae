package com.tellavan.wondernex.activity.RosSpider;

import com.tellavan.wonderros.R;
import com.tellavan.wonderros.TestRobot;
import com.tellavan.wonderros.activity.SearchDeviceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static com.tellavan.wondernex.activity.ROSPug.PugTrackingTest.open;
import static com.tellavan.wondernex.activity.ROSPug.PugTrackingTest.runTrackingJob;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpiderObjTrackingTest {

    @After
    public void tearDown() {
        TestRobot.stop();
    }

    @Test
    public void savesTheRobotsSnapshotThenPicksAndTracksOnIntelligentKick() {
        SpiderObjTracking spider = open(SpiderObjTracking.class, "ROSSPIDER_1");
        File photos = new File(SearchDeviceActivity.photofile_path);
        photos.mkdirs();
        spider.findViewById(R.id.video_take_photo).performClick();
        TestRobot.await("8080 GET /snapshot?topic=/intelligent_kick/image_result");
        File photo = null;
        for (int i = 0; i < 100 && photo == null; i++) {
            TestRobot.idle(50);
            File[] saved = photos.listFiles((dir, name) -> name.startsWith("IMG _01  ") && name.endsWith(".jpg"));
            photo = saved != null && saved.length == 1 && saved[0].length() > 0 ? saved[0] : null;
        }
        assertTrue("no snapshot in " + photos, photo != null);
        runTrackingJob(spider, "intelligent_kick");
    }
}
