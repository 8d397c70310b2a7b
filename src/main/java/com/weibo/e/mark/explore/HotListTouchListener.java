/*
 * Slides the main navigation bars out of the way while the finger drags the list up and brings
 * them back while it drags down, once the list has scrolled past its first row. It returns false,
 * so the list still receives each event and scrolls.
 */
package com.weibo.e.mark.explore;

import android.view.MotionEvent;
import android.view.View;

import com.weibo.mark.activities.MainActivity;
import com.weibo.e.mark.atmark.R;

final class HotListTouchListener implements View.OnTouchListener {
    final HotListFragment fragment;
    float lastY = 0.0f;
    float currentY = 0.0f;
    int lastDeltaY = 0;
    int deltaY = 0;
    MainActivity activity;
    View topNavView;
    View bottomView;

    HotListTouchListener(HotListFragment hotlistfragment) {
        fragment = hotlistfragment;
        // The host must be a MainActivity whose bars already exist, since both views are looked up
        // once here.
        activity = (MainActivity) fragment.getActivity();
        topNavView = activity.findViewById(R.id.mainTopNav);
        bottomView = activity.findViewById(R.id.mainBottom);
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                currentY = event.getY();
                // a new gesture also resets the deltas
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                deltaY = 0;
                lastDeltaY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Near the top of the list the bars are left as they are.
                if (fragment.hotListView.getFirstVisiblePosition() > 0) {
                    float y = event.getY();
                    // Moves of 10 px or less are ignored without updating lastY, so small moves
                    // add up until one passes the threshold.
                    if (Math.abs(y - lastY) > 10F) {
                        currentY = y;
                        deltaY = (int) (currentY - lastY);
                        if (lastDeltaY != deltaY) {
                            if (deltaY < 0) {
                                fragment.hideNavigation(topNavView, bottomView);
                            } else {
                                fragment.showNavigation(topNavView, bottomView);
                            }
                        }
                        lastDeltaY = deltaY;
                        lastY = currentY;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }
}
