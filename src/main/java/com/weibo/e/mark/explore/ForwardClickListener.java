/*
 * Treats a tap on this view as a tap on the fragment's cancel-search button, so both share one
 * handler.
 */
package com.weibo.e.mark.explore;

import android.view.View;

final class ForwardClickListener implements View.OnClickListener {
    final SearchFragment fragment;

    ForwardClickListener(SearchFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(View view) {
        fragment.cancelSearchButton.performClick();
    }
}
