/*
 * Click handler for the index list's next button. It refreshes the footer when the jump would land
 * on the last item row, hides the bars, then selects the row after the last visible one.
 */
package com.weibo.e.mark.explore;

import android.view.View;

import com.weibo.mark.activities.MainActivity;
import com.weibo.e.mark.atmark.R;

final class IndexScrollNextClickListener implements View.OnClickListener {
    final IndexFragment host;
    IndexScrollNextClickListener(IndexFragment fragment) {
        host = fragment;
    }
    @Override
    public final void onClick(View v) {

        // Nothing happens until markList exists.
        if (host.markList == null) {
            return;
        }
        int lastVisiblePos = host.markList.getLastVisiblePosition();
        if (lastVisiblePos + 1 == host.markList.getCount() - host.markList.getFooterViewsCount() - 1) {
            host.refreshFooter();
        }

        MainActivity activity = (MainActivity) host.getActivity();
        View mTopNav = activity.findViewById(R.id.mainTopNav);
        View mBottom = activity.findViewById(R.id.mainBottom);
        IndexFragment.hideBars(host, mTopNav, mBottom);
        // jump to the item after the last visible one
        host.markList.setSelection(lastVisiblePos + 1);
    }
}
