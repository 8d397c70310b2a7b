/*
 * When the panel's keyword field gains focus, both cancel buttons appear; losing focus changes
 * nothing here.
 */
package com.weibo.e.mark.explore;

import android.view.View;

final class SearchKeywordFocusListener implements View.OnFocusChangeListener {
	
	final SearchFragment searchFragment;
	
	SearchKeywordFocusListener(SearchFragment f) {
		searchFragment = f;
	}

	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		if (v.hasFocus()) {
			searchFragment.cancelSearchButton.setVisibility(View.VISIBLE);
			searchFragment.topCancelButton.setVisibility(View.VISIBLE);
		}
	}
}
