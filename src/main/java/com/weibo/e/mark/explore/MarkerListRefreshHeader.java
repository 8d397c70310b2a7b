/*
 * Header for the pull-to-refresh frame; it updates the labels in the fragment's layout as the
 * frame moves through its states. Prepare sets the pull label, and position changes switch between
 * the pull and release labels around an offset of 120. Begin shows the loading text and the stored
 * last-refresh time. Complete shows the done text, slides the nav bars back, saves the time and
 * hides the loading image. Reset sets the fragment's refreshEnabled to true.
 */
package com.weibo.e.mark.explore;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.weibo.mark.activities.MainActivity;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.util.MarkUtils;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

final class MarkerListRefreshHeader extends PtrClassicDefaultHeader
{
  /**
   * fragmentView is the fragment's layout, where the labels and the time text live.
   */
  MarkerListRefreshHeader(MarkerListFragment fragment, Context context, View fragmentView)
  {
    super(context);
    this.fragment = fragment;
    this.rootView = fragmentView;
  }

  @Override
  public final void onUIReset(PtrFrameLayout frame)
  {
    TextView refreshText = (TextView)this.rootView.findViewById(R.id.refreshText);
    // Reset re-enables pulling, which MarkerListRefreshHandler switches off while loading.
    this.fragment.refreshEnabled = true;
  }

  @Override
  public final void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, in.srain.cube.views.ptr.indicator.PtrIndicator ptrIndicator)
  {
    new StringBuilder("HEADER HEIGHT=").append(ptrIndicator.getHeaderHeight());
    new StringBuilder("HEADER POS=").append(ptrIndicator.getCurrentPosY());
    // With an offset of 130 the release label is shown; at 80 the pull label returns, but only if
    // the release label was showing.
    boolean headerBeyond = 120.0F <= ptrIndicator.getCurrentPosY();
    TextView refreshText;
    if (headerBeyond) {
      refreshText = (TextView)this.rootView.findViewById(R.id.refreshText);
      String refreshLabel = refreshText.getText().toString();
      // While a refresh is running, refreshEnabled is false, so the loading text is not replaced.
      if ((this.fragment.refreshEnabled) && (!refreshLabel.equals("释放更新")))
        refreshText.setText("释放更新");
    } else {
      refreshText = (TextView)this.rootView.findViewById(R.id.refreshText);
      String refreshLabel = refreshText.getText().toString();
      // Only the release label is reverted, so the loading and done texts are left alone.
      if (refreshLabel.equals("释放更新"))
        refreshText.setText("下拉刷新");
    }
  }

  @Override
  public final void onUIRefreshPrepare(PtrFrameLayout frame) {
    ((TextView)this.rootView.findViewById(R.id.refreshText)).setText("下拉刷新");
  }

  @Override
  public final void onUIRefreshBegin(PtrFrameLayout frame) {
    TextView refreshText = (TextView)this.rootView.findViewById(R.id.refreshText);
    refreshText.setText("加载中");

    String lastUpdatedAt = "";
    SharedPreferences sharedPreferences = this.fragment.getActivity().getSharedPreferences("mark_utils", Context.MODE_PRIVATE);
    // Holds seconds as a string, written in onUIRefreshComplete; empty before the first completed
    // refresh, which leaves the time text blank.
    String lastRefreshTimeMillis = sharedPreferences.getString("last_refresh_time", "");

    if (lastRefreshTimeMillis.length() > 0) {
      new StringBuilder("LAST REFRESH TIME ").append(R.string.txt_updated_at_time).append(MarkUtils.formatTime(lastRefreshTimeMillis, "MM-dd HH:mm"));
      // The resource prefix followed by the time formatted as "MM-dd HH:mm".
      lastUpdatedAt = this.fragment.getResources().getString(R.string.txt_updated_at_time) + MarkUtils.formatTime(lastRefreshTimeMillis, "MM-dd HH:mm");
    }

    TextView lastRefreshTimeText = (TextView)this.rootView.findViewById(R.id.lastRefreshTimeText);
    lastRefreshTimeText.setText(lastUpdatedAt);
  }

  @Override
  public final void onUIRefreshComplete(PtrFrameLayout frame) {
    TextView refreshText = (TextView)this.rootView.findViewById(R.id.refreshText);
    refreshText.setText("刷新完成");

    // Requires the fragment to be hosted by MainActivity; any other host throws ClassCastException
    // here.
    MainActivity mainActivity = (MainActivity)this.fragment.getActivity();
    View topNavView = mainActivity.findViewById(R.id.mainTopNav);
    View bottomNavView = mainActivity.findViewById(R.id.mainBottom);
    if ((topNavView != null) && (bottomNavView != null)) {
      // Cancels a running hide, and does not restart a show that is already running.
      if ((this.fragment.hideAnimator != null) && (this.fragment.hideAnimator.isRunning()))
        this.fragment.hideAnimator.cancel();
      if ((this.fragment.showAnimator == null) || (!this.fragment.showAnimator.isRunning()))
      {
        this.fragment.showAnimator = new AnimatorSet();

        // Animates from the current translation to 0, so partly hidden bars also return.
        ObjectAnimator oa01 = ObjectAnimator.ofFloat(topNavView, "translationY", new float[] { topNavView.getTranslationY(), 0.0F });
        ObjectAnimator oa02 = ObjectAnimator.ofFloat(bottomNavView, "translationY", new float[] { bottomNavView.getTranslationY(), 0.0F });

        ArrayList oaSets = new ArrayList();
        oaSets.add(oa01);
        oaSets.add(oa02);

        this.fragment.showAnimator.setDuration(300L);
        this.fragment.showAnimator.playTogether(oaSets);
        this.fragment.showAnimator.start();
      }
    }
    SharedPreferences sharedPreferences = this.fragment.getActivity().getSharedPreferences("mark_utils", Context.MODE_PRIVATE);
    SharedPreferences.Editor prefEdit = sharedPreferences.edit();
    // Stored as whole seconds in a string; formatTime reads the same value back in onUIRefreshBegin.
    prefEdit.putString("last_refresh_time", ""+(System.currentTimeMillis() / 1000L));
    // commit writes synchronously, so the value is saved before the method returns.
    prefEdit.commit();

    GifImageView loadingImageView = (GifImageView)this.fragment.refreshLayout.findViewById(R.id.refreshLoadingImg);
    // INVISIBLE keeps the image's space; onRefreshBegin makes it visible again.
    loadingImageView.setVisibility(View.INVISIBLE);
  }

  final MarkerListFragment fragment;
  final View rootView;
}
