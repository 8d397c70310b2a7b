/*
 * Click handler for the hot list's next button. It asks for more rows when the jump would reach
 * the last item, hides the navigation bars, then scrolls to the row after the last visible one.
 */
package com.weibo.e.mark.explore;

import android.view.View;

import com.weibo.mark.activities.MainActivity;
import com.weibo.e.mark.atmark.R;

final class HotListScrollNextClickListener implements View.OnClickListener {
    final HotListFragment host;
    HotListScrollNextClickListener(HotListFragment fragment) {
        host = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (host.hotListView == null) {
            return;
        }
        int lastVisiblePos = host.hotListView.getLastVisiblePosition();
        // Count minus footers minus one is the last item row. With 12 rows and one footer, a last
        // visible position of 9 targets 10 and triggers updateFooter.
        if (lastVisiblePos + 1 == host.hotListView.getCount() - host.hotListView.getFooterViewsCount() - 1) {
            host.updateFooter();
        }

        MainActivity activity = (MainActivity) host.getActivity();
        View mTopNav = activity.findViewById(R.id.mainTopNav);
        View mBottom = activity.findViewById(R.id.mainBottom);
        host.hideNavigation(mTopNav, mBottom);
        // jump to the item after the last visible one
        host.hotListView.setSelection(lastVisiblePos + 1);
    }
}
