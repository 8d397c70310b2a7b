/*
 * Handles the answer to one mark add or mark delete request and brings the row's checkbox, its
 * MarkerItem and the stored mark count in line with it. Each of the four outcomes first re-enables
 * the box, which MarkToggleListener disabled before sending. Each then branches on the action
 * string, "marker_add" or "marker_delete". Only onSuccess changes the item's valid flag and the
 * count. The other three paths show a retry toast and set the box back to the state it had before
 * the tap. A new instance is built for each click, so its fields describe a single request.
 */
package com.weibo.e.mark.hotlist.adapter;

import android.content.Context;
import android.widget.CheckBox;

import com.android.volley.VolleyError;
import com.weibo.e.mark.api.ApiCallback;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.atmark.ToastHelper;
import com.weibo.e.mark.model.MarkerItem;
import com.weibo.e.mark.util.MarkUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// 处理来自删除或者任何操作之后的RPC结果，正常情况下，应该是弹出一个toast，并更新整个列表
final class MarkToggleCallback implements ApiCallback {
	/**
	 * Context for the failure toasts; the success toasts use the adapter's context instead.
	 */
	Context context = null;
	CheckBox checkBox = null;
	/**
	 * The adapter's own list, so a valid flag written here is what the next getView and the next
	 * tap read.
	 */
	List<MarkerItem> items = null;
	String uid = "";
	/**
	 * Index of the item in items at click time; onSuccess writes to whichever item sits at that
	 * index when the answer arrives.
	 */
	int position = 0;
	Map<String, String> extras = null;
	final MarkToggleListener listener;
	
	MarkToggleCallback(MarkToggleListener listener, Context context, CheckBox checkBox, List<MarkerItem> items, String uid, int position) {
		this.listener = listener;
		this.context = context;
		this.checkBox = checkBox;
		this.items = items;
		this.uid = uid;
		this.position = position;
	}
	
	/**
	 * Network-level error; for an action other than the two known ones, only the box is
	 * re-enabled.
	 */
	@Override
	public final void onVolleyError(String action, VolleyError e) {
		this.checkBox.setEnabled(true);
		StringBuilder stringBuilder = new StringBuilder("action ").append(action)
				.append(" error");
		if (action.equals("marker_add")) {
			ToastHelper.makeText(this.context, this.listener.adapter.context.getString(R.string.txt_toast_fail_and_redo)).show();
			// The tap already checked the box, so a failed add unchecks it again.
			this.checkBox.setChecked(false);
		}
		if (action.equals("marker_delete")) {
			ToastHelper.makeText(this.context, this.listener.adapter.context.getString(R.string.txt_toast_fail_and_redo)).show();
			// A failed delete leaves the mark in place, so the box goes back to checked.
			this.checkBox.setChecked(true);
		}
	}

	@Override
	public final void onException(String action, Exception e) {
		this.checkBox.setEnabled(true);
		StringBuilder stringBuilder = new StringBuilder("action ").append(action)
				.append(" exception");
		if (action.equals("marker_add")) {
			ToastHelper.makeText(this.context, this.listener.adapter.context.getString(R.string.txt_toast_fail_and_redo)).show();
			this.checkBox.setChecked(false);
		}
		if (action.equals("marker_delete")) {
			ToastHelper.makeText(this.context, this.listener.adapter.context.getString(R.string.txt_toast_fail_and_redo)).show();
			this.checkBox.setChecked(true);
		}
	}

	/**
	 * The server accepted the change; the box, the item and the count all move to the new state
	 * together.
	 */
	@Override
	public final void onSuccess(String action, JSONObject response) {
		this.checkBox.setEnabled(true);
		StringBuilder stringBuilder = new StringBuilder("action ").append(action)
				.append(" success");
		if (action.equals("marker_add")) {
			ToastHelper.makeText(this.listener.adapter.getContext(), 2, this.listener.adapter.context.getString(R.string.txt_toast_marked)).show();
			this.checkBox.setChecked(true);
			((MarkerItem) this.items.get(this.position)).valid = true;
			MarkUtils.increaseMarkCount(this.listener.adapter.context);
		}
		if (action.equals("marker_delete")) {
			ToastHelper.makeText(this.listener.adapter.getContext(), 2, this.listener.adapter.context.getString(R.string.txt_toast_unmarked)).show();
			this.checkBox.setChecked(false);
			((MarkerItem) this.items.get(this.position)).valid = false;
			MarkUtils.decreaseMarkCount(this.listener.adapter.context);
		}
	}

	/**
	 * The server answered but reported a failure; this is handled the same way as an error or
	 * exception.
	 */
	@Override
	public final void onFailure(String action, JSONObject response) {
		this.checkBox.setEnabled(true);
		StringBuilder stringBuilder = new StringBuilder("action ").append(action)
				.append(" failure");
		if (action.equals("marker_add")) {
			ToastHelper.makeText(this.context, this.listener.adapter.context.getString(R.string.txt_toast_fail_and_redo)).show();
			this.checkBox.setChecked(false);
		}
		if (action.equals("marker_delete")) {
			ToastHelper.makeText(this.context, this.listener.adapter.context.getString(R.string.txt_toast_fail_and_redo)).show();
			this.checkBox.setChecked(true);
		}
	}
	
	
}
