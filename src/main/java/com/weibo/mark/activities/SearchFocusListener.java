/*
 * Reacts to focus changes on the search field. Gaining focus shows the search bar and routes the
 * search button through MainActivity's onClick; losing focus notifies the search fragment.
 */
package com.weibo.mark.activities;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.weibo.e.mark.atmark.R;

final class SearchFocusListener implements View.OnFocusChangeListener {
	final MainActivity activity;
	
	final LinearLayout searchLayout;
	
	SearchFocusListener(MainActivity activity, LinearLayout searchLayout) {
		this.activity = activity;
		this.searchLayout = searchLayout;
	}
	
	@Override
	public final void onFocusChange(View editText, boolean hasFocus) {
		// Reads the view's current focus rather than the hasFocus argument.
		if (editText.hasFocus()) {
			searchLayout.setVisibility(View.VISIBLE);
			Button searchButton = (Button) this.activity.findViewById(R.id.btnOpenSearch);
			this.activity.onClick(searchButton);
		} else {
			this.activity.searchFragment.onSearchFocusLost();
		}
	}
}
