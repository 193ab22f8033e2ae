/*
 * Runs the app outside a device. main fills in default system properties for the update URL and
 * the two robot addresses, then hands this class to JUnit so that the Robolectric runner builds an
 * Android environment and calls run. run picks the activity from the screen property and starts it
 * with setup. It then keeps the main looper going for a fixed time so that posted work and timers
 * advance. Finally it lays the window out at a fixed size, draws it to a PNG and prints every
 * visible non-empty text. The process exit status follows the JUnit result.
 */
package com.tellavan.wonderros;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host on this machine: Robolectric. Not a test. It opens MainActivity through the launcher intent,
 * or the screen named by -Dscreen with -Ddeviceid/-Ddeviceip extras, runs it -Dseconds seconds, writes
 * target/screen.png and prints the texts shown. Start it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static void main(String[] args) {
        // Set before runClasses so that it is already in place when the runner starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // setDefault keeps any value given with -D, so these three only fill in what the command
        // line left out.
        setDefault("wonderros.update.url", "http://127.0.0.1:8090/");
        setDefault("wonderros.search.address", "127.0.0.1");
        setDefault("wonderros.robot.address", "127.0.0.1");
        // Running through JUnitCore, and not by calling run directly, is what supplies the
        // RobolectricTestRunner and its Android classes, which run depends on.
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exits with 1 on any failure and 0 otherwise. A failure includes an unknown screen class
        // or an exception thrown inside run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void setDefault(String key, String value) {
        // Only a property that was never set counts as missing; an empty value is kept as given.
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    @Test
    public void run() throws Exception {
        String screen = System.getProperty("screen");
        Intent intent;
        // Without -Dscreen this is the launcher intent for MainActivity. Otherwise it is an
        // explicit class in the app package, carrying the deviceid and deviceip extras, which fall
        // back to defaults when not given.
        if (screen == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(new ComponentName("com.tellavan.wonderros", "com.tellavan.wonderros.activity.MainActivity"));
        } else {
            intent = new Intent().setClassName("com.tellavan.wonderros", screen)
                    .putExtra("deviceid", System.getProperty("deviceid", "ROSORIN_MECANUM_640_480"))
                    .putExtra("deviceip", System.getProperty("deviceip", "127.0.0.1"));
        }
        // Class.forName throws if -Dscreen names no class, and asSubclass throws
        // ClassCastException if the class is not an Activity. Either way the run ends as a failure
        // with exit code 1.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // -Dseconds defaults to 5, so the loop runs for about 5000 ms and idles the looper about
        // every 50 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 5);
        while (System.currentTimeMillis() < end) {
            // idle runs everything queued on the main looper up to now, so work posted from other
            // threads reaches the UI during the wait.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View decor = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 1280 by 720 so that the layout and
        // the bitmap below share one size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1280, 720);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // -Dpng overrides the output path. A relative path resolves against the working directory,
        // and the absolute form is what gets printed.
        File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + type.getName() + " -> " + png);
        printTexts(decor);
    }

    /**
     * Walks the tree depth first. An invisible or gone view returns before its children are
     * visited, so a hidden subtree prints nothing. Only TextViews, including their subclasses,
     * that hold non-empty text are printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
