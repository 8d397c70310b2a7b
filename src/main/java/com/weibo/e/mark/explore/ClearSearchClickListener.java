/*
 * Handles taps on the search clear button: it empties the fragment's keyword input, keeps the
 * input focused, hides the clear button and brings the soft keyboard back up for the input.
 */
package com.weibo.e.mark.explore;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.weibo.e.mark.util.MarkUtils;

final class ClearSearchClickListener implements android.view.View.OnClickListener {

    final IndexFragment fragment;
    final FragmentActivity activity;

    ClearSearchClickListener(IndexFragment indexfragment, FragmentActivity fragmentactivity) {
        super();
        fragment = indexfragment;
        activity = fragmentactivity;
    }

    @Override
    public void onClick(View v) {
        // Focus is requested before the text is cleared so that the keyboard opened below targets
        // this input.
        fragment.searchKeywordInput.requestFocus();
        fragment.searchKeywordInput.setText("");
        fragment.clearKeywordButton.setVisibility(View.GONE);
        MarkUtils.showKeyboard(activity, fragment.searchKeywordInput);
    }

}
