/*
 * A LinearLayout that fills itself with the children of the link_button_view layout when
 * constructed, so it can be placed in XML or created in code as a single widget.
 */
package com.weibo.e.mark.atmark;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class LinkButtonView extends LinearLayout {
	public LinkButtonView(Context context) {
		super(context);
		
		// isInEditMode is true in the layout editor preview, where inflation is skipped and the
		// view stays empty.
		if (!isInEditMode()) {
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.link_button_view, this);
		}
	}

	public LinkButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (!isInEditMode()) {
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.link_button_view, this);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int paddingLeft = this.getPaddingLeft();
		int paddingTop = this.getPaddingTop();
		int paddingRight = this.getPaddingRight();
		int paddingBottom = this.getPaddingBottom();
		int width = this.getWidth();
		int height = this.getHeight();
	}
}
