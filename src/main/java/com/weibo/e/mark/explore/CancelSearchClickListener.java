/*
 * Closes the search panel when its float area is clicked, but only while the fragment's
 * dismissAllowed flag is set. The panel's keyword field and the top bar copy are both emptied and
 * passed to MarkUtils.hideKeyboard, and the host MainActivity's onSearchClosed is called.
 */
package com.weibo.e.mark.explore;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.weibo.mark.activities.MainActivity;
import com.weibo.e.mark.util.MarkUtils;

final class CancelSearchClickListener implements View.OnClickListener {
	
	final FragmentActivity activity;
	
	final SearchFragment searchFragment;
	
	CancelSearchClickListener(SearchFragment f, FragmentActivity fragmentActivity) {
		searchFragment = f;
		activity = fragmentActivity;
	}
	
	@Override
	public final void onClick(View v) {
		// When dismissAllowed is false the click does nothing at all.
		if (searchFragment.dismissAllowed) {
			searchFragment.cancelSearchButton.setVisibility(View.GONE);
	    	searchFragment.keywordInput.setText("");
	    	searchFragment.keywordInput.clearFocus();
			MarkUtils.hideKeyboard(activity, searchFragment.keywordInput);
	    	searchFragment.searchArea.setVisibility(View.GONE);
	    	// The cast requires the host activity to be MainActivity.
	    	MainActivity main = ((MainActivity) searchFragment.getActivity());
        	main.onSearchClosed();
	    	searchFragment.topCancelButton.setVisibility(View.GONE);
	    	searchFragment.topKeywordInput.setText("");
	    	searchFragment.topClearButton.setVisibility(View.GONE);
			MarkUtils.hideKeyboard(activity, searchFragment.topKeywordInput);
	    	searchFragment.searchArea.setVisibility(View.GONE);
		}
	}
}
