package com.weibo.e.mark.explore;

import android.view.KeyEvent;
import android.view.View;

/**
 * Key listener for the search input that never consumes key events.
 */
final class SearchKeyListener implements android.view.View.OnKeyListener {

    final IndexFragment fragment;

    SearchKeyListener(IndexFragment indexfragment) {
        super();
        fragment = indexfragment;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false passes every key to the view's default handling.
        return false;
    }

}
