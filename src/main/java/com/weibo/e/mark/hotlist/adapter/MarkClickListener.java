/*
 * Handles a tap on a row's mark checkbox, or a tap forwarded from the star area, by sending an add
 * or delete request for the item. The box is disabled and made unclickable until
 * MarkRequestCallback answers, and that callback sets the item's state and re-enables the box. A
 * missing access token re-enables the box at once and shows a retry toast.
 */
package com.weibo.e.mark.hotlist.adapter;

import android.view.View;
import android.widget.CheckBox;

import com.weibo.e.mark.api.AccessTokenException;
import com.weibo.e.mark.api.HotAddRequest;
import com.weibo.e.mark.api.HotDeleteRequest;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.atmark.ToastHelper;
import com.weibo.e.mark.model.MarkHotItem;

/**
 * Toggles a mark on the server. The direction comes from item.isMarked, the last confirmed
 * server state, not from the checkbox.
 */
final class MarkClickListener implements View.OnClickListener
{
	final HotListMarkAdapter adapter;
	final String weiboId;
	final MarkHotItem item;
	final int position;

	MarkClickListener(HotListMarkAdapter adapter, String weiboId, MarkHotItem item, int position)
	{
		this.adapter = adapter;
		this.weiboId = weiboId;
		this.item = item;
		this.position = position;
	}

	@Override
	public final void onClick(View v)
	{
		CheckBox cb = (CheckBox)v;

		// Only the mark checkbox acts here; StarAreaClickListener forwards that same box as v, so
		// both paths pass this test.
		if (v.getId() == R.id.btnMark)
		{
			String id = this.item.weiboId;
			MarkRequestCallback callback = new MarkRequestCallback(this,//整个缓存、队列都注册完毕，等着调用
																	this.adapter.getContext(),
																	cb,
																	this.adapter.items,
																	id,
																	this.position,
																	this.adapter.statusById);
			
			// A tap has already toggled the box, so here it is put back to the confirmed state
			// being left. It stays that way until the callback sets it from the server's answer.
			if (this.item.isMarked == 1)//网络统计结果是已经mark过了，所以当前是checkbox未选中状态
			{
				//这样就代表当前是checkbox的选中状态
				if (!cb.isChecked())
				{
					cb.setChecked(true);
					//同时item对象也要update这个boolean
					this.item.marked = true;
				}
				
				//服务器删除此记录，取消mark
				try
				{
					// Disabling the box first also blocks StarAreaClickListener, which ignores a
					// disabled box.
					cb.setEnabled(false);
					cb.setClickable(false);
					
					HotDeleteRequest deleteRequest = new HotDeleteRequest(callback, adapter.requestQueue, adapter.accessToken);
					
					deleteRequest.addParam("id", id);
					// This string matches the one MarkRequestCallback branches on.
					deleteRequest.action = "mark_delete";
					deleteRequest.send();
				}
				catch (AccessTokenException e)
				{
					cb.setEnabled(true);
					cb.setClickable(true);

					ToastHelper.makeText(adapter.context, adapter.context.getString(R.string.txt_toast_fail_and_redo)).show();
				}
			}
			else//网络统计结果是未被mark过，当前是checkbox选中状态
			{
				//这样就代表当前是checkbox的未选中状态
				if (cb.isChecked())
				{
					cb.setChecked(false);
					//同时item对象也要update这个boolean
					this.item.marked = false;
				}
				
				//服务器增加此记录，进行mark
				try
				{
					cb.setEnabled(false);
					cb.setClickable(false);
					
					HotAddRequest addRequest = new HotAddRequest(callback, adapter.requestQueue, adapter.accessToken);
					
					addRequest.addParam("id", id);
					addRequest.action = "mark_add";
					addRequest.send();
				}
				catch (AccessTokenException e)
				{
					cb.setEnabled(true);
					cb.setClickable(true);

					ToastHelper.makeText(adapter.context, adapter.context.getString(R.string.txt_toast_fail_and_redo)).show();
				}
			}
		}
	}
}
