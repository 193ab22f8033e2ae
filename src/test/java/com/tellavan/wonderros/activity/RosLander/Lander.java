/*
 * Shared helpers for the RosLander tests that start a screen, feed it touches and read the lines
 * TestRobot received in order. The static seen marks how far next has read, so each next call must
 * find its line later in the log than the last match; start resets it for each new screen. touch
 * and tap build MotionEvents scaled to a view's size, and settle runs timers and animations
 * forward.
 */
package com.tellavan.wonderros.activity.RosLander;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.tellavan.wonderros.TestRobot;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helper for the RosLander screens: start against the robot stand-in, touch views, read the robot's lines in order. */
final class Lander {

    /**
     * Index just past the last matched log line; it is static, so it is shared by every caller
     * until start sets it back to 0.
     */
    private static int seen;

    /** Starts the robot stand-in and the screen with the extras a home page gives; waits for its first line. */
    static <T extends Activity> ActivityController<T> start(Class<T> screen, String deviceId, String... firstLine) {
        TestRobot.start(deviceId);
        seen = 0;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("deviceid", deviceId).putExtra("deviceip", "127.0.0.1");
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        next(firstLine);
        return controller;
    }

    /** Waits for a line, after the last one returned, holding every part. */
    static String next(String... parts) {
        // The deadline is 8 s of wall-clock time, while idle moves the app forward in 20 ms steps
        // between scans.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            List<String> log = new ArrayList<>(TestRobot.robot.log);
            for (int i = seen; i < log.size(); i++) {
                boolean all = true;
                // Every part must appear in the same line; with no parts any line matches, so
                // next() returns the first unread line.
                for (String p : parts) all &= log.get(i).contains(p);
                if (all) {
                    seen = i + 1;
                    return log.get(i);
                }
            }
            TestRobot.idle(20);
        }
        // fail throws, so the return below is never reached, but the compiler still needs it.
        fail("robot never received " + String.join(" ", parts) + " after line " + seen + "; it received " + TestRobot.robot.log);
        return null;
    }

    /** A touch at (x, y) in the view's own coordinates; x/y as fractions of its size. */
    static void touch(View v, int action, float x, float y) {
        // Down time and event time are both 0; with x 0.5 on a 200-pixel-wide view, the event
        // lands at 100.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x * v.getWidth(), y * v.getHeight(), 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        touch(v, MotionEvent.ACTION_UP, 0.5f, 0.5f);
    }

    /** Lets the switch animations end (the fake clock moves) and the app's timers post. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestRobot.idle(100);
    }
}
