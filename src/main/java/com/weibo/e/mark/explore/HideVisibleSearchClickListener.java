/*
 * Click listener that closes the index fragment's search, calling the fragment's static hideSearch
 * with the stored activity only while isSearchVisible is set; any other click is ignored.
 */
package com.weibo.e.mark.explore;

import android.support.v4.app.FragmentActivity;
import android.view.View;

final class HideVisibleSearchClickListener implements View.OnClickListener {
    final IndexFragment host;
    final FragmentActivity activity;
    HideVisibleSearchClickListener(IndexFragment fragment, FragmentActivity mainActivity) {
        this.host = fragment;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View v) {
        if (host.isSearchVisible) {
            IndexFragment.hideSearch(host, activity);
        }
    }
}
