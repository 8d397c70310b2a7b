/*
 * Calls MainActivity.onClick twice, first with a new view carrying the btnOpenExplore ID and then
 * with one carrying the exploreBtnOpenHotList ID. The views are never attached to a layout and
 * exist only to hold those IDs.
 */
package com.weibo.e.mark.explore;

import android.view.View;

import com.weibo.mark.activities.MainActivity;
import com.weibo.e.mark.atmark.R;

final class OpenExploreClickListener implements View.OnClickListener {
    final IndexFragment host;
    OpenExploreClickListener(IndexFragment fragment) {
        host = fragment;
    }

    @Override
    public final void onClick(View view) {
        View btnOpenExplore = new View(host.getActivity());
        btnOpenExplore.setId(R.id.btnOpenExplore);
        ((MainActivity)host.getActivity()).onClick(btnOpenExplore);

        View btnOpenHotList = new View(host.getActivity());
        btnOpenHotList.setId(R.id.exploreBtnOpenHotList);
        ((MainActivity)host.getActivity()).onClick(btnOpenHotList);
    }
}
