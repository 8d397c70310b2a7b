/*
 * Drives the index list's scroll-dependent UI. On every scroll it toggles the fragment's animation
 * flag and decides whether the next button shows for cards taller than two screens. When scrolling
 * stops, it either asks the fragment to load more through refreshFooter or hides the footer. It
 * reads and writes IndexFragment fields directly (markList, screenHeight, nextButton, markItems,
 * markTotal, footerView), so these must be set before the list starts scrolling.
 */
package com.weibo.e.mark.explore;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

final class IndexScrollListener implements android.widget.AbsListView.OnScrollListener {

    final IndexFragment fragment;
    private int savedFirstVisible;
    private int savedVisibleCount;
    private int savedTotal;
    private int scrollState;

    IndexScrollListener(IndexFragment indexfragment) {
        super();
        fragment = indexfragment;
        savedFirstVisible = 0;
        savedVisibleCount = 0;
        savedTotal = 0;
        scrollState = 0;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Starts hidden, so the button only shows when a long card below sets this to true.
        boolean nextVisible = false;

        // Animation is enabled only once every header view has scrolled off the top.
        if (firstVisibleItem >= fragment.markList.getHeaderViewsCount()) {
            fragment.isAnimationEnabled = true;
        } else {
            fragment.isAnimationEnabled = false;
        }

        int first = firstVisibleItem;
        // getChildAt takes an index among the currently attached children, not an adapter
        // position. While headers are on screen this skips past the header count; otherwise it
        // uses child 0, the top visible child.
        if (firstVisibleItem<fragment.markList.getHeaderViewsCount()) {
            first = fragment.markList.getHeaderViewsCount();
        } else {
            first = 0;
        }
        View firstChild = fragment.markList.getChildAt(first);

        //  判断第一张卡片
        if (firstChild != null) {
            StringBuilder msg = new StringBuilder();
            msg.append("firstVisibleItem").append(" = ").append(firstVisibleItem).
                    append(" h = ").append(firstChild.getHeight()).
                    append(" t = ").append(firstChild.getTop());
            // A card counts as long when it is taller than two screens; for example, with
            // screenHeight 1000 the card must exceed 2000.
            if (firstChild.getHeight() > fragment.screenHeight * 2) {
                msg = new StringBuilder();
                msg.append("firstVisibleItem").append(" = ").append(firstVisibleItem).append(" is long card, ").append(firstChild.getHeight()).append(" > ").append(fragment.screenHeight * 2);
                int h = firstChild.getHeight();
                int t = Math.abs(firstChild.getTop());
                // The top is negative once a card scrolls up, so abs gives how far it has
                // scrolled. Example: h 3000, top -1500, screen 1000 gives 1500+1000 < 3000, so the
                // card's bottom is still below the screen and the button shows.
                if (t+fragment.screenHeight>=h) {
                    nextVisible = false;
                } else {
                    nextVisible = true;
                }

            }
        }

        //  判断第二张卡片
        View secondChild = fragment.markList.getChildAt(first + 1);
        // A long second card is checked after the first one, so its result overrides the first
        // card's decision.
        if (secondChild!=null) {
            StringBuilder msg = new StringBuilder();
            msg.append("secondVisibleItem").append(" = ").append(firstVisibleItem + 1).
                    append(" h = ").append(secondChild.getHeight()).
                    append(" t = ").append(secondChild.getTop());
            if (secondChild.getHeight() > fragment.screenHeight * 2) {
                msg = new StringBuilder();
                msg.append("secondVisibleItem").append(" = ").append(firstVisibleItem + 1).append(" is long card, ").append(secondChild.getHeight()).append(" > ").append(fragment.screenHeight * 2);
                int h = secondChild.getHeight();
                int t = secondChild.getTop();
                // Example: with screenHeight 900 the threshold is 300, so a long second card whose
                // top is at 250 shows the button.
                int temp = fragment.screenHeight / 3;
                if (t < temp) {
                    nextVisible = true;
                } else {
                    nextVisible = false;
                }
            }
        }

        // nextButton may be absent, and then only the animation flag is updated.
        if (fragment.nextButton != null) {
            if (nextVisible) {
                fragment.nextButton.setVisibility(View.VISIBLE);
            } else {
                fragment.nextButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        // Loading is checked only when scrolling settles, not on every scroll frame.
        if (scrollState == SCROLL_STATE_IDLE) {

            // The cast requires this listener to be attached to a ListView.
            ListView lv = (ListView) view;

            // Example: with 12 rows and 1 footer, more items load once the last visible position
            // reaches 10, but only while fewer items are loaded than markTotal and markTotal is
            // positive.
            if (view.getLastVisiblePosition() >= view.getCount()
                    - lv.getFooterViewsCount() - 1
                    && fragment.markItems.size() < fragment.markTotal
                    && fragment.markTotal > 0) {

                fragment.refreshFooter();

            } else {

                if (fragment.footerView != null) {
                    fragment.footerView.hide();
                }

            }

        }
    }

}
