/*
 * On each scroll, records whether the result list has moved past its header rows and decides
 * whether the search-next button is visible. The button appears only for cards taller than twice
 * the display height, judged from the first one or two rows on screen.
 */
package com.weibo.e.mark.explore;

import android.view.View;
import android.widget.AbsListView;

final class SearchScrollListener implements AbsListView.OnScrollListener {
	
	final SearchFragment searchFragment;
	
	SearchScrollListener(SearchFragment paramFragment) {
		searchFragment = paramFragment;
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Is it hitting header? If at header, scrolled = false
		if (firstVisibleItem >= searchFragment.resultListView.getHeaderViewsCount()) {
			searchFragment.scrolledPastHeader = true;
		}
		else {
			searchFragment.scrolledPastHeader = false;
		}
		
		boolean showSearchNextButton = false;
		int firstLongCardIndex = 0;
		
		// getChildAt counts only rows on screen, so while a header is still visible the check
		// starts at the child index equal to the header count; otherwise it starts at child 0.
		if (firstVisibleItem < searchFragment.resultListView.getHeaderViewsCount()) {
			firstLongCardIndex = searchFragment.resultListView.getHeaderViewsCount();
		}

		// A card taller than two screens shows the button while its end is still below the screen
		View firstShownCardItem = searchFragment.resultListView.getChildAt(firstLongCardIndex);
		if (firstShownCardItem != null) {
			new StringBuilder("firstVisibleItem = ").append(firstVisibleItem).append(" h = ").append(firstShownCardItem.getHeight()).append(" t = ").append(firstShownCardItem.getTop());
		
			if (firstShownCardItem.getHeight() > searchFragment.screenHeight * 2) {
				new StringBuilder("firstVisibleItem = ").append(firstVisibleItem).append(" is long card, ").append(firstShownCardItem.getHeight()).append(" > ").append(searchFragment.screenHeight * 2);
				int h = firstShownCardItem.getHeight();
				// Shown while the card's bottom is still below the screen: on a 1920 screen, a
				// 5000-pixel card with top -2000 gives 2000 + 1920 = 3920 < 5000.
				showSearchNextButton = (Math.abs(firstShownCardItem.getTop()) + searchFragment.screenHeight < h);
			}
		}
		
		View secondShownCardItem = searchFragment.resultListView.getChildAt(firstLongCardIndex + 1);
		if (secondShownCardItem != null) {
			new StringBuilder("secondVisibleItem = ").append(firstVisibleItem + 1).append(" h = ").append(secondShownCardItem.getHeight()).append(" t = ").append(secondShownCardItem.getTop());
		    
			if (secondShownCardItem.getHeight() > searchFragment.screenHeight * 2) {
				new StringBuilder("secondVisibleItem = ").append(firstVisibleItem + 1).append(" is long card, ").append(secondShownCardItem.getHeight()).append(" > ").append(searchFragment.screenHeight * 2);
				int h = secondShownCardItem.getHeight();
			    // A tall second card overrides the first result: the button shows once that card's
			    // top is above a third of the screen, 640 on a 1920 screen.
			    showSearchNextButton = (secondShownCardItem.getTop() < searchFragment.screenHeight / 3);
			}
		}
		
		// Without a tall card in those rows the button is hidden.
		if (searchFragment.searchNextButton != null) {
			if (showSearchNextButton) {
				searchFragment.searchNextButton.setVisibility(View.VISIBLE);
			}
			else {
				searchFragment.searchNextButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
	}

}
