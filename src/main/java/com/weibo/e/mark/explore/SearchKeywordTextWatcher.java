/*
 * Shows the panel's clear button while the keyword field holds text and hides it when the field is
 * empty, on every change, including setText calls made by the code.
 */
package com.weibo.e.mark.explore;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

final class SearchKeywordTextWatcher implements TextWatcher {
	
	final SearchFragment searchFragment;
	
	SearchKeywordTextWatcher(SearchFragment f) {
		searchFragment = f;
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// Typing "a" into an empty field shows the button, and deleting it hides the button again.
		if (s.length() > 0) {
			searchFragment.clearKeywordButton.setVisibility(View.VISIBLE);
		}
		else {
			searchFragment.clearKeywordButton.setVisibility(View.GONE);
		}
	}

	@Override
	public final void afterTextChanged(Editable s) {
	}
}
