/*
 * Decides whether a pull may start and, when one starts, resets the paging state and requests the
 * first page.
 */
package com.weibo.e.mark.explore;

import android.view.View;

import com.weibo.e.mark.atmark.R;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

final class MarkerListRefreshHandler
  implements in.srain.cube.views.ptr.PtrHandler
{
  MarkerListRefreshHandler(MarkerListFragment fragment)
  {
    this.owner = fragment;
  }

  @Override
  public final void onRefreshBegin(in.srain.cube.views.ptr.PtrFrameLayout frame)
  {
    GifImageView loadingImageView = (GifImageView)this.owner.refreshLayout.findViewById(R.id.refreshLoadingImg);
    loadingImageView.setVisibility(View.VISIBLE);

    // Blocks a second pull until the header resets, since checkCanDoRefresh returns false while this is false.
    this.owner.refreshEnabled = false;

    // Restarts paging at page 1 and gives pendingItems a new empty list.
    this.owner.nextPage = 1;

    this.owner.pendingItems = new ArrayList();

    // Removes the 10dp bottom padding that onSuccess adds for an empty result.
    this.owner.markerList.setPadding(0, 0, 0, 0);

    this.owner.loadPage("pull_to_refresh");
  }

  @Override
  public final boolean checkCanDoRefresh(in.srain.cube.views.ptr.PtrFrameLayout frame, View contentView, View header)
  {
    new StringBuilder("HEIGHT=").append(contentView.getHeight());
    new StringBuilder("TYPE=").append(contentView.getClass().toString());
    // A pull starts only when no refresh is running and the list is at its top.
    return (this.owner.refreshEnabled) && (MarkerListFragment.isViewAtTop(this.owner.markerList));
  }

  final MarkerListFragment owner;
}
