package com.weibo.e.mark.hotlist.adapter;

import android.view.View;
import android.widget.CheckBox;

import com.weibo.e.mark.atmark.R;

/**
 * Forwards taps anywhere in the star area to the checkbox listener, passing the checkbox as the
 * view. If no checkbox is found, nothing happens.
 */
final class MarkListStarAreaClickListener implements View.OnClickListener {

	final View.OnClickListener delegate;
	final MarkListAdapter adapter;

	MarkListStarAreaClickListener(MarkListAdapter adapter, View.OnClickListener _delegate) {
		this.adapter = adapter;
		this.delegate = _delegate;
	}

	@Override
	public void onClick(View v) {
		// The tapped area must contain the checkbox with id btnMark.
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.btnMark);
		// A disabled box has a request on its way: a second one would answer against it.
		if (checkBox != null && checkBox.isEnabled()) {
			delegate.onClick(checkBox);
		}

    }
}
