package com.tellavan.wondernex.activity.AiTony;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.deng.netlibrary.netLib.ZyNetHttps;
import com.tellavan.wonderros.R;
import com.tellavan.wonderros.TestRobot;
import com.tellavan.wondernex.activity.AiTony.LargeMode.AiTony_Large_model_Activity;
import com.tellavan.wondernex.activity.AiTony.LargeMode.DialogueActivity;
import com.tellavan.wondernex.activity.AiTony.LargeMode.KickBallActivity;
import com.tellavan.wondernex.activity.AiTony.LargeMode.SceneRecognitionActivity;
import com.tellavan.wondernex.activity.AiTony.LargeMode.TrackingActivity;
import com.tellavan.wondernex.activity.AiTony.LargeMode.VoiceControlActivity;
import com.tellavan.wondernex.activity.AiTony.LargeMode.WeatherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import robot.RobotStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AiTonyLargeModelActivityTest {

    /**
     * The activity under test, set by openHome and replaced each time openHome runs again.
     */
    private AiTony_Large_model_Activity home;

    @Before
    public void setUp() {
        // Stops any robot left over from an earlier test before starting a new one for device
        // AITONY in English.
        TestRobot.stop();
        TestRobot.robot = RobotStandIn.start("127.0.0.1", "AITONY", "English");
        // The keys and language are static, so they are reset here; otherwise a value read in one
        // test would carry into the next.
        AiTony_Large_model_Activity.llmKey = AiTony_Large_model_Activity.vllmKey = AiTony_Large_model_Activity.language = "";
    }

    @After
    public void tearDown() {
        TestRobot.stop();
    }

    private static void waitFor(BooleanSupplier done) {
        // Polls up to 160 times with TestRobot.idle(50) in between, about 8 seconds in all, then
        // asserts once more so a timeout fails the test.
        for (int i = 0; i < 160 && !done.getAsBoolean(); i++) TestRobot.idle(50);
        assertTrue(done.getAsBoolean());
    }

    /** Opens the home and waits until the robot's GetAPIKey answer is read (language is set then). */
    private void openHome() {
        // The same ip and id extras that the mode buttons are later checked to pass on.
        Intent intent = new Intent().putExtra("deviceid", "AITONY").putExtra("deviceip", "127.0.0.1");
        home = Robolectric.buildActivity(AiTony_Large_model_Activity.class, intent).setup().get();
        // Skipped when no robot is running, as in the test that stops it, since no language answer
        // would ever come.
        if (TestRobot.robot != null) waitFor(() -> AiTony_Large_model_Activity.language.equals("English"));
    }

    private static void robotKey(String method, String key) {
        // Calls port 9030 directly to preset a key on the robot before the screen reads it, then
        // waits until the robot has logged that call.
        ZyNetHttps.getInstances().newBuilder("http://127.0.0.1:9030/", method).type(2).params_array(null, new String[]{key}, null).RPC();
        TestRobot.await("9030 " + method);
    }

    @Test
    public void networkTestComesFirstAndItsPassAsksForTheKeys() {
        openHome();
        // The first call the robot logs must be NetWorkTest with no parameters, and GetAPIKey must
        // follow.
        assertTrue(TestRobot.robot.log.get(0).startsWith("9030 NetWorkTest []"));
        TestRobot.await("9030 GetAPIKey []");
    }

    @Test
    public void replyCallbacksReturnOnceHandedOver() {
        openHome();
        // Passes once no thread whose name starts with "ZyNetHttps " is left alive.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("ZyNetHttps ")));
    }

    @Test
    public void keysAreReadFromTheRobot() {
        robotKey("SetLLMKey", "L0");
        robotKey("SetVLLMKey", "V0");
        openHome();
        assertEquals("L0", AiTony_Large_model_Activity.llmKey);
        assertEquals("V0", AiTony_Large_model_Activity.vllmKey);
    }

    /** Clicks the button, types the keys into the key dialog it opens and confirms. */
    private void setKeys(int button, String llm, String vllm) {
        home.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The test depends on the dialog's view being a ViewGroup whose children 1 and 3 are the
        // LLM and VLLM fields.
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(1)).setText(llm);
        ((EditText) fields.getChildAt(3)).setText(vllm);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void keySetSendsTheLlmKeyAndTheVllmKeyOnlyInEnglish() {
        openHome();
        setKeys(R.id.set_button, "L1", "V1");
        TestRobot.await("9030 SetLLMKey [\"L1\"]");
        TestRobot.await("9030 SetVLLMKey [\"V1\"]");
        waitFor(() -> ShadowToast.showedToast(home.getString(R.string.set_llm_key))
                && ShadowToast.showedToast(home.getString(R.string.set_vllm_key)));
        // The language is changed directly on the static field; keys set again after that must
        // send only the LLM key.
        AiTony_Large_model_Activity.language = "Chinese";
        setKeys(R.id.set_button, "L2", "V2");
        TestRobot.await("9030 SetLLMKey [\"L2\"]");
        // Absence cannot be awaited, so the test idles 500 ms before checking that V2 never
        // arrived.
        TestRobot.idle(500);
        assertFalse(TestRobot.received("V2"));
    }

    @Test
    public void modeButtonsOpenTheirScreensOnlyOnceTheNetworkTestPassedAndAKeyIsSet() {
        // With no robot, the network test cannot pass, so the first click must only toast the
        // disconnect tip and start nothing.
        TestRobot.stop();
        openHome();
        home.findViewById(R.id.weather_mode).performClick();
        assertEquals(home.getString(R.string.network_disconect_tip), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        TestRobot.robot = RobotStandIn.start("127.0.0.1", "AITONY", "English");
        openHome();
        setKeys(R.id.dialogue_mode, "L1", "V1");
        // A mode button pressed before any key is set opens the key dialog instead of its screen.
        assertNull(shadowOf(home).getNextStartedActivity());
        TestRobot.await("9030 SetLLMKey [\"L1\"]");
        int[] buttons = {R.id.weather_mode, R.id.dialogue_mode, R.id.scene_mode, R.id.voice_mode, R.id.kick_mode, R.id.tracking_mode};
        Class<?>[] screens = {WeatherActivity.class, DialogueActivity.class, SceneRecognitionActivity.class,
                VoiceControlActivity.class, KickBallActivity.class, TrackingActivity.class};
        // Each button must start its own screen and pass on the same device ip and id the home
        // screen received.
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals("127.0.0.1", next.getStringExtra("deviceip"));
            assertEquals("AITONY", next.getStringExtra("deviceid"));
        }
    }
}
