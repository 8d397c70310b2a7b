/*
 * Clears the search box when its clear button is tapped. The field takes focus and is emptied, the
 * clear button is hidden, and the keyboard is shown so typing can resume at once.
 */
package com.weibo.mark.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.weibo.e.mark.util.MarkUtils;

final class ClearSearchClickListener implements View.OnClickListener {
	final MainActivity activity;
	
	final EditText searchText;
	
	final ImageButton clearButton;
	
	ClearSearchClickListener(MainActivity activity, EditText editText, ImageButton button) {
		this.activity = activity;
		this.searchText = editText;
		this.clearButton = button;
	}
	
	@Override
	public final void onClick(View button) {
		this.searchText.requestFocus();
		this.searchText.setText("");
		this.clearButton.setVisibility(View.GONE);
		MarkUtils.showKeyboard(this.activity, this.searchText);
	}
}
