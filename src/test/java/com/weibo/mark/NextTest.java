/*
 * Robolectric tests of the index screen's navigation controls. They cover the floating next
 * button, which scrolls to the next card, loads page 2 near the end and snaps to a screen side
 * when dragged. They also cover the top and bottom bars, which slide out while the list is dragged
 * up and back when it is dragged down, and the top bar's skip button.
 */
package com.weibo.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.weibo.e.mark.atmark.R;
import com.weibo.mark.activities.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class NextTest extends AppTest {

    /**
     * Builds an event whose down time and event time are both the current uptime, with meta state
     * 0, and dispatches it straight to the view.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void theNextButtonMovesOnLoadsMoreNearTheEndAndSnapsToASide() {
        signedInAs("tok-1001");
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.markList);
        waitFor(() -> list.getCount() == 8);
        View next = main.findViewById(R.id.btnIndexNext);
        // Records the last visible position before the click. The next click must then put the
        // card just after it at the top.
        int last = list.getLastVisiblePosition();
        next.performClick();
        waitFor(() -> list.getFirstVisiblePosition() == last + 1);
        // Clicks at most five more times and stops as soon as the count leaves 8, because a page 2
        // request has then been made.
        for (int i = 0; i < 5 && list.getCount() == 8; i++) {
            next.performClick();
            settle();
        }
        waitFor(() -> list.getCount() == 10); // the last two marks, from page 2

        int width = main.getWindowManager().getDefaultDisplay().getWidth();
        int height = main.getWindowManager().getDefaultDisplay().getHeight();
        // Drags the button from its corner to near the right edge. Advancing the clock 300 ms
        // makes the up event's time that much later than the down event.
        touch(next, MotionEvent.ACTION_DOWN, 10, 10);
        touch(next, MotionEvent.ACTION_MOVE, width - 30, 200);
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        touch(next, MotionEvent.ACTION_UP, width - 30, 200);
        // The button snaps flush to the right edge, with x equal to the display width minus the
        // button width. Its y is two thirds of the display height, by integer division; an
        // 800-high display gives 533.
        assertEquals(width - next.getWidth(), next.getX(), 0.5);
        assertEquals(height * 2 / 3, next.getY(), 0.5);
    }

    @Test
    public void theBarsSlideAwayWhileTheListScrollsUpAndComeBackWhenItScrollsDown() {
        signedInAs("tok-1001");
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.markList);
        waitFor(() -> list.getCount() == 8);
        list.setSelection(3);
        waitFor(() -> list.getFirstVisiblePosition() == 3);
        View top = main.findViewById(R.id.mainTopNav);
        View bottom = main.findViewById(R.id.mainBottom);
        // Moving the finger from y 200 to 150 drags the list up 50 pixels. The bars then slide
        // fully out: the top bar up by its height and the bottom bar down by its height.
        touch(list, MotionEvent.ACTION_DOWN, 100, 200);
        touch(list, MotionEvent.ACTION_MOVE, 100, 150);
        waitFor(() -> top.getTranslationY() == -top.getHeight() && bottom.getTranslationY() == bottom.getHeight());
        // Moving back down 40 pixels brings both bars back to a translation of 0, before the
        // finger lifts.
        touch(list, MotionEvent.ACTION_MOVE, 100, 190);
        waitFor(() -> top.getTranslationY() == 0 && bottom.getTranslationY() == 0);
        touch(list, MotionEvent.ACTION_UP, 100, 190);
    }

    @Test
    public void theTopBarsSkipButtonMovesTheListOnScreenToItsNextCard() {
        signedInAs("tok-1001");
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.markList);
        waitFor(() -> list.getCount() == 8);
        View skip = main.findViewById(R.id.btnSkip);
        assertTrue(skip.isShown());
        skip.performClick();
        // One tap on skip moves the first visible position from 0 to 1.
        waitFor(() -> list.getFirstVisiblePosition() == 1);
    }
}
