/*
 * A LinearLayout that inflates search_result_mark_item into itself when built from XML, skipping
 * inflation in the layout editor. Only the attribute constructor exists, so code cannot create it
 * from a Context alone.
 */
package com.weibo.e.mark.atmark;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class MarkSearchResultItemView extends LinearLayout {
	public MarkSearchResultItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (!isInEditMode()) {
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.search_result_mark_item, this);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
