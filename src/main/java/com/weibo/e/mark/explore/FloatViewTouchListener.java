/*
 * Makes the hot list's floating view draggable and snaps it to the left or right edge, at two
 * thirds of the screen height, when the finger lifts. Down stores the time, move tracks raw screen
 * coordinates, and up decides from the press length whether the touch was a drag. lastTouchTime
 * links the down event to the following up event.
 */
package com.weibo.e.mark.explore;

import android.view.MotionEvent;
import android.view.View;

final class FloatViewTouchListener implements View.OnTouchListener {
    final HotListFragment host;
    final int screenWidth;
    final int screenHeight;
    long lastTouchTime = 0;
    FloatViewTouchListener(HotListFragment fragment, int width, int height) {
        host = fragment;
        screenWidth = width;
        screenHeight = height;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchTime = System.currentTimeMillis();
                new StringBuilder("x = ").append(x)
                        .append(" y = ").append(y)
                        .append(" v_x = ").append(view.getX())
                        .append(" v_y = ").append(view.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                new StringBuilder("x = ").append(x)
                        .append(" y = ").append(y)
                        .append(" v_x = ").append(view.getX())
                        .append(" v_y = ").append(view.getY());
                // Keeps the view horizontally centred under the finger with its bottom edge at the
                // finger's y.
                view.setX(x - view.getWidth() / 2);
                view.setY(y-view.getHeight());
                break;
            case MotionEvent.ACTION_UP:
                // Picks the edge by where the view's centre lies. A 100-pixel view at x 700 on a
                // 1080 screen has its centre at 750, which is over 540, so it moves to x 980.
                if (view.getX() + view.getWidth() / 2 > screenWidth / 2) {
                    view.setY(screenHeight * 2 / 3);
                    view.setX(screenWidth - view.getWidth());
                } else {
                    view.setY(screenHeight * 2 / 3);
                    view.setX(0);
                }

                new StringBuilder("x = ").append(x)
                        .append(" y = ").append(y)
                        .append(" v_x = ").append(view.getX())
                        .append(" v_y = ").append(view.getY());
                long curTouchTime = System.currentTimeMillis();
                new StringBuilder("lastTouchTime = ").append(lastTouchTime)
                        .append(" curTouchTime = ").append(curTouchTime)
                        .append(" sep = ").append(curTouchTime - lastTouchTime);
                // Over 200 ms the touch is treated as a drag: the release is consumed, so no click
                // follows, and nextButton is unpressed. Quicker touches only update lastTouchTime
                // and return false, so the view handles the tap normally.
                if (curTouchTime - lastTouchTime > 200) {
                    lastTouchTime = curTouchTime;
                    host.nextButton.setPressed(false);
                    return true;
                } else {
                    lastTouchTime = curTouchTime;
                }
            default:
                break;
        }
        return false;
    }
}
