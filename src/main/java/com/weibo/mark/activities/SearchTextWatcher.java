/*
 * Shows the search field's clear button while the field holds any text and hides it with GONE once
 * the field is empty.
 */
package com.weibo.mark.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;

final class SearchTextWatcher implements TextWatcher {
	final MainActivity activity;
	
	final ImageButton clearButton;
	
	SearchTextWatcher(MainActivity activity, ImageButton clearButton) {
		this.activity = activity;
		this.clearButton = clearButton;
	}

	@Override
	public final void afterTextChanged(Editable s) {}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// Checks the length of the whole current text, not the changed range, so pastes and
		// deletions of any size are handled alike.
		if (s.length() > 0) {
			clearButton.setVisibility(View.VISIBLE);
		} else {
			clearButton.setVisibility(View.GONE);
		}
	}
}
