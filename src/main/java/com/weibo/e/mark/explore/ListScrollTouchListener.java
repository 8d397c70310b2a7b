package com.weibo.e.mark.explore;

import android.view.MotionEvent;
import android.view.View;

/**
 * Hides or shows the navigation bars while the result list is dragged; it never consumes the
 * event.
 */
final class ListScrollTouchListener implements View.OnTouchListener {
    /**
     * startY is the reference point for the next movement, and it moves up to lastY each time the
     * threshold is passed. lastDelta keeps the previous delta so that a repeat with the same value
     * is not acted on.
     */
    float startY = 0;
    float lastY = 0;
    int lastDelta = 0;
    int delta = 0;
    final View headerView, footerView;
    final SearchFragment fragment;

    ListScrollTouchListener(SearchFragment f, View hv, View fv) {
        fragment = f;
        headerView = hv;
        footerView = fv;
        startY = 0;
        lastY = 0;
        lastDelta = 0;
        delta = 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            // This case has no break, so a down event also falls through and resets both deltas.
            case MotionEvent.ACTION_DOWN: {
                //-------------------------------------------------------------
                // 记录按下的初始位置
                //-------------------------------------------------------------
                startY = event.getY();
                lastY = event.getY();
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                delta = 0;
                lastDelta = 0;
            } break;
            case MotionEvent.ACTION_MOVE: {

                // Bars are only toggled once the list is scrolled past its first item, so they
                // stay as they are near the top.
                if (fragment.resultListView.getFirstVisiblePosition() > 0) {
                    final float moveY = event.getY();//触摸点Y坐标
                    //防抖动
                    if (Math.abs(moveY - startY) > 10f) {
                        lastY = moveY;
                        delta = (int)(lastY - startY);
                        if (lastDelta != delta) {
                            if (delta < 0) {
                                fragment.hideNavigationBars(
                                        headerView, footerView);
                            } else {
                                SearchFragment.showNavigationBars(fragment,
                                        headerView, footerView);
                            }
                        }
                        lastDelta = delta;
                        startY = lastY;
                    }
                }
            } break;
        }
        // Returning false leaves the event to the list, so scrolling carries on normally.
        return false;
    }
}
