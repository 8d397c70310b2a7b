/*
 * On click, empties the panel's keyword field, keeps focus in it and passes it to
 * MarkUtils.showKeyboard.
 */
package com.weibo.e.mark.explore;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.weibo.e.mark.util.MarkUtils;

final class ClearKeywordClickListener implements View.OnClickListener {
	
	final FragmentActivity activity;
	
	final SearchFragment searchFragment;
	
	ClearKeywordClickListener(SearchFragment f, FragmentActivity fragmentActivity) {
		searchFragment = f;
		activity = fragmentActivity;
	}

	@Override
	public final void onClick(View v) {
		// Focus comes first: gaining it makes SearchKeywordFocusListener show both cancel buttons.
		searchFragment.keywordInput.requestFocus();
		searchFragment.keywordInput.setText("");
		searchFragment.clearKeywordButton.setVisibility(View.GONE);
		MarkUtils.showKeyboard(activity, searchFragment.keywordInput);
	}
}
