/*
 * Decides when the hot list may be pulled to refresh, and starts that refresh. checkCanDoRefresh
 * allows a pull only while refreshEnabled is set and the list is at its top. onRefreshBegin clears
 * refreshEnabled, which HotListRefreshHeader sets again in onUIReset, so a second pull cannot
 * start during a load.
 */
package com.weibo.e.mark.explore;

import android.view.View;

import com.weibo.e.mark.atmark.R;

import java.util.ArrayList;

import in.srain.cube.views.ptr.PtrHandler;

import pl.droidsonroids.gif.GifImageView;

final class HotListRefreshHandler implements PtrHandler {
    final HotListFragment host;
    HotListRefreshHandler(HotListFragment fragment) {
        host = fragment;
    }

    @Override
    public final void onRefreshBegin(in.srain.cube.views.ptr.PtrFrameLayout frame) {
        ((GifImageView) host.refreshLayout.findViewById(R.id.refreshLoadingImg)).setVisibility(View.VISIBLE);
        host.refreshEnabled = false;
        host.updateHeader();
        host.refreshedItems = new ArrayList<>(); // 这里设定了数据的更新
        // Each refresh looks for the list's top from the first page on.
        host.concatPage = 1;
        host.hotListView.setPadding(0, 0, 0, 0);
        // Requests page 1, tagged as a pull-to-refresh, to fill the fresh refreshedItems list.
        host.requestPage("pull_to_refresh", host.concatPage);
    }

    @Override
    public final boolean checkCanDoRefresh(in.srain.cube.views.ptr.PtrFrameLayout frame, View content, View header) {
        new StringBuilder("HEIGHT=").append(content.getHeight());
        new StringBuilder("TYPE=").append(content.getClass().toString());
        return host.refreshEnabled && HotListFragment.isContentAtTop(host.hotListView);
    }
}
