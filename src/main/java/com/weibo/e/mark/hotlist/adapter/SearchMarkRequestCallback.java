/*
 * Handles the reply to one mark add or delete request for a single result's checkbox. Every
 * outcome first re-enables the box. On success it records the new state in the shared status map,
 * updates the item in the shared list and the stored mark count, then tells the hosting screen. On
 * error, exception or failure it shows a retry toast and sets the box back. Other action names
 * only re-enable the box.
 */
package com.weibo.e.mark.hotlist.adapter;

import android.content.Context;
import android.widget.CheckBox;

import com.android.volley.VolleyError;
import com.weibo.e.mark.api.ApiCallback;
import com.weibo.e.mark.atmark.MarkActivityCallback;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.atmark.ToastHelper;
import com.weibo.e.mark.model.SearchResultItem;
import com.weibo.e.mark.storage.MarkDao;
import com.weibo.e.mark.util.MarkUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class SearchMarkRequestCallback implements ApiCallback {

  final SearchMarkToggleListener listener;
  Context context = null;
  CheckBox checkBox = null;
  /**
   * Shared result list that position indexes into.
   */
  List items = null;
  String markId = "";
  int position = 0;
  /**
   * Shared map from weibo id to mark status, written only on success.
   */
  Map markStatusMap = null;

  SearchMarkRequestCallback(SearchMarkToggleListener listener, Context ctx, CheckBox cb, List its, String id,
      int pos, Map seenIds) {
    this.listener = listener;

    context = ctx;
    checkBox = cb;
    items = its;
    markId = id;
    position = pos;
    markStatusMap = seenIds;
  }

  /**
   * A failed add leaves the box unchecked and a failed delete leaves it checked, matching the
   * state before the request.
   */
  @Override public void onVolleyError(String action, VolleyError error) {
    checkBox.setEnabled(true);
    new StringBuilder("action ").append(action).append(" error");

    if (action.equals("mark_add")) {
      ToastHelper.makeText(context, listener.holder.context.getString(R.string.txt_toast_fail_and_redo))
          .show();
      checkBox.setChecked(false);
    }

    if (action.equals("mark_delete")) {
      ToastHelper.makeText(context, listener.holder.context.getString(R.string.txt_toast_fail_and_redo))
          .show();
      checkBox.setChecked(true);
    }
  }

  /**
   * Same recovery as onVolleyError; SearchMarkToggleListener also calls this when no request could
   * be sent.
   */
  @Override public void onException(String action, Exception exception) {
    checkBox.setEnabled(true);
    new StringBuilder("action ").append(action).append(" exception");

    if (action.equals("mark_add")) {
      ToastHelper.makeText(context, listener.holder.context.getString(R.string.txt_toast_fail_and_redo))
          .show();
      checkBox.setChecked(false);
    }

    if (action.equals("mark_delete")) {
      ToastHelper.makeText(context, listener.holder.context.getString(R.string.txt_toast_fail_and_redo))
          .show();
      checkBox.setChecked(true);
    }
  }

  @Override public void onSuccess(String action, JSONObject data) {
    checkBox.setEnabled(true);
    new StringBuilder("action ").append(action).append(" success");

    if (action.equals("mark_add")) {
      ToastHelper.makeText(listener.holder.getContext(), 2,
          listener.holder.context.getString(R.string.txt_toast_marked)).show();

      // Status 3 is stored after an add and 2 after a delete.
      markStatusMap.put(markId, 3);
      checkBox.setChecked(true);
      // position was fixed when the click listener was built, so a list reordered or shortened
      // since gives another item or an IndexOutOfBoundsException.
      SearchResultItem item = (SearchResultItem) items.get(position);
      item.marked = true;

      // The cast after this assumes the adapter's context implements MarkActivityCallback, or it
      // throws ClassCastException.
      MarkUtils.increaseMarkCount(listener.holder.context);
      ((MarkActivityCallback) listener.holder.context).onMarkAdded(markId);
    }
    if (action.equals("mark_delete")) {
      ToastHelper.makeText(listener.holder.getContext(), 2,
          listener.holder.context.getString(R.string.txt_toast_unmarked)).show();
      markStatusMap.put(markId, 2);
      checkBox.setChecked(false);
      SearchResultItem item = (SearchResultItem) items.get(position);
      item.marked = false;

      MarkUtils.decreaseMarkCount(listener.holder.context);
      // Deleting also drops the locally stored copy before the host is told.
      MarkDao.getInstance(listener.holder.context).deleteItem(markId);
      ((MarkActivityCallback) listener.holder.context).onMarkRemoved(markId);
    }
  }

  /**
   * The server answered but reported failure, so the box is restored as for errors.
   */
  @Override public void onFailure(String action, JSONObject data) {
    checkBox.setEnabled(true);
    new StringBuilder("action ").append(action).append(" failure");
    if (action.equals("mark_add")) {
      ToastHelper.makeText(context, listener.holder.context.getString(R.string.txt_toast_fail_and_redo))
          .show();

      checkBox.setChecked(false);
    }
    if (action.equals("mark_delete")) {
      ToastHelper.makeText(context, listener.holder.context.getString(R.string.txt_toast_fail_and_redo))
          .show();
      checkBox.setChecked(true);
    }
  }
}
