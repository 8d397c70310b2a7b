package com.weibo.e.mark.explore;

import android.view.View;

/**
 * Shows the fragment's cancel-search button once the search input gains focus.
 */
final class SearchFocusListener implements android.view.View.OnFocusChangeListener {

    final IndexFragment fragment;

    SearchFocusListener(IndexFragment indexfragment) {
        super();
        fragment = indexfragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus changes nothing, so the button stays visible until other code hides it.
        if (v.hasFocus()) {
            fragment.cancelSearchButton.setVisibility(View.VISIBLE);
        }
    }

}
