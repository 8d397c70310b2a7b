/*
 * Pull-to-refresh header for the hot list that keeps its status text in step with the pull gesture
 * and the refresh lifecycle. The text swaps between the pull and release prompts at a 120-pixel
 * offset. When a refresh starts it shows loading and the last refresh time, and when it ends it
 * shows the finished text. On completion it also hides the main navigation bars, stores the
 * refresh time and hides the loading GIF; onUIReset then re-enables refresh for
 * HotListRefreshHandler.
 */
package com.weibo.e.mark.explore;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.weibo.mark.activities.MainActivity;
import com.weibo.e.mark.atmark.R;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import pl.droidsonroids.gif.GifImageView;

final class HotListRefreshHeader extends PtrClassicDefaultHeader {
    final HotListFragment host;
    final View headerView;
    HotListRefreshHeader(HotListFragment fragment, Context context, View refreshContainer) {
        super(context);
        host = fragment;
        headerView = refreshContainer;
    }

    @Override
    public final void onUIReset(PtrFrameLayout frame) {
        headerView.findViewById(R.id.refreshText);
        host.refreshEnabled = true;
    }

    @Override
    public final void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator mPtrIndicator) {
        new StringBuilder("HEADER HEIGHT=").append(mPtrIndicator.getHeaderHeight());
        new StringBuilder("HEADER POS=").append(mPtrIndicator.getCurrentPosY());
        // At 120 px or more the prompt becomes release-to-refresh, but only while refreshEnabled,
        // so it is not shown during a load. For example, a drag to 150 sets it, and returning to
        // 80 restores the pull prompt.
        if (120.0f <= mPtrIndicator.getCurrentPosY()) {
            TextView mTitleTextView = (TextView) headerView.findViewById(R.id.refreshText);
            if (host.refreshEnabled && !mTitleTextView.getText().toString().equals(host.getString(R.string.txt_release_to_refresh))) {
                mTitleTextView.setText(host.getString(R.string.txt_release_to_refresh));
            }
        } else {
            TextView mTitleTextView = (TextView) headerView.findViewById(R.id.refreshText);
            if (mTitleTextView.getText().toString().equals(host.getString(R.string.txt_release_to_refresh))) {
                mTitleTextView.setText(host.getString(R.string.txt_pull_to_refresh));
            }
        }
    }

    @Override
    public final void onUIRefreshPrepare(PtrFrameLayout frame) {
        TextView mTitleTextView = (TextView) headerView.findViewById(R.id.refreshText);
        mTitleTextView.setText(host.getString(R.string.txt_pull_to_refresh));
    }

    @Override
    public final void onUIRefreshBegin(PtrFrameLayout frame) {
        TextView mTitleTextView = (TextView) headerView.findViewById(R.id.refreshText);
        mTitleTextView.setText(host.getString(R.string.txt_loading));
        ((TextView) headerView.findViewById(R.id.lastRefreshTimeText)).setText(host.getLastRefreshTimeText());
    }

    @Override
    public final void onUIRefreshComplete(PtrFrameLayout frame) {
        TextView mTitleTextView = (TextView) headerView.findViewById(R.id.refreshText);
        mTitleTextView.setText(host.getString(R.string.txt_load_finished));
        MainActivity activity = (MainActivity) host.getActivity();
        View mTopNav = activity.findViewById(R.id.mainTopNav);
        View mBottom = activity.findViewById(R.id.mainBottom);
        // Navigation is hidden only when both bars are found in the activity's layout.
        if (mTopNav != null && mBottom != null) {
            host.hideNavigation(mTopNav, mBottom);
        }

        // Stores whole seconds as a string: 12345678 ms gives "12345".
        String timeStamp = "" + System.currentTimeMillis() / 1000;
        host.saveLastRefreshTime(timeStamp);
        ((GifImageView) host.refreshLayout.findViewById(R.id.refreshLoadingImg)).setVisibility(View.INVISIBLE);
    }
}
