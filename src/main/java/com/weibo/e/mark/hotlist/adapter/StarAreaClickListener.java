package com.weibo.e.mark.hotlist.adapter;

import android.view.View;
import android.widget.CheckBox;

import com.weibo.e.mark.atmark.R;

/**
 * Lets the whole star area act as the mark button, by finding the CheckBox inside it and
 * delegating to the mark listener.
 */
final class StarAreaClickListener implements View.OnClickListener
{
	final HotListMarkAdapter adapter;
	final View.OnClickListener listener;

	StarAreaClickListener(HotListMarkAdapter adapter, View.OnClickListener listener)
	{
		this.adapter = adapter;
		this.listener = listener;
	}

	@Override
	public final void onClick(View v)
	{
		CheckBox cbstar = (CheckBox)v.findViewById(R.id.btnMark);
		// A disabled box has a request on its way: a second one would answer against it.
		if (cbstar != null && cbstar.isEnabled()) {
			this.listener.onClick(cbstar);
		}
	}
}
