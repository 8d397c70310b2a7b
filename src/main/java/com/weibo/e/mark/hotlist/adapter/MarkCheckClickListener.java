package com.weibo.e.mark.hotlist.adapter;

import android.view.View;
import android.widget.CheckBox;

import com.weibo.e.mark.api.AccessTokenException;
import com.weibo.e.mark.api.AddRequest;
import com.weibo.e.mark.api.DeleteRequest;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.model.MarkItem;

/**
 * Toggles the mark state on the server. The request chosen depends on the item's current marked
 * flag, and the checkbox stays disabled until the callback re-enables it (the catch hands it a
 * request that can't be made).
 */
final class MarkCheckClickListener implements View.OnClickListener {

	final String markId;
	final MarkItem markItem;
	final int position;
	final MarkListAdapter adapter;

	MarkCheckClickListener(MarkListAdapter adapter, String _markId, MarkItem _markItem, int _position) {
		this.adapter = adapter;
        markId = _markId;
        markItem = _markItem;
        position = _position;
    }

    @Override
    public void onClick(View v) {
        CheckBox checkBox = (CheckBox) v;
        if (v.getId() == R.id.btnMark) {
        	// This uses the item's id, which is the same value as markId since getView passes
        	// item.id for both.
        	String markId = markItem.weiboId;
            MarkListRequestCallback callback = new MarkListRequestCallback(this, adapter.getContext(), checkBox, adapter.items, markId, position, adapter.markedIds);
        	if (markItem.marked) {
        		try {
        			//禁止重复点击
        			checkBox.setEnabled(false);
        			DeleteRequest request = new DeleteRequest(callback, adapter.requestQueue, adapter.accessToken);
        			request.addParam("id", markId);
        			request.action = "mark_delete";
        			request.send();
    			} catch (AccessTokenException e) {
                    // Nothing was sent: the callback's own failure path enables the box, sets it
                    // back and says so.
                    callback.onException("mark_delete", e);
                }
        	} else {
        		try {
        			checkBox.setEnabled(false);
        			AddRequest request = new AddRequest(callback, adapter.requestQueue, adapter.accessToken);
        			request.addParam("id", markId);
        			request.action = "mark_add";
        			request.send();
    			} catch (AccessTokenException e) {
                    callback.onException("mark_add", e);
        		}
        	}
        }
    }
}
