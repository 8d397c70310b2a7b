/*
 * Slides the MainActivity top and bottom nav bars out when the finger moves up the list, and back
 * in when it moves down. A move counts only when the list is scrolled past position 0 and the
 * finger has moved more than 10 px from the last accepted Y. Only a change of delta starts an
 * animation. The fragment's two animator sets are shared, so each direction cancels the other's
 * running animation, and the refresh header can show the bars too. The listener returns false for
 * every event, so the list still scrolls.
 */
package com.weibo.e.mark.explore;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;

import com.weibo.mark.activities.MainActivity;
import com.weibo.e.mark.atmark.R;

import java.util.ArrayList;

final class NavScrollToggleListener implements View.OnTouchListener {
  /**
   * The nav views are looked up once here, so the fragment must already be attached to
   * MainActivity when onCreateView builds this listener.
   */
  NavScrollToggleListener(MarkerListFragment fragment) {
    this.fragment = fragment;
    this.lastY = 0.0F;
    this.currentY = 0.0F;
    this.lastDelta = 0;
    this.deltaY = 0;
    this.mainActivity = (MainActivity)this.fragment.getActivity();
    this.topNavView = this.mainActivity.findViewById(R.id.mainTopNav);
    this.bottomNavView = this.mainActivity.findViewById(R.id.mainBottom);
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    int action = event.getAction();
    switch (action) {
    case MotionEvent.ACTION_DOWN:
      this.lastY = event.getY();
      // With no break, a down event also falls into the resets below.
      this.currentY = event.getY();
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      this.deltaY = 0;
      this.lastDelta = 0;
      break;
    case MotionEvent.ACTION_MOVE:
      // lastY moves only on an accepted move, so small steps add up: from lastY 100, a move to 106
      // is ignored and a move to 112 is taken, giving a delta of 12.
      if (this.fragment.markerList.getFirstVisiblePosition() <= 0 || Math.abs(event.getY() - this.lastY) <= 10.0F) break;

      this.currentY = event.getY();

      // The delta is truncated to int; a negative value means the finger moved up.
      this.deltaY = ((int)(this.currentY - this.lastY));
      // A delta equal to the previous one starts nothing.
      if (this.lastDelta != this.deltaY) {
        // finger moving up: slide the top and bottom bars out of view
        if (this.deltaY < 0) {
          if ((this.fragment.showAnimator != null) && (this.fragment.showAnimator.isRunning()))
            this.fragment.showAnimator.cancel();
          if ((this.fragment.hideAnimator == null) || (!this.fragment.hideAnimator.isRunning()))
          {
            this.fragment.hideAnimator = new AnimatorSet();

            // Targets the full height of each bar: the top bar moves up off screen and the bottom
            // bar moves down.
            ObjectAnimator oa01 = ObjectAnimator.ofFloat(this.topNavView, "translationY", new float[] { this.topNavView.getTranslationY(), -this.topNavView.getHeight() });
            ObjectAnimator oa02 = ObjectAnimator.ofFloat(this.bottomNavView, "translationY", new float[] { this.bottomNavView.getTranslationY(), this.bottomNavView.getHeight() });

            ArrayList oaSets = new ArrayList();
            oaSets.add(oa01);
            oaSets.add(oa02);

            // Hiding takes 200 ms; showing takes 300 ms.
            this.fragment.hideAnimator.setDuration(200L);
            this.fragment.hideAnimator.playTogether(oaSets);
            this.fragment.hideAnimator.start();
          }
        }

        if (this.deltaY >= 0) {
          if ((this.fragment.hideAnimator != null) && (this.fragment.hideAnimator.isRunning()))
            this.fragment.hideAnimator.cancel();
          if ((this.fragment.showAnimator == null) || (!this.fragment.showAnimator.isRunning()))
          {
            this.fragment.showAnimator = new AnimatorSet();

            ObjectAnimator oa01 = ObjectAnimator.ofFloat(this.topNavView, "translationY", new float[] { this.topNavView.getTranslationY(), 0.0F });
            ObjectAnimator oa02 = ObjectAnimator.ofFloat(this.bottomNavView, "translationY", new float[] { this.bottomNavView.getTranslationY(), 0.0F });

            ArrayList oaSets = new ArrayList();
            oaSets.add(oa01);
            oaSets.add(oa02);

            this.fragment.showAnimator.setDuration(300L);
            this.fragment.showAnimator.playTogether(oaSets);
            this.fragment.showAnimator.start();
          }
        }
      }

      this.lastDelta = this.deltaY;
      this.lastY = this.currentY;
      break;
    default:
      break;
    }

    return false;
  }

  final MarkerListFragment fragment;
  float lastY;
  float currentY;
  int lastDelta;
  int deltaY;
  MainActivity mainActivity;
  View topNavView;
  View bottomNavView;
}
