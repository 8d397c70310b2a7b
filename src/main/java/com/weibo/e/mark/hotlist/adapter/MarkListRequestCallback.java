/*
 * Handles the result of a mark add or delete request that MarkCheckClickListener sent for one row.
 * Each of the four outcomes first re-enables the checkbox, then acts only for the actions
 * "mark_add" and "mark_delete". A volley error, an exception or a failure response shows a toast
 * and puts the box back to its state before the click. Success writes the new state into the
 * shared mark map and into the MarkItem at the stored position, adjusts the count through
 * MarkUtils and tells the activity; a delete also removes the post from MarkDao.
 */
package com.weibo.e.mark.hotlist.adapter;

import android.content.Context;
import android.widget.CheckBox;

import com.weibo.e.mark.api.ApiCallback;
import com.weibo.e.mark.atmark.MarkActivityCallback;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.atmark.ToastHelper;
import com.weibo.e.mark.storage.MarkDao;
import com.weibo.e.mark.model.MarkItem;
import com.weibo.e.mark.util.MarkUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class MarkListRequestCallback implements ApiCallback {
	/**
	 * Gives access to the adapter and its context, and to the id the activity is told about.
	 */
	final MarkCheckClickListener clickHandler;
	Context context = null;
	/**
	 * The box the click came from; if its row was recycled meanwhile, the result lands on whatever
	 * post the row now shows.
	 */
	CheckBox checkBox = null;
	List items = null;
	String markId = "";
	int position = 0;
	/**
	 * The adapter's markedIds map, shared so a success is visible to later getView calls.
	 */
	Map markStates = null;

	MarkListRequestCallback(MarkCheckClickListener clickHandler,
			Context context, CheckBox checkBox, List items, String markId,
			int position, Map markStates) {
		this.clickHandler = clickHandler;
		this.context = context;
		this.checkBox = checkBox;
		this.items = items;
		this.markId = markId;
		this.position = position;
		this.markStates = markStates;
	}

	@Override
	public void onVolleyError(String action, com.android.volley.VolleyError error) {
		//不管有没有操作，都要重置禁用状态
		checkBox.setEnabled(true);
		new StringBuilder("action ").append(action).append(" error");
    	// A failed add means the post is still unmarked, so the box returns to unchecked.
    	if(action.equals("mark_add")){
    		ToastHelper.makeText(context, clickHandler.adapter.context.getString(R.string.txt_toast_fail_and_redo)).show();
    		checkBox.setChecked(false);
    	}
    	
    	// A failed delete means the post is still marked, so the box returns to checked.
    	if(action.equals("mark_delete")){
    		ToastHelper.makeText(context, clickHandler.adapter.context.getString(R.string.txt_toast_fail_and_redo)).show();
    		checkBox.setChecked(true);
    	}
	}

	@Override
	public void onException(String action, Exception exception) {
		//不管有没有操作，都要重置禁用状态
		checkBox.setEnabled(true);
		new StringBuilder("action ").append(action).append(" exception");
    	// Same handling as onVolleyError; MarkCheckClickListener also calls this directly when the
    	// request could not be built.
    	if(action.equals("mark_add")){
    		ToastHelper.makeText(context, clickHandler.adapter.context.getString(R.string.txt_toast_fail_and_redo)).show();
    		checkBox.setChecked(false);
    	}
    	
    	if(action.equals("mark_delete")){
    		ToastHelper.makeText(context, clickHandler.adapter.context.getString(R.string.txt_toast_fail_and_redo)).show();
    		checkBox.setChecked(true);
    	}
	}

	@Override
	public void onSuccess(String action, JSONObject response) {
		//不管有没有操作，都要重置禁用状态
		checkBox.setEnabled(true);
		new StringBuilder("action ").append(action).append(" success");
    	if(action.equals("mark_add")){
    		// Both the toast and the count and activity updates use the adapter's context; the
    		// cast below throws unless it implements MarkActivityCallback.
    		ToastHelper.makeText(clickHandler.adapter.getContext(), 2, clickHandler.adapter.context.getString(R.string.txt_toast_marked)).show();
    		markStates.put(markId, true);
    		checkBox.setChecked(true);
    		//更新列表数据
    		((MarkItem)items.get(position)).marked = true;
    		MarkUtils.increaseMarkCount(clickHandler.adapter.context);
    		((MarkActivityCallback)clickHandler.adapter.context).onMarkAdded(clickHandler.markId);
    	}
    	
    	if(action.equals("mark_delete")){
    		ToastHelper.makeText(clickHandler.adapter.getContext(), 2, clickHandler.adapter.context.getString(R.string.txt_toast_unmarked)).show();
    		markStates.put(markId, false);
    		//更新列表数据
    		checkBox.setChecked(false);
    		((MarkItem)items.get(position)).marked = false;
    		MarkUtils.decreaseMarkCount(clickHandler.adapter.context);
    		((MarkActivityCallback)clickHandler.adapter.context).onMarkRemoved(clickHandler.markId);
    		// Only a delete touches local storage here; an add does not insert into MarkDao.
    		MarkDao.getInstance(clickHandler.adapter.context).deleteItem(clickHandler.markId);
    	}		
	}

	@Override
	public void onFailure(String action, JSONObject response) {
		//不管有没有操作，都要重置禁用状态
		checkBox.setEnabled(true);
		new StringBuilder("action ").append(action).append(" failure");
    	if(action.equals("mark_add")){
    		// A failure response is treated the same as an error: toast and revert.
    		ToastHelper.makeText(context, clickHandler.adapter.context.getString(R.string.txt_toast_fail_and_redo)).show();
    		checkBox.setChecked(false);
    	}
    	
    	if(action.equals("mark_delete")){
    		ToastHelper.makeText(context, clickHandler.adapter.context.getString(R.string.txt_toast_fail_and_redo)).show();
    		checkBox.setChecked(true);
    	}
	}
}
