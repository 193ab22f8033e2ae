/*
 * One Robolectric test of SetNetActivity's Wi-Fi setup. It stores a password with
 * SearchDeviceActivity.saveWifiInfoJson, grants location permission and fakes two scan results. It
 * then checks the list, the prefilled password and the message the robot receives. With the robot
 * stopped, the same choice must end in the config_fail toast. pick clicks a row and returns the
 * AlertDialog of the InputWifiDialog fragment.
 */
package com.tellavan.wonderros.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;

import com.tellavan.wonderros.PhotoFolder;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.TestRobot;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkSetupTest {

    @Rule
    public PhotoFolder photos = new PhotoFolder(); // the saved networks are kept beside the photos

    @After
    public void tearDown() {
        TestRobot.stop();
    }

    @Test
    public void setNetListsTheScanOffersTheStoredPasswordAndSendsTheChoiceToTheDevice() {
        TestRobot.start("ROSORIN_MECANUM_640_480");
        // Saved before the activity starts, so the dialog for HomeNet can come up already filled
        // in.
        SearchDeviceActivity.saveWifiInfoJson("HomeNet", "secret");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Two results with different SSIDs and signal levels. Position 1 must be HomeNet, since
        // that row's dialog is expected to hold its password.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Other", "02:00:00:00:00:01", "[WPA2-PSK]", -80, 2412),
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:02", "[WPA2-PSK]", -40, 2412)));
        Intent intent = new Intent(app, SetNetActivity.class)
                .putExtra("deviceid", "ROSORIN_MECANUM_640_480").putExtra("deviceip", "127.0.0.1");
        SetNetActivity activity = Robolectric.buildActivity(SetNetActivity.class, intent).setup().get();
        activity.findViewById(R.id.net_scan).performClick();
        ListView list = activity.findViewById(R.id.wifi_list);
        assertEquals(2, list.getCount());

        AlertDialog dialog = pick(activity, list, 1);
        assertEquals("secret", ((EditText) dialog.findViewById(R.id.net_input_password)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Matches one line holding all four parts in any order: 9026, the setwifi key, the SSID
        // and the password.
        TestRobot.await("9026", "{\"setwifi\":", "\"ssid\":\"HomeNet\"", "\"passwd\":\"secret\"");

        // With no robot listening, the same choice is expected to fail. The loop waits up to 100
        // rounds of 50 ms, about 5 seconds, for any toast and then checks that it is config_fail.
        TestRobot.stop();
        pick(activity, list, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            TestRobot.idle(50);
        }
        assertEquals(app.getString(R.string.config_fail), ShadowToast.getTextOfLatestToast());
    }

    private static AlertDialog pick(SetNetActivity activity, ListView list, int position) {
        // No row view is passed; position and id are both the index.
        list.performItemClick(null, position, position);
        // 100 ms of idling lets the dialog fragment be added before it is looked up by tag.
        TestRobot.idle(100);
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("InputWifiDialog")).getDialog();
    }
}
