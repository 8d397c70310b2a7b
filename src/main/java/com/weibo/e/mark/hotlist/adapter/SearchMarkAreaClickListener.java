package com.weibo.e.mark.hotlist.adapter;

import android.view.View;
import android.widget.CheckBox;

import com.weibo.e.mark.atmark.R;

/**
 * Lets a tap anywhere on the row toggle the mark by forwarding the row's btnMark checkbox to
 * delegate.
 */
final class SearchMarkAreaClickListener implements View.OnClickListener {

  final SearchResultAdapter holder;
  final View.OnClickListener delegate;

  SearchMarkAreaClickListener(SearchResultAdapter holder, View.OnClickListener delegate) {
    this.holder = holder;
    this.delegate = delegate;
  }

  @Override public final void onClick(View v) {
    CheckBox checkbox = (CheckBox) v.findViewById(R.id.btnMark);
    // Views without a btnMark child are ignored, and so is a disabled box, whose request is on
    // its way.
    if (checkbox != null && checkbox.isEnabled()) {
      delegate.onClick(checkbox);
    }
  }
}
