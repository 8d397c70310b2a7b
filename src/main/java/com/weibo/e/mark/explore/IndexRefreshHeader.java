/*
 * Pull-to-refresh header for the index mark list, using fixed Chinese literals for its status text
 * instead of string resources. The text changes with the drag offset at 120 pixels and with the
 * refresh lifecycle. Completion hides the main bars, saves the refresh time in seconds and hides
 * the loading GIF found through the stored activity. onUIReset sets refreshEnabled again for
 * IndexRefreshHandler.
 */
package com.weibo.e.mark.explore;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.weibo.mark.activities.MainActivity;
import com.weibo.e.mark.atmark.R;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import pl.droidsonroids.gif.GifImageView;

final class IndexRefreshHeader extends PtrClassicDefaultHeader {
    final IndexFragment host;
    final View headerView;
    final FragmentActivity activity;
    IndexRefreshHeader(IndexFragment fragment, Context context, View refreshContainer, FragmentActivity activity) {
        super(context);
        host = fragment;

        this.headerView = refreshContainer;
        this.activity = activity;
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
        // At 120 px or more, the release literal is set only while refreshEnabled. Below that, the
        // text is swapped back to the pull literal only if the release literal is showing, so
        // other texts such as the loading one stay.
        if (120.0f <= mPtrIndicator.getCurrentPosY()) {
            TextView mTitleTextView = (TextView) headerView.findViewById(R.id.refreshText);
            String text = mTitleTextView.getText().toString();
            if (host.refreshEnabled && !text.equals("释放更新")) {
                mTitleTextView.setText("释放更新");
            }
        } else {
            TextView mTitleTextView = (TextView) headerView.findViewById(R.id.refreshText);
            String text = mTitleTextView.getText().toString();
            if (text.equals("释放更新")) {
                mTitleTextView.setText("下拉刷新");
            }
        }
    }

    @Override
    public final void onUIRefreshPrepare(PtrFrameLayout frame) {
        TextView mTitleTextView = (TextView) headerView.findViewById(R.id.refreshText);
        // Resets the prompt to the pull literal whenever a new pull begins.
        mTitleTextView.setText("下拉刷新");
    }

    @Override
    public final void onUIRefreshBegin(PtrFrameLayout frame) {
        TextView mTitleTextView = (TextView) headerView.findViewById(R.id.refreshText);
        mTitleTextView.setText("加载中");
        ((TextView) headerView.findViewById(R.id.lastRefreshTimeText)).setText(IndexFragment.getLastRefreshTimeText(host));
    }

    @Override
    public final void onUIRefreshComplete(PtrFrameLayout frame) {
        TextView mTitleTextView = (TextView) headerView.findViewById(R.id.refreshText);
        mTitleTextView.setText("刷新完成");
        MainActivity mActivity = ((MainActivity) host.getActivity());
        // All completion work, including hiding the loading GIF, is skipped when the fragment is
        // not attached to an activity.
        if (mActivity != null) {
            View mTopNav = mActivity.findViewById(R.id.mainTopNav);
            View mBottom = mActivity.findViewById(R.id.mainBottom);
            if (mTopNav != null && mBottom != null) {
                IndexFragment.hideBars(host, mTopNav, mBottom);
            }

            // For example, 12345678 ms is saved as "12345".
            String timeStamp = "" + System.currentTimeMillis() / 1000;
            IndexFragment.saveLastRefreshTime(host, timeStamp);
            ((GifImageView) activity.findViewById(R.id.refreshLoadingImg)).setVisibility(View.INVISIBLE);
        }
    }
}
