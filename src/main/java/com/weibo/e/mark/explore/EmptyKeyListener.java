/*
 * Key listener for the hot list fragment; onKey always returns false, so every key event goes on
 * to the view's own handling.
 */
package com.weibo.e.mark.explore;

import android.view.KeyEvent;
import android.view.View;

final class EmptyKeyListener implements View.OnKeyListener {
    final HotListFragment host;
    EmptyKeyListener(HotListFragment fragment) {
        host = fragment;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }
}
