/*
 * Handles taps on the hide-search control by passing its fragment and activity to the static
 * IndexFragment.hideSearch.
 */
package com.weibo.e.mark.explore;

import android.support.v4.app.FragmentActivity;
import android.view.View;

final class HideSearchClickListener implements android.view.View.OnClickListener {

    final IndexFragment fragment;
    final FragmentActivity activity;

    HideSearchClickListener(IndexFragment indexfragment, FragmentActivity fragmentactivity) {
        super();
        fragment = indexfragment;
        activity = fragmentactivity;
    }

    @Override
    public void onClick(View v) {
        // The listener holds no state of its own, so the fragment and activity given at
        // construction decide what gets hidden.
        IndexFragment.hideSearch(fragment, activity);
    }

}
