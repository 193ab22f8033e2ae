/*
 * Base for the RosSpider screen tests. start launches a screen through an explicit intent carrying
 * the Rosspider device id and the loopback address. Subclasses call start from their own @Before,
 * because tearDown and every helper use controller and activity, which start sets. The main looper
 * is paused, so the tests move it forward on purpose: settle advances its clock by a fixed time,
 * and waitFor polls through TestRobot.idle until a condition holds. The 800x480 dp qualifiers give
 * the layouts real sizes, so the touch helpers can aim at edges and midpoints.
 */
package com.tellavan.wonderros.activity.RosSpider;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.tellavan.wonderros.TestRobot;
import com.tellavan.wonderros.connect.JWebSocketClient;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the RosSpider screen tests: starts a screen by its intent against the robot stand-in and drives its views. */
@Config(qualifiers = "w800dp-h480dp")
public abstract class SpiderScreenTest {

    /**
     * Tests drive the lifecycle through this controller, for example pause then resume, or stop
     * then restart.
     */
    protected ActivityController<? extends Activity> controller;
    protected Activity activity;

    /**
     * TestRobot is started before the activity is built, because setup() runs the screen's create,
     * start and resume inside this call.
     */
    protected void start(Class<? extends Activity> type) {
        TestRobot.start("Rosspider");
        // The class name is set on the intent with the app's package; deviceid and deviceip are
        // the extras every screen test starts with.
        Intent intent = new Intent().setClassName("com.tellavan.wonderros", type.getName())
                .putExtra("deviceid", "Rosspider").putExtra("deviceip", "127.0.0.1");
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        // Lets main-looper work queued during setup run before the test body begins.
        settle(100);
    }

    @After
    public void tearDown() {
        // Some tests destroy the activity themselves, as in leavingStopsTheTimer. The check avoids
        // destroying it twice, and TestRobot.stop still runs either way.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        TestRobot.stop();
    }

    @SuppressWarnings("unchecked")
    protected <V extends View> V view(int id) {
        // The cast is unchecked: asking for the wrong view type fails with ClassCastException
        // where the result is assigned.
        return (V) activity.findViewById(id);
    }

    /** Runs the main looper with its clock moved on by ms (the switches animate for about 300 ms). */
    protected static void settle(long ms) {
        // idleFor advances the paused looper's clock and runs every task that falls due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void touch(View v, int action, float x, float y) {
        // Down time and event time are both 0, and x and y are in the view's own coordinates. The
        // event is recycled once dispatch returns.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags a seek bar to its right end and lets go, as a finger would. */
    protected static void slideToEnd(SeekBar bar) {
        // width - 1 keeps the point inside the bar at its right end. With no move in between, the
        // release comes at the same point as the down.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() - 1, bar.getHeight() / 2f);
    }

    /** Runs the main looper until the screen's socket is open (for screens that send nothing on connecting). */
    protected void awaitOpen() {
        waitFor(() -> {
            // The private client field is read by its name, so renaming it in the activity breaks
            // this wait.
            JWebSocketClient client = ReflectionHelpers.getField(activity, "client");
            return client != null && client.isOpen();
        });
    }

    /** Runs the main looper until the condition holds; fails after 8 s. */
    protected static void waitFor(BooleanSupplier condition) {
        // Up to 160 rounds of 50 ms, which is 8 s in all, stopping early once the condition holds.
        // The final assert checks once more, so a condition met on the last round still passes.
        for (int i = 0; i < 160 && !condition.getAsBoolean(); i++) {
            TestRobot.idle(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A tap: down then up at the point. */
    protected static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** Fails unless the timer is cancelled: a cancelled Timer takes no more tasks. */
    public static void assertCancelled(Timer timer) {
        // A live timer accepts this empty task, so no exception is thrown and the assertion fails.
        // A null timer throws NullPointerException instead, which also fails assertThrows.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 1000));
    }
}
