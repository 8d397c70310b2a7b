/*
 * Scroll listener for the hot list that shows nextButton only while a very tall card is partly
 * read, loads more when scrolling stops at the end, and schedules a DelayedHideTask. A card counts
 * as long when it is taller than twice screenHeight. The checks use child views, which are indexed
 * from the first visible row, not by adapter position.
 */
package com.weibo.e.mark.explore;

import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;

import com.weibo.mark.activities.MainActivity;

final class HotListScrollListener implements AbsListView.OnScrollListener {
    final HotListFragment host;
    HotListScrollListener(HotListFragment fragment) {
        host = fragment;
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 安全的过滤掉头部的正常列表外的item!
        int firstItem;
        // When the first visible row is a header, the check starts at the child index equal to the
        // header count, to step over the header children.
        if (firstVisibleItem < host.hotListView.getHeaderViewsCount()) {
            firstItem = host.hotListView.getHeaderViewsCount();
        } else {
            firstItem = 0;
        }
        boolean showNext = false;
        View firstItemView = host.hotListView.getChildAt(firstItem);
        if (firstItemView != null) {
            int h1 = firstItemView.getHeight();
            int t1 = firstItemView.getTop();
            new StringBuilder("firstVisibleItem = ").append(firstVisibleItem).append(" h = ").append(h1)
                    .append(" t = ").append(t1);
            // With screenHeight 1000, a 3000-pixel card at top -1500 gives 1500 + 1000 = 2500 <
            // 3000, so the button shows; at top -2200 the sum is 3200, so it hides.
            if (h1 > host.screenHeight * 2) {
                new StringBuilder("firstVisibleItem = ").append(firstVisibleItem).append(" is long card, ").append(h1)
                        .append(" > ").append(host.screenHeight * 2);
                // a long card whose bottom is still below the visible area
                showNext = Math.abs(t1) + host.screenHeight < h1;
            }
        }

        View secondItemView = host.hotListView.getChildAt(firstItem + 1);
        if (secondItemView != null) {
            int secondH = secondItemView.getHeight();
            int secondT = secondItemView.getTop();
            new StringBuilder("secondVisibleItem = ").append(firstVisibleItem + 1).append(" h = ").append(secondH)
                    .append(" t = ").append(secondT);
            if (secondH > host.screenHeight * 2) {
                new StringBuilder("secondVisibleItem = ").append(firstVisibleItem + 1).append(" is long card, ")
                        .append(secondH).append(" > ").append(host.screenHeight * 2);
                // When the next child is also long, its result replaces the first one. The button
                // shows once that card's top rises above a third of the screen, e.g. 200 < 333.
                showNext = secondT < host.screenHeight / 3;
            }
        }
        if (host.nextButton != null) {
            if (showNext) {
                host.nextButton.setVisibility(View.VISIBLE);
            } else {
                host.nextButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        // More content is requested only when scrolling stops with the very last row, footers
        // included, on screen.
        if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() -1) {
            /* 滚动到底部 */
            host.updateFooter();
        }
        final MainActivity activity = (MainActivity) host.getActivity();
        View fixedBtn = activity.skipButton;
        // -1 marks a missing skipButton, since getVisibility never returns it. The delayed task is
        // posted on every state change while the button exists.
        int visibility = -1;
        if (fixedBtn != null) {
            visibility = fixedBtn.getVisibility();
        }
        if (-1 != visibility) {
            new Handler().postDelayed(new DelayedHideTask(this, activity), 3000L);
        }
    }
}
