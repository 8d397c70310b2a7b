/*
 * Hides the activity's top and bottom navigation bars when the finger drags up the index list and
 * shows them when it drags down, through IndexFragment.hideBars and showBars. It keeps the last
 * accepted Y position between events, so each gesture must begin with DOWN. It always returns
 * false, leaving scrolling to the list.
 */
package com.weibo.e.mark.explore;

import android.view.MotionEvent;
import android.view.View;

import com.weibo.mark.activities.MainActivity;
import com.weibo.e.mark.atmark.R;

final class ScrollTouchListener implements android.view.View.OnTouchListener {

    final IndexFragment fragment;
    /**
     * startY is the reference point of the current drag and moves forward after each accepted
     * step.
     */
    float startY;
    float currentY;
    int prevDelta;
    int delta;
    MainActivity activity;
    View topNav;
    View bottomNav;

    ScrollTouchListener(IndexFragment indexfragment) {
        super();
        fragment = indexfragment;
        startY = 0;
        currentY = 0;
        prevDelta = 0;
        delta = 0;
        // Requires the fragment's getActivity() to be a MainActivity, or this cast throws.
        activity = (MainActivity) fragment.getActivity();
        // Looked up once here, so both navigation views must already be inflated in the activity's
        // layout when this listener is created.
        topNav = activity.findViewById(R.id.mainTopNav);
        bottomNav = activity.findViewById(R.id.mainBottom);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                currentY = ev.getY();
                // fall through: reset the deltas as well
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                delta = 0;
                prevDelta = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                int firstVisibleItem = fragment.markList.getFirstVisiblePosition();
                // While the list is at its first position, moves are ignored and the bars stay as
                // they are.
                if (firstVisibleItem <= 0) {
                    return false;
                }
                float y = ev.getY();
                float gap = Math.abs(y - startY);
                // Moves of 10 pixels or less are ignored to filter out jitter. Example: startY 500
                // and y 480 give a gap of 20 and a delta of -20, which hides the bars.
                if (gap > 10) {
                    currentY = y;
                    delta = (int) (currentY - startY);
                    // If the delta is identical to the previous step, the bars are not touched
                    // again.
                    if (prevDelta != delta) {
                        // up
                        if (delta < 0) {
                            IndexFragment.hideBars(fragment, topNav, bottomNav);
                        }
                        // down
                        else {
                            IndexFragment.showBars(fragment, topNav, bottomNav);
                        }
                    }
                    prevDelta = delta;
                    // Each later delta is measured from this accepted point, not from where the
                    // finger first went down.
                    startY = currentY;
                }
                break;
        }
        return false;
    }

}
