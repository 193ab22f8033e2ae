/*
 * Robolectric tests for MainActivity. They cover the product row and the static deviceName it
 * sets, the about dialog, the update check against an UpdateServerStandIn HTTP server, and the
 * locale choice stored in the static languageType. Because the activity writes static fields and
 * reads the update URL property, the fields below capture the old values and tearDown restores
 * them and stops any server. Dialogs appear as fragments, possibly only after the main looper runs
 * or the server replies, so tests idle and look them up by tag.
 */
package com.tellavan.wonderros.activity;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;
import com.tellavan.wonderros.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import update.UpdateServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private HttpServer server;
    /**
     * Captured when JUnit creates the instance, which happens anew for each test and before the
     * test body runs.
     */
    private final String pickedBefore = MainActivity.deviceName;
    private final int languageBefore = MainActivity.languageType;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // Cleared, not restored, so the next test has no update URL unless it sets one.
        System.clearProperty("wonderros.update.url");
        MainActivity.deviceName = pickedBefore;
        MainActivity.languageType = languageBefore;
    }

    @Test
    public void tappingAProductSetsItsNameAndOpensTheSearch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout row = activity.findViewById(R.id.id_hsll);
        assertEquals(2, row.getChildCount());
        row.getChildAt(1).findViewById(R.id.horizon_img).performClick();
        assertEquals("ROSLANDER", MainActivity.deviceName);
        // getNextStartedActivity takes the intent off the queue; the intent from the second click
        // is never checked.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchDeviceActivity.class.getName(), next.getComponent().getClassName());
        row.getChildAt(0).findViewById(R.id.horizon_img).performClick();
        assertEquals("ROSORIN", MainActivity.deviceName);
    }

    @Test
    public void helpButtonShowsTheVersion() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.left_button).performClick();
        // Idling lets the fragment transaction commit so findFragmentByTag can find the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment about = (DialogFragment) activity.getFragmentManager().findFragmentByTag("AboutUsDialog");
        String message = shadowOf((AlertDialog) about.getDialog()).getMessage().toString();
        // The full message is passed as the assertion text, so a failure shows what the dialog
        // said.
        assertTrue(message, message.contains("1.0.6"));
    }

    @Test
    public void newerVersionOffersTheDownloadAndSameVersionDoesNot() throws Exception {
        String link = "http://www.vendor.example/app.apk";
        // A server version newer than the one the about dialog shows is expected to bring up
        // UpdateDialog. Its positive button then starts an ACTION_VIEW for the link.
        MainActivity activity = startWithUpdateServer("1.0.7", link);
        DialogFragment update = waitForDialog(activity, "UpdateDialog");
        assertNotNull(update);
        ((AlertDialog) update.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());
        // Stopped before the second server starts, because tearDown stops only the last one stored
        // in server.
        server.stop(0);

        activity = startWithUpdateServer("1.0.6", link);
        assertNull(waitForDialog(activity, "UpdateDialog"));
    }

    @Test
    public void newerVersionWithALinkElsewhereOffersNothing() throws Exception {
        // Same newer version, but a link on another host: no dialog is expected, so the link is
        // checked as well as the version.
        assertNull(waitForDialog(startWithUpdateServer("1.0.7", "http://127.0.0.1/app.apk"), "UpdateDialog"));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void traditionalChineseLocaleChoosesTheTraditionalTitles() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // zh-rTW gives languageType 1, while zh-rCN below gives 0.
        assertEquals(1, MainActivity.languageType);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void simplifiedChineseLocaleChoosesTheSimplifiedTitles() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, MainActivity.languageType);
    }

    private MainActivity startWithUpdateServer(String version, String link) throws Exception {
        server = UpdateServerStandIn.start(0, version, link);
        // Port 0 takes any free port. The real port is read back and written into the URL before
        // the activity is built, so it is in place when setup runs.
        System.setProperty("wonderros.update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        return controller.setup().get();
    }

    private static DialogFragment waitForDialog(MainActivity activity, String tag) throws InterruptedException {
        // Tries up to 40 times with 50 ms sleeps, about 2 seconds in all, idling the looper each
        // round. Null means no dialog appeared in that time, which the tests read as no offer.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            if (dialog != null) {
                return dialog;
            }
            Thread.sleep(50);
        }
        return null;
    }
}
