package com.weibo.e.mark.hotlist.adapter;

import android.view.View;
import android.widget.CheckBox;

import com.weibo.e.mark.api.AccessTokenException;
import com.weibo.e.mark.api.ApiCallback;
import com.weibo.e.mark.api.MarkerDeleteRequest;
import com.weibo.e.mark.api.MarkerReaddRequest;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.model.MarkerItem;

// 每个marker_item都有一个onclick监听器，需要这些辅助信息
final class MarkToggleListener implements View.OnClickListener {
	final String uid;
	final int position;
	final MarkerItem item;
	final MarkerListAdapter adapter;
	
	MarkToggleListener(MarkerListAdapter adapter, String uid, int position, MarkerItem item) {
		this.adapter = adapter;
		this.uid = uid;
		this.position = position;
		this.item = item;
	}
	@Override
	public final void onClick(View v) {
		// The cast assumes the view is the CheckBox. MarkAreaClickListener passes the CheckBox,
		// not the area view, to keep that true.
		CheckBox cb = (CheckBox) v;

		if (v.getId() == R.id.btnMarkerToggle) {
			
			// One callback per click. It carries the row position so the result updates the right
			// list entry.
			ApiCallback ac = new MarkToggleCallback(this, this.adapter.getContext(), cb, this.adapter.items, this.uid, this.position); 
			
			// The request is chosen from the stored item.marked, not from the CheckBox, which
			// Android has already flipped by the time of this click.
			if (this.item.valid) {
				// 删除标记
				try {
					// The box is disabled until the callback re-enables it (the catch below hands
					// it a request that can't be made).
					// This blocks a second request while one is in flight.
					cb.setEnabled(false);
					MarkerDeleteRequest req = new MarkerDeleteRequest(ac,
							this.adapter.requestQueue,
							this.adapter.accessToken);
					req.addParam("uid", this.uid);
					// The action string is what the callback receives back to tell add from
					// delete.
					req.action = "marker_delete";
					req.send();
				} catch (AccessTokenException e1) {
					// Nothing was sent: the callback's own failure path enables the box, sets it back
					// and says so.
					ac.onException("marker_delete", e1);
				}
			} else {
				try {
					cb.setEnabled(false);
					MarkerReaddRequest req = new MarkerReaddRequest(ac,
							this.adapter.requestQueue,
							this.adapter.accessToken);
					req.addParam("uid", this.uid);
					req.action = "marker_add";
					req.send();
				} catch (AccessTokenException e1) {
					ac.onException("marker_add", e1);
				}
			}
		}

	}
	
}
