/*
 * Opens the search UI when a touch is released. It shows the search area and cancel button,
 * focuses the keyword input and raises the soft keyboard.
 */
package com.weibo.e.mark.explore;

import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.weibo.e.mark.util.MarkUtils;

final class SearchTouchListener implements View.OnTouchListener {

    final IndexFragment fragment;
    final FragmentActivity activity;

    SearchTouchListener(IndexFragment indexfragment, FragmentActivity fragmentactivity) {
        super();
        fragment = indexfragment;
        activity = fragmentactivity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getAction()) {
            // Only the release of a touch triggers opening; DOWN and MOVE are ignored.
            case MotionEvent.ACTION_UP:
                fragment.searchArea.setVisibility(View.VISIBLE);
                fragment.searchKeywordInput.requestFocus();
                fragment.cancelSearchButton.setVisibility(View.VISIBLE);
                MarkUtils.showKeyboard(activity, fragment.searchKeywordInput);
                break;

            default:
                break;
        }
        // Returning false leaves the touch unconsumed, so the view still gets its default
        // handling.
        return false;
    }

}
