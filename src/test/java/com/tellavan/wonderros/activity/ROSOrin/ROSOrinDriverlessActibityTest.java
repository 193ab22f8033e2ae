package com.tellavan.wonderros.activity.ROSOrin;

import android.content.Intent;
import android.webkit.WebView;

import com.suke.widget.SwitchButton;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.TestRobot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.tellavan.wondernex.activity.ROSPug.PugTrackingTest.startRobot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ROSOrinDriverlessActibityTest {

    @After
    public void tearDown() {
        TestRobot.stop();
    }

    @Test
    public void entersStartsStopsBeatsAndExits() {
        startRobot("ROSORIN_MECANUM_640_480");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ROSOrinDriverlessActibity.class)
                .putExtra("deviceid", "ROSORIN_MECANUM_640_480").putExtra("deviceip", "127.0.0.1");
        ActivityController<ROSOrinDriverlessActibity> controller = Robolectric.buildActivity(ROSOrinDriverlessActibity.class, intent).setup();
        ROSOrinDriverlessActibity screen = controller.get();
        assertEquals("http://127.0.0.1:8080/stream?topic=/self_driving/image_result",
                shadowOf((WebView) screen.findViewById(R.id.video)).getLastLoadedUrl());
        TestRobot.await("call_service", "/self_driving/enter");
        SwitchButton running = screen.findViewById(R.id.switch_button);
        running.setChecked(true);
        TestRobot.await("/self_driving/set_running", "true");
        running.setChecked(false);
        TestRobot.await("/self_driving/set_running", "false");
        TestRobot.await("/self_driving/heartbeat", "true");
        screen.findViewById(R.id.left_button).performClick();
        assertTrue(screen.isFinishing());
        controller.pause();
        TestRobot.await("/self_driving/exit");
    }
}
