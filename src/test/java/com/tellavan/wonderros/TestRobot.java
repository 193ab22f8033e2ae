/*
 * Static helpers shared by the tests that talk to a RobotStandIn on 127.0.0.1. start replaces any
 * running robot and points the app's address properties at loopback. await and received scan the
 * robot's log of what it got, and idle keeps the main looper running so the app's posted work
 * happens while a test waits. The robot field is shared, so start must come before await or
 * received, and tests call stop in tearDown.
 */
package com.tellavan.wonderros;

import android.os.Looper;

import java.util.ArrayList;

import robot.RobotStandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the robot stand-in on 127.0.0.1, and waits that keep the main looper running.
 */
public final class TestRobot {

    /**
     * Null before start and after stop; await and received use it without a null check.
     */
    public static RobotStandIn robot;

    /** Starts the robot stand-in with this device id (stopping one left running) and points the app's settings at it. */
    public static RobotStandIn start(String deviceId) {
        stop();
        System.setProperty("wonderros.search.address", "127.0.0.1");
        System.setProperty("wonderros.robot.address", "127.0.0.1");
        robot = RobotStandIn.start("127.0.0.1", deviceId, "en");
        return robot;
    }

    public static void stop() {
        if (robot != null) {
            robot.stop();
            robot = null;
        }
    }

    /** Runs the main looper until the robot has logged a line containing every part given; returns that line. */
    public static String await(String... parts) {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            // Scans a copy, so the log can grow while it is being read.
            for (String line : new ArrayList<>(robot.log)) {
                if (containsAll(line, parts)) {
                    return line;
                }
            }
            // Idling between scans lets the app send more messages. The whole wait gives up after
            // about 8 seconds.
            idle(50);
        }
        // fail throws an AssertionError, so the return below is never reached. The failure message
        // lists every line the robot did log.
        fail("robot never received " + String.join(" ", parts) + "; it received " + robot.log);
        return null;
    }

    /** True when the robot has logged a line containing every part given. */
    public static boolean received(String... parts) {
        for (String line : new ArrayList<>(robot.log)) {
            if (containsAll(line, parts)) {
                return true;
            }
        }
        return false;
    }

    /** Keeps the main looper (and the app's timers posting to it) running for about ms milliseconds. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            // A do-while loop, so even idle(0) runs the looper once.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop keeps going, but the caller can still see
                // the interrupt.
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * An empty parts array matches any line, so await() with no arguments returns the first logged
     * line.
     */
    private static boolean containsAll(String line, String[] parts) {
        for (String part : parts) {
            if (!line.contains(part)) {
                return false;
            }
        }
        return true;
    }
}
