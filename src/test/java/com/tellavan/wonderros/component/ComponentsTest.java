/*
 * Robolectric tests of the app's custom touch views. Each view is built with the application
 * context, laid out at 300x300 by touch(), and fed a scripted run of motion events. Every listener
 * appends a short string to the shared log, and each test compares the whole log with an expected
 * list, so both the order and the number of callbacks count. JUnit makes a new instance for each
 * test, so the log starts empty every time.
 */
package com.tellavan.wonderros.component;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.tellavan.wonderros.component.colorpicker.ColorPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> log = new ArrayList<>();

    /** Lays the view out at 300x300 and sends one event per action/point pair. */
    private static <V extends View> V touch(V view, Object... actionXY) {
        // Lays the view out only while it has no width, so a later call keeps the size; the centre
        // is then at (150,150).
        if (view.getWidth() == 0) view.layout(0, 0, 300, 300);
        // Arguments come in threes (action, x, y) as Integers. A count that is not a multiple of
        // three throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < actionXY.length; i += 3) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, (Integer) actionXY[i],
                    ((Integer) actionXY[i + 1]).floatValue(), ((Integer) actionXY[i + 2]).floatValue(), 0));
        }
        return view;
    }

    /**
     * Short names keep the event scripts readable: D for down, M for move, U for up, C for cancel.
     */
    private static final int D = MotionEvent.ACTION_DOWN, M = MotionEvent.ACTION_MOVE,
            U = MotionEvent.ACTION_UP, C = MotionEvent.ACTION_CANCEL;

    @Test
    public void joysticksReportAnglesCodesLevelsAndRelease() {
        HandShakeX x = new HandShakeX(context);
        x.setDirectionListener(d -> log.add("x" + d));
        // HandShakeX: a move to the top gives 90 and a move to the left gives 180, so angles run
        // counter-clockwise from the right. Release gives -1, a down at the right edge gives 0,
        // and cancel gives -2.
        touch(x, D, 150, 150, M, 150, 0, M, 0, 150, U, 0, 150, D, 300, 150, C, 300, 150);
        HandShake h = new HandShake(context);
        h.setDirectionListener(d -> log.add("h" + d));
        // HandShake: top 0, right 1, bottom 2, left 3, clockwise, and release gives -1.
        touch(h, D, 150, 20, M, 280, 150, M, 150, 280, M, 20, 150, U, 20, 150);
        HandShakeL l = new HandShakeL(context);
        l.setDirectionListener((d, level) -> log.add("l" + d + "/" + level));
        // Two moves upward, 100 and then 150 from the centre, produce a single "90/5" between
        // them; cancel gives -1 at level 0.
        touch(l, D, 150, 150, M, 150, 50, M, 150, 0, C, 150, 0);
        assertEquals(Arrays.asList("x90", "x180", "x-1", "x0", "x-2",
                "h0", "h1", "h2", "h3", "h-1", "l90/5", "l-1/0"), log);
    }

    @Test
    public void holdSlidersReportEndsAndSpringBack() {
        HorizontalController hc = new HorizontalController(context);
        // "?" in the log would mean the callback named some other view as its source.
        hc.setHorizontalChangeListener((v, o) -> log.add((v == hc ? "h" : "?") + o));
        // Near the left edge gives 0, the far right gives 2, and release springs back to 1.
        touch(hc, D, 10, 150, M, 290, 150, U, 290, 150);
        VerticalController vc = new VerticalController(context);
        vc.setVerticalChangeListener(i -> log.add("v" + i));
        // Near the top gives 2, the bottom gives 0, and cancel springs back to 1.
        touch(vc, D, 150, 10, M, 150, 290, C, 150, 290);
        AckerLFControlView a = new AckerLFControlView(context);
        a.setHorizontalChangeListener((v, p) -> log.add("a" + p));
        // Left edge 0, right edge 100, and release returns to the middle value 50.
        touch(a, D, 0, 150, M, 300, 150, U, 300, 150);
        assertEquals(Arrays.asList("h0", "h2", "h1", "v2", "v0", "v1", "a0", "a100", "a50"), log);
    }

    @Test
    public void remotePadReportsIndexPressedAndReleased() {
        RemoteControlView r = new RemoteControlView(context);
        r.setListener((i, s) -> log.add(i + (s ? "+" : "-")));
        // Right, top, left, bottom and centre map to 1 to 5; each down logs "+" and each up logs
        // "-".
        touch(r, D, 290, 150, U, 290, 150, D, 150, 10, U, 150, 10, D, 10, 150, U, 10, 150,
                D, 150, 290, U, 150, 290, D, 150, 150, U, 150, 150);
        assertEquals(Arrays.asList("1+", "1-", "2+", "2-", "3+", "3-", "4+", "4-", "5+", "5-"), log);
    }

    @Test
    public void verticalSeekBarFollowsTheDrag() {
        VerticalSeekBar s = new VerticalSeekBar(context);
        s.setThumbSize(20, 20);
        s.setMaxProgress(100);
        s.setOnSlideChangeListener(new VerticalSeekBar.SlideChangeListener() {
            public void onStart(VerticalSeekBar v, int p) { log.add("start" + p); }
            public void onProgress(VerticalSeekBar v, int p) { log.add("progress" + p); }
            public void onStop(VerticalSeekBar v, int p) { log.add("stop" + p); }
        });
        // Down at mid-height reports 50 of 100. The top edge gives 100 and the bottom edge gives
        // 0, so progress grows upward, and the release reports the final value.
        touch(s, D, 150, 150, M, 150, 0, M, 150, 300, U, 150, 300);
        assertEquals(Arrays.asList("start50", "progress100", "progress0", "stop0"), log);
        assertEquals(0, s.getProgress());
    }

    @Test
    public void colorPickerTellsObserversTheTouchedColour() {
        ColorPickerView p = new ColorPickerView(context);
        p.subscribe((c, user) -> log.add(Integer.toHexString(c) + user));
        // Subscribing reports the current colour, white, at once with user false. Touches report
        // true: the right edge at mid-height gives ffff0000, the top middle gives ff80ff00, and
        // the centre gives white.
        touch(p, D, 300, 150, M, 150, 0, M, 150, 150);
        assertEquals(Arrays.asList(Integer.toHexString(Color.WHITE) + false, "ffff0000true",
                "ff80ff00true", "fffffffftrue"), log);
    }
}
