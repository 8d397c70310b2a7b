/*
 * Receives the result of one add or delete mark request for the item at position in the adapter's
 * list, and applies it to that item, its checkbox and the app's mark state. The four callbacks
 * branch on the action string, mark_add or mark_delete. Success sets both marked and isMarked on
 * the item, updates the stored mark count and notifies the hosting activity. Error, exception and
 * server failure show a retry toast and reset the box from the item. Every path ends by
 * re-enabling the box that MarkClickListener disabled before sending.
 */
package com.weibo.e.mark.hotlist.adapter;

import android.content.Context;
import android.widget.CheckBox;

import com.android.volley.VolleyError;
import com.weibo.e.mark.api.ApiCallback;
import com.weibo.e.mark.atmark.MarkActivityCallback;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.atmark.ToastHelper;
import com.weibo.e.mark.model.MarkHotItem;
import com.weibo.e.mark.storage.MarkDao;
import com.weibo.e.mark.util.MarkUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class MarkRequestCallback implements ApiCallback
{
	final MarkClickListener owner;
	Context context = null;
	CheckBox checkBox = null;
	List items = null;
	String markId = "";
	int position = 0;
	Map map = null;

	MarkRequestCallback(MarkClickListener owner, Context context, CheckBox checkBox, List items, String markId, int position, Map statusById)
	{
		this.owner = owner;

		this.context = context;
		this.checkBox = checkBox;
		this.items = items;
		this.markId = markId;
		this.position = position;
		this.map = statusById;
	}

	/**
	 * Resets the box to the item's confirmed isMarked. If the position is out of range or the
	 * item is null, it shows unchecked.
	 */
	private void restoreCheckState(int position)
	{
		MarkHotItem item = null;
		if (position < this.items.size())
		{
			item = (MarkHotItem)this.items.get(position);
		}
		if ((position >= this.items.size()) || (item == null))
		{
			this.checkBox.setChecked(false);
		}
		else if (item.isMarked == 1)
		{
			this.checkBox.setChecked(true);
		}
		else
		{
			this.checkBox.setChecked(false);
		}
	}

	
	//方法，volley的错误信息调用
	@Override
	public void onVolleyError(String action, VolleyError arg1)
	{
		new StringBuilder("action ").append(action).append(" error");

		if (action.equals("mark_add"))
		{
			ToastHelper.makeText(this.context, this.owner.adapter.context.getString(R.string.txt_toast_fail_and_redo)).show();

			// MarkClickListener changed only marked, not isMarked, so isMarked still holds the
			// last confirmed state to restore.
			restoreCheckState(this.position);
		}
		if (action.equals("mark_delete"))
		{
			ToastHelper.makeText(this.context, this.owner.adapter.context.getString(R.string.txt_toast_fail_and_redo)).show();

			restoreCheckState(this.position);
		}

		// This runs whatever the action, so the box MarkClickListener disabled becomes usable
		// again after any error.
		this.checkBox.setEnabled(true);
		this.checkBox.setClickable(true);
	}

	//方法，其他异常调用
	@Override
	public void onException(String action, Exception e)
	{
		new StringBuilder("action ").append(action).append(" exception, msg is ").append(e.getMessage());

		if (action.equals("mark_add"))
		{
			ToastHelper.makeText(this.context, this.owner.adapter.context.getString(R.string.txt_toast_fail_and_redo)).show();

			restoreCheckState(this.position);
		}
		if (action.equals("mark_delete"))
		{
			ToastHelper.makeText(this.context, this.owner.adapter.context.getString(R.string.txt_toast_fail_and_redo)).show();

			restoreCheckState(this.position);
		}

		this.checkBox.setEnabled(true);
		this.checkBox.setClickable(true);
	}

	//方法，服务器返回成功的信息时调用
	@Override
	public void onSuccess(String action, JSONObject data)
	{
		new StringBuilder("action ").append(action).append(" success");

		if (action.equals("mark_add"))//各种item的mark成功
		{
			// On success, both fields the adapter reads are set: marked, from which getView checks
			// the box, and isMarked, from which MarkClickListener picks add or delete next time.
			ToastHelper.makeText(this.owner.adapter.getContext(),
								2,
								this.owner.adapter.context.getString(R.string.txt_toast_marked)).show();

			((MarkHotItem)this.items.get(this.position)).marked = true;
			((MarkHotItem)this.items.get(this.position)).isMarked = 1;

			this.checkBox.setChecked(true);

			// The stored mark count goes up, and then the hosting context is cast to
			// MarkActivityCallback, so it must implement that interface or a ClassCastException is
			// thrown.
			MarkUtils.increaseMarkCount(this.owner.adapter.context);
			
			((MarkActivityCallback)this.owner.adapter.context).onMarkAdded(this.owner.weiboId);
		}
		if (action.equals("mark_delete"))//各种item的unmark成功
		{
			ToastHelper.makeText(this.owner.adapter.getContext(),
								2,
								this.owner.adapter.context.getString(R.string.txt_toast_unmarked)).show();

			((MarkHotItem)this.items.get(this.position)).isMarked = 0;
			((MarkHotItem)this.items.get(this.position)).marked = false;

			this.checkBox.setChecked(false);
			
			// The count goes down, the activity is told, and the item is then removed from local
			// storage through MarkDao.
			MarkUtils.decreaseMarkCount(this.owner.adapter.context);
			
			((MarkActivityCallback)this.owner.adapter.context).onMarkRemoved(this.owner.weiboId);
			
			//把offline storage里的东西同步解决
			MarkDao.getInstance(this.owner.adapter.context).deleteItem(this.owner.weiboId);
		}

		this.checkBox.setEnabled(true);
		this.checkBox.setClickable(true);
	}

	//方法，服务器返回失败信息时调用
	@Override
	public void onFailure(String action, JSONObject data)
	{
		// This is handled like onVolleyError and onException: a toast, then the box is restored
		// from isMarked and re-enabled.
		new StringBuilder("action ").append(action).append(" failure");

		if (action.equals("mark_add"))
		{
			ToastHelper.makeText(this.context, this.owner.adapter.context.getString(R.string.txt_toast_fail_and_redo)).show();

			restoreCheckState(this.position);
		}
		if (action.equals("mark_delete"))
		{
			ToastHelper.makeText(this.context, this.owner.adapter.context.getString(R.string.txt_toast_fail_and_redo)).show();

			restoreCheckState(this.position);
		}

		this.checkBox.setEnabled(true);
		this.checkBox.setClickable(true);
	}
}
