/*
 * Pull-to-refresh handler for the index fragment's mark list. A pull is allowed only while
 * refreshEnabled is set and the list is at its top. Starting a refresh clears that flag until
 * IndexRefreshHeader's onUIReset sets it again.
 */
package com.weibo.e.mark.explore;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.weibo.e.mark.atmark.R;

import java.util.ArrayList;

import in.srain.cube.views.ptr.PtrHandler;

import pl.droidsonroids.gif.GifImageView;

final class IndexRefreshHandler implements PtrHandler {
    final IndexFragment host;
    final FragmentActivity activity;
    IndexRefreshHandler(IndexFragment fragment, FragmentActivity activity) {
        this.host = fragment;

        this.activity = activity;
    }

    @Override
    public final boolean checkCanDoRefresh(in.srain.cube.views.ptr.PtrFrameLayout frame, View content, View header) {
        new StringBuilder("HEIGHT=").append(content.getHeight());
        new StringBuilder("TYPE=").append(content.getClass().toString());
        return host.refreshEnabled && host.isAtTop(host.markList);
    }

    @Override
    public final void onRefreshBegin(in.srain.cube.views.ptr.PtrFrameLayout frame) {
        ((GifImageView) activity.findViewById(R.id.refreshLoadingImg)).setVisibility(View.VISIBLE);
        host.refreshEnabled = false;
        // The page counter is reset before requestPage reads host.refreshPage, so the request
        // starts from the reset page and fills the new tempItems list.
        IndexFragment.resetRefreshPage(host);
        host.tempItems = new ArrayList<>(); // 这里设定了数据的更新了
        host.markList.setPadding(0, 0, 0, 0);
        IndexFragment.requestPage(host, "pull_to_refresh", host.refreshPage);
    }
}
