package com.weibo.e.mark.explore;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Keeps the clear button in step with the search input: it is visible while the input has text and
 * gone when the input is empty.
 */
final class SearchTextWatcher implements TextWatcher {

    final IndexFragment fragment;

    SearchTextWatcher(IndexFragment indexfragment) {
        super();
        fragment = indexfragment;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // This runs after every edit, including setText("") from the clear listener, so the button
        // hides again once the input is empty.
        if (s.length() > 0) {
            fragment.clearKeywordButton.setVisibility(View.VISIBLE);
        } else {
            fragment.clearKeywordButton.setVisibility(View.GONE);
        }
    }

}
