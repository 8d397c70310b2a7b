/*
 * Key listener on the fragment's root view; it returns false for every key, so no key event is
 * consumed.
 */
package com.weibo.e.mark.explore;

import android.view.KeyEvent;
import android.view.View;

final class NoOpKeyListener implements View.OnKeyListener
{
  NoOpKeyListener(MarkerListFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public final boolean onKey(View v, int keyCode, KeyEvent event)
  {
    return false;
  }

  final MarkerListFragment fragment;
}
