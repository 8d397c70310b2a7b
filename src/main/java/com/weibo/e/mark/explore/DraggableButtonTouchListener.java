/*
 * Lets the search-next button be dragged, and snaps it to the nearer side edge when released. A
 * touch held longer than 200 ms counts as a drag and is consumed; a quicker one passes on to the
 * button's click handling.
 */
package com.weibo.e.mark.explore;

import android.view.MotionEvent;
import android.view.View;

final class DraggableButtonTouchListener implements View.OnTouchListener {
	
	final SearchFragment searchFragment;
	
	final int screenWidth;
	
	final int screenHeight;
	
	/**
	 * Time in milliseconds of the last ACTION_DOWN or release.
	 */
	long lastTouchTime;
	
	DraggableButtonTouchListener(SearchFragment paramFragment, int widthPixels, int heightPixels) {
		searchFragment = paramFragment;
		screenWidth = widthPixels;
		screenHeight = heightPixels;
		lastTouchTime = 0l;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		boolean consume = false;
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchTime = System.currentTimeMillis();
			new StringBuilder("x = ").append(x).append(" y = ").append(y).append(" v_x = ").append(v.getX()).append(" v_y = ").append(v.getY());
			break;
			
		case MotionEvent.ACTION_UP:
			// The button's centre picks the side: at width 1080, a 120-pixel button at x 600 has
			// centre 660 > 540 and moves to x 960, at height 1280 on a 1920 screen.
			if (v.getX() + v.getWidth()/2 > screenWidth /2) {
				v.setY(screenHeight * 2/3);
				v.setX(screenWidth - v.getWidth());
			}
			else {
				v.setY(screenHeight * 2/3);
				v.setX(0);
			}
			
			new StringBuilder("x = ").append(x).append(" y = ").append(y).append(" v_x = ").append(v.getX()).append(" v_y = ").append(v.getY());
			
			long curTouchTime = System.currentTimeMillis();
			new StringBuilder("lastTouchTime = ").append(lastTouchTime).append(" curTouchTime = ").append(curTouchTime).append(" sep = ").append(curTouchTime - lastTouchTime);
			// A long press is a drag and does not count as a click
			if (curTouchTime - lastTouchTime > 200) {
				lastTouchTime = curTouchTime;
				searchFragment.searchNextButton.setPressed(false);
				// Returning true keeps the release from the view's own handling, so
				// ScrollDownClickListener does not run.
				consume = true;
			}
			else {
				lastTouchTime = curTouchTime;				
			}
			
			break;
			
		case MotionEvent.ACTION_CANCEL:
			break;
			
		case MotionEvent.ACTION_MOVE:
			new StringBuilder("x = ").append(x).append(" y = ").append(y).append(" v_x = ").append(v.getX()).append(" v_y = ").append(v.getY());
			// The horizontal centre and the bottom edge follow the raw touch point.
			v.setX(x - v.getWidth()/2);
			v.setY(y - v.getHeight());
			break;
		}
		
		return consume;
	}
}
