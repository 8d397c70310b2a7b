package com.weibo.e.mark.hotlist.adapter;

import android.view.View;
import android.widget.CheckBox;

import com.weibo.e.mark.api.AccessTokenException;
import com.weibo.e.mark.api.AddRequest;
import com.weibo.e.mark.api.DeleteRequest;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.model.SearchResultItem;

/**
 * Click handler for one search result's mark checkbox. It sends a delete request when the item is
 * already marked and an add request otherwise.
 */
final class SearchMarkToggleListener implements View.OnClickListener {

  final SearchResultItem item;
  final int position;
  final SearchResultAdapter holder;

  SearchMarkToggleListener(SearchResultAdapter holder, SearchResultItem item, int position) {
    this.holder = holder;
    this.item = item;
    this.position = position;
  }

  @Override public final void onClick(View v) {
    // v must be the btnMark CheckBox itself. SearchMarkAreaClickListener finds it in the row and
    // forwards it here.
    CheckBox checkbox = (CheckBox) v;

    if (v.getId() == R.id.btnMark) {
      String id = item.weiboId;

      SearchMarkRequestCallback callback =
          new SearchMarkRequestCallback(this, holder.getContext(), checkbox, holder.items, id, position,
              holder.seenIds);

      if (item.marked) {
        try {
          // The box is disabled until SearchMarkRequestCallback re-enables it on any outcome (the
          // catch below hands it a request that can't be made), so repeat taps cannot start a second request.
          checkbox.setEnabled(false);

          DeleteRequest req =
              new DeleteRequest(callback, holder.requestQueue, holder.accessToken);
          req.addParam("id", id);
          // The callback branches on this exact string.
          req.action = "mark_delete";
          req.send();
        } catch (AccessTokenException e) {
          // Nothing was sent: the callback's own failure path enables the box, sets it back and
          // says so.
          callback.onException("mark_delete", e);
        }
      } else {

        try {
          checkbox.setEnabled(false);

          AddRequest req = new AddRequest(callback, holder.requestQueue, holder.accessToken);
          req.addParam("id", id);
          req.action = "mark_add";
          req.send();
        } catch (AccessTokenException e) {
          callback.onException("mark_add", e);
        }
      }
    }
  }

}
