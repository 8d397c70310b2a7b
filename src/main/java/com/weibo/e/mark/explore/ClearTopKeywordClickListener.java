/*
 * Clears the keyword copy in the top bar, then clears the panel field and shows the panel again.
 */
package com.weibo.e.mark.explore;

import android.view.View;

final class ClearTopKeywordClickListener implements View.OnClickListener {
	
	final SearchFragment searchFragment;
	
	ClearTopKeywordClickListener(SearchFragment f) {
		searchFragment = f;
	}

	@Override
	public final void onClick(View v) {
		searchFragment.topKeywordInput.setText("");
		searchFragment.topClearButton.setVisibility(View.GONE);
		// performClick runs ClearKeywordClickListener, which SearchFragment set on this button.
		searchFragment.clearKeywordButton.performClick();
		searchFragment.searchArea.setVisibility(View.VISIBLE);
	}
}
