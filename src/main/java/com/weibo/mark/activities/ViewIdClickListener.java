/*
 * Turns any click into a call to MainActivity's onClick with a freshly created View carrying the
 * stored id, so that handler can dispatch by id.
 */
package com.weibo.mark.activities;

import android.view.View;

final class ViewIdClickListener implements View.OnClickListener {
	final MainActivity activity;
	
	final int viewId;
	
	ViewIdClickListener(MainActivity activity, int viewId) {
		this.activity = activity;
		this.viewId = viewId;
	}
	
	@Override
	public final void onClick(View click) {
		final View view = new View(this.activity.getApplicationContext());
		view.setId(viewId);
		final StringBuilder b = new StringBuilder();
		b.append("CLICKED = ");
		b.append(viewId);
		activity.onClick(view);
	}
}
