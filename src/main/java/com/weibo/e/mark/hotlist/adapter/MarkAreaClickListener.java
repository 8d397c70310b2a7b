package com.weibo.e.mark.hotlist.adapter;

import android.view.View;
import android.widget.CheckBox;

import com.weibo.e.mark.atmark.R;

// 整个区域的点击
final class MarkAreaClickListener implements View.OnClickListener {
	final View.OnClickListener toggleListener;
	final MarkerListAdapter adapter;
	
	MarkAreaClickListener(MarkerListAdapter adapter, View.OnClickListener toggleListener) {
		this.adapter = adapter;
		this.toggleListener = toggleListener;
	};
	@Override
	public final void onClick(View v) {
		CheckBox toggle = null;
		toggle = (CheckBox) v.findViewById(R.id.btnMarkerToggle);
		// A disabled toggle has a request on its way: a second one would answer against it.
		if (toggle != null && toggle.isEnabled()) {
			toggleListener.onClick(toggle);
		}
	}
	
}
