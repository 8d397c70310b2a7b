package com.weibo.e.mark.explore;

import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Header click in search: applies the search styles to the activity, then folds the header.
 */
final class ActivityClickListener implements View.OnClickListener {
    final SearchFragment fragment;
    final FragmentActivity activity;
    ActivityClickListener(SearchFragment f, FragmentActivity a) {
        fragment = f;
        activity = a;
    }

    @Override
    public void onClick(View view) {
        fragment.setUpSearchStylesOnActivity(activity);
        fragment.onSearchFocusLost();
    }
}
