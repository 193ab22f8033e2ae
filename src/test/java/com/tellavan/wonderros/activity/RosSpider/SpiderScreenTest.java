package com.tellavan.wonderros.activity.RosSpider;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.tellavan.wonderros.TestRobot;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Base of the RosSpider screen tests: starts a screen by its intent against the robot stand-in and drives its views. */
@Config(qualifiers = "w800dp-h480dp")
public abstract class SpiderScreenTest {

    protected ActivityController<? extends Activity> controller;
    protected Activity activity;

    protected void start(Class<? extends Activity> type) {
        TestRobot.start("Rosspider");
        Intent intent = new Intent().setClassName("com.tellavan.wonderros", type.getName())
                .putExtra("deviceid", "Rosspider").putExtra("deviceip", "127.0.0.1");
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        settle(100);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        TestRobot.stop();
    }

    @SuppressWarnings("unchecked")
    protected <V extends View> V view(int id) {
        return (V) activity.findViewById(id);
    }

    /** Runs the main looper with its clock moved on by ms (the switches animate for about 300 ms). */
    protected static void settle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A tap: down then up at the point. */
    protected static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }
}
