/*
 * Closes the search UI by hiding the search bar, emptying and unfocusing the field, and hiding the
 * keyboard and filter menu. It then passes the explore button to MainActivity's onClick as if it
 * had been tapped.
 */
package com.weibo.mark.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.util.MarkUtils;

final class CloseSearchClickListener implements View.OnClickListener {
	final LinearLayout searchLayout;
	final EditText searchText;
	final MainActivity activity;
	
	CloseSearchClickListener(MainActivity activity, LinearLayout layout, EditText text) {
		this.activity = activity;
		this.searchLayout = layout;
		this.searchText = text;
	}
	
	@Override
	public final void onClick(View button) {
		this.searchLayout.setVisibility(View.GONE);
		this.searchText.setText("");
		// Clearing focus also fires the field's focus-change listener, if one is set, with
		// hasFocus false.
		this.searchText.clearFocus();
		MarkUtils.hideKeyboard(this.activity, this.searchText);
		this.activity.hideFilterMenu();
		Button b = (Button) activity.findViewById(R.id.btnOpenExplore);
		this.activity.onClick(b);
	}
}
