/*
 * Lets the user drag a floating button around the screen and snaps it to the nearer side edge on
 * release. Touch-down records the time, and each move repositions the view from raw screen
 * coordinates. On release, the press length is compared with 200 ms to tell a drag from a tap.
 * lastTouchTime is the only state carried between events.
 */
package com.weibo.e.mark.explore;

import android.view.MotionEvent;
import android.view.View;

final class FloatButtonTouchListener implements View.OnTouchListener {
    final IndexFragment host;
    /**
     * Screen size in pixels, used to pick the snap edge and to set the fixed resting height.
     */
    final int screenWidth;
    final int screenHeight;
    long lastTouchTime = 0;
    FloatButtonTouchListener(IndexFragment fragment, int width, int height) {
        host = fragment;
        screenWidth = width;
        screenHeight = height;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchTime = System.currentTimeMillis();
                new StringBuilder("x = ").append(x)
                        .append(" y = ").append(y)
                        .append(" v_x = ").append(v.getX())
                        .append(" v_y = ").append(v.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                new StringBuilder("x = ").append(x)
                        .append(" y = ").append(y)
                        .append(" v_x = ").append(v.getX())
                        .append(" v_y = ").append(v.getY());
                // Centres the view horizontally on the finger and puts its bottom edge at the
                // finger, so the button sits just above the touch point.
                v.setX(x - v.getWidth() / 2);
                v.setY(y - v.getHeight());
                break;
            case MotionEvent.ACTION_UP:
                // Snaps by the view's centre. With screenWidth 1080 and width 100, x 300 gives
                // 350, which is not over 540, so the view goes to x 0. In either case y becomes
                // two thirds of screenHeight, e.g. 1280 for 1920.
                if (v.getX() + v.getWidth() / 2 > screenWidth / 2) {
                    v.setY(screenHeight * 2 / 3);
                    v.setX(screenWidth - v.getWidth());
                } else {
                    v.setY(screenHeight * 2 / 3);
                    v.setX(0);
                }

                new StringBuilder("x = ").append(x)
                        .append(" y = ").append(y)
                        .append(" v_x = ").append(v.getX())
                        .append(" v_y = ").append(v.getY());
                long curTouchTime = System.currentTimeMillis();
                new StringBuilder("lastTouchTime = ").append(lastTouchTime)
                        .append(" curTouchTime = ").append(curTouchTime)
                        .append(" sep = ").append(curTouchTime - lastTouchTime);
                // A press held over 200 ms counts as a drag. Returning true consumes the release,
                // so the view's own click handling does not run, and nextButton's pressed look is
                // cleared. Shorter presses return false and go through as a normal tap.
                if (curTouchTime - lastTouchTime > 200) {
                    lastTouchTime = curTouchTime;
                    host.nextButton.setPressed(false);
                    return true;
                } else {
                    lastTouchTime = curTouchTime;
                }
                break;
            default:
                break;
        }
        return false;
    }
}
