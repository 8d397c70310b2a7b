package com.weibo.e.mark.explore;

import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Cancel click in search: leaves the search field, then folds the search area.
 */
final class FoldSearchAreaClickListener implements View.OnClickListener {
    final SearchFragment fragment;
    final FragmentActivity activity;
    FoldSearchAreaClickListener(SearchFragment f, FragmentActivity a) {
        fragment = f;
        activity = a;
    }

    @Override
    public void onClick(View view) {
        // The search field is left first, and only then does the focus-lost handling fold the
        // area.
        fragment.leaveSearchField(activity);
        fragment.onSearchFocusLost();
    }
}
