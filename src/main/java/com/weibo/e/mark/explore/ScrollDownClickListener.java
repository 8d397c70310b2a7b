/*
 * On a click of the search-next button, jumps the result list one row past the last row on screen.
 * If the list is scrolled past its headers, it first slides the host's top and bottom bars away,
 * using the fragment's shared animator fields in the same way as
 * SearchFragment.hideNavigationBars.
 */
package com.weibo.e.mark.explore;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.weibo.mark.activities.MainActivity;
import com.weibo.e.mark.atmark.R;

import java.util.ArrayList;

final class ScrollDownClickListener implements View.OnClickListener {
	
	final SearchFragment searchFragment;
	
	ScrollDownClickListener(SearchFragment f) {
		searchFragment = f;
	}

	@Override
	public final void onClick(View v) {
		// Nothing happens before onCreateView has built the list.
		if (searchFragment.resultListView != null) {
	    	int position = searchFragment.resultListView.getLastVisiblePosition();
	    	MainActivity main = ((MainActivity) searchFragment.getActivity());
        	View header = main.findViewById(R.id.mainTopNav);
        	View footer = main.findViewById(R.id.mainBottom);
	    	
        	if (searchFragment.scrolledPastHeader) {
	        	// A running show animation is cancelled; a hide animation that is already running
	        	// is left to finish.
	        	if (searchFragment.showAnimator != null && searchFragment.showAnimator.isRunning()) {
	        		searchFragment.showAnimator.cancel();
	        	}
	        	if (searchFragment.hideAnimator == null || !searchFragment.hideAnimator.isRunning()) {
	        		searchFragment.hideAnimator = new AnimatorSet();
	        		
					ObjectAnimator headerAnim = ObjectAnimator.ofFloat(header, "translationY", header.getTranslationY(), -header.getHeight());
		            ObjectAnimator footerAnim = ObjectAnimator.ofFloat(footer, "translationY", footer.getTranslationY(), footer.getHeight());

		            ArrayList animList = new ArrayList();
		            animList.add(headerAnim);
		            animList.add(footerAnim);
					
					searchFragment.hideAnimator.setDuration(200);
					searchFragment.hideAnimator.playTogether(animList);
					searchFragment.hideAnimator.start();
					searchFragment.topBarVisible = false;
	        	}
	        }

        	// Positions count the header rows, as getLastVisiblePosition does, so position + 1 is
        	// the row just below the last visible one.
        	searchFragment.resultListView.setSelection(position + 1);
		}
	}
}
