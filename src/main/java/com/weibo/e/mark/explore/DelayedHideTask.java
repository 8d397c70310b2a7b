/*
 * Runnable that HotListScrollListener posts with a three-second delay; it stores that listener and
 * the main activity, and run takes no action with them.
 */
package com.weibo.e.mark.explore;

import com.weibo.mark.activities.MainActivity;

final class DelayedHideTask implements Runnable {
    final MainActivity activity;
    final HotListScrollListener outer;
    DelayedHideTask(HotListScrollListener outerListener, final MainActivity mainActivity) {
        outer = outerListener;
        activity = mainActivity;
    }

    @Override
    public final void run() {
    }
}
