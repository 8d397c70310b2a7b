package com.weibo.e.mark.atmark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A full-width row: its text on the left, room on the right (wwbRightLayout) for a value. */
public class WholeWidthButtonView extends LinearLayout {
	public WholeWidthButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.whole_width_button_view, this);
		// Reads the standard text attribute from the layout XML as the initial label; index 0 is
		// the array's only entry.
		android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
		((TextView) findViewById(R.id.wwbText)).setText(a.getText(0));
		// The TypedArray must be recycled after use.
		a.recycle();
	}

	public void setButtonText(String text) {
		((TextView) findViewById(R.id.wwbText)).setText(text);
	}
}
