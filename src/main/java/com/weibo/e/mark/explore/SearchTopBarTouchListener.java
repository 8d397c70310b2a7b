/*
 * Opens the search panel when the top bar or its non-focusable keyword field is touched. On
 * release the panel appears, its field takes focus, the cancel button shows and the field is
 * passed to MarkUtils.showKeyboard.
 */
package com.weibo.e.mark.explore;

import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.weibo.e.mark.util.MarkUtils;

final class SearchTopBarTouchListener implements View.OnTouchListener {
	
	final FragmentActivity activity;
	
	final SearchFragment searchFragment;
	
	SearchTopBarTouchListener(SearchFragment f, FragmentActivity fragmentActivity) {
		searchFragment = f;
		activity = fragmentActivity;
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
			
		case MotionEvent.ACTION_UP:
			searchFragment.searchArea.setVisibility(View.VISIBLE);
			searchFragment.keywordInput.requestFocus();
			searchFragment.cancelSearchButton.setVisibility(View.VISIBLE);
			MarkUtils.showKeyboard(activity, searchFragment.keywordInput);
			break;
			
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		// Returning false leaves the touch to the view's own handling as well.
		return false;
	}
}
