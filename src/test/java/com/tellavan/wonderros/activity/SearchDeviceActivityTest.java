/*
 * Robolectric tests for the device-search screen. TestRobot is started with the id
 * ROSORIN_MECANUM_640_480, and MainActivity.deviceName selects which product a search keeps. The
 * first test runs three searches (ROSORIN, ROSLANDER, then null) and expects one, zero and zero
 * rows; the single ROSORIN row opens the ROSOrin home page. The second test picks direct mode,
 * then LAN mode with a Wi-Fi dialog, and expects the typed network to be saved and then sent. The
 * static deviceName is restored after each test.
 */
package com.tellavan.wonderros.activity;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.tellavan.wonderros.PhotoFolder;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.TestRobot;
import com.tellavan.wonderros.activity.ROSOrin.ROSOrinHomePageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchDeviceActivityTest {

    @Rule
    public PhotoFolder photos = new PhotoFolder(); // the saved networks are kept beside the photos

    private SearchDeviceActivity activity;
    /**
     * Captured when the test instance is made, before setUp overwrites it, and restored in
     * tearDown.
     */
    private final String pickedBefore = MainActivity.deviceName;

    @Before
    public void setUp() {
        TestRobot.start("ROSORIN_MECANUM_640_480");
        // Set before the activity is built, because building it starts the first search at once.
        MainActivity.deviceName = "ROSORIN";
        activity = Robolectric.buildActivity(SearchDeviceActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestRobot.stop();
        MainActivity.deviceName = pickedBefore;
    }

    @Test
    public void searchListsTheProductsRobotATapOpensItsHomePageAndRefreshSearchesAgain() {
        ListView list = activity.findViewById(R.id.device_list);
        View refresh = activity.findViewById(R.id.right_button);
        // While a search runs, the refresh button carries an animation; waitForSearchEnd polls
        // until it is cleared.
        assertNotNull(refresh.getAnimation());
        waitForSearchEnd(refresh);
        // One row, because the robot's ROSORIN id matches the chosen product.
        assertEquals(1, list.getCount());
        // The item click uses a null view, position 0 and id 0, which is enough to choose the
        // first row.
        list.performItemClick(null, 0, 0);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(ROSOrinHomePageActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("ROSORIN_MECANUM_640_480", home.getStringExtra("deviceid"));
        assertEquals("127.0.0.1", home.getStringExtra("deviceip"));

        // The robot still answers as ROSORIN, so a ROSLANDER search must drop it.
        MainActivity.deviceName = "ROSLANDER";
        refresh.performClick();
        assertNotNull(refresh.getAnimation());
        waitForSearchEnd(refresh);
        // A copy of the log is streamed rather than the live list. Two "udp 9027" lines means one
        // per search run so far.
        assertEquals(2, new ArrayList<>(TestRobot.robot.log).stream().filter(line -> line.startsWith("udp 9027")).count());
        // The refresh replaces the earlier result rather than adding to it, so the list goes from
        // 1 row to 0.
        assertEquals(0, list.getCount());

        // With no product chosen, the search still runs and ends with an empty list.
        MainActivity.deviceName = null;
        refresh.performClick();
        waitForSearchEnd(refresh);
        assertEquals(0, list.getCount());
    }

    @Test
    public void directModeLeavesThePhoneOnTheRobotsNetworkAndLanModeSendsItTheSavedNetwork() {
        // This makes the phone look connected to a network named WN_ROBOT before direct mode is
        // chosen.
        WifiInfo robotNetwork = ShadowWifiInfo.newInstance();
        shadowOf(robotNetwork).setSSID("WN_ROBOT");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(robotNetwork);

        activity.findViewById(R.id.direct_mode).performClick();
        // The static model is 1 for direct mode and 2 for LAN mode, as the later assert shows.
        assertEquals(1, SearchDeviceActivity.model);
        Intent direct = shadowOf(activity).getNextStartedActivity();
        // A connection screen built from the direct-mode intent must finish at once.
        assertTrue(Robolectric.buildActivity(DirectConnectionModeActivity.class, direct).setup().get().isFinishing());

        activity.findViewById(R.id.lan_mode).performClick();
        // Lets the dialog fragment's transaction run, so findFragmentByTag can find it.
        TestRobot.idle(100);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("InputWifiDialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.net_input_ssid)).setText("HomeNet");
        ((EditText) dialog.findViewById(R.id.net_input_password)).setText("secret");
        // The positive button confirms the dialog; the idle that follows lets its work reach model
        // and the saved list.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestRobot.idle(100);
        assertEquals(2, SearchDeviceActivity.model);
        // The saved list is read back through readWifiInfoJson; index 0 holds the network just
        // typed.
        assertEquals("secret", SearchDeviceActivity.readWifiInfoJson().get(0).password);
        Intent lan = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirectConnectionModeActivity.class.getName(), lan.getComponent().getClassName());
        // Building the connection screen from the LAN intent is what should send setwifi with the
        // typed ssid and password to port 9026.
        Robolectric.buildActivity(DirectConnectionModeActivity.class, lan).setup();
        TestRobot.await("9026", "{\"setwifi\":", "\"ssid\":\"HomeNet\"", "\"passwd\":\"secret\"");
    }

    private static void waitForSearchEnd(View refresh) {
        // Polls for up to 100 rounds of 50 ms, or 5 s. Unlike waitFor it asserts nothing, so the
        // count checks after it report a search that never ends.
        for (int i = 0; i < 100 && refresh.getAnimation() != null; i++) {
            TestRobot.idle(50);
        }
    }
}
