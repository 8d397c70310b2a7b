/*
 * Switches the main screen's content when a bottom tab is checked. Each of the index, explore and
 * config fragments is created and added to mainContent on its first selection, and only shown
 * afterwards; the activity's fields cache the instances. After committing, it refreshes user info
 * for the config tab, closes any open index search and updates the action bar for the chosen tab.
 */
package com.weibo.mark.activities;

import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.explore.ConfigFragment;
import com.weibo.e.mark.explore.ExploreFragment;
import com.weibo.e.mark.explore.IndexFragment;
import com.weibo.e.mark.util.MarkUtils;

final class MainTabCheckedListener implements RadioGroup.OnCheckedChangeListener {
	final MainActivity activity;
	
	MainTabCheckedListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId) {
		// Hide everything first, so that only the fragment shown below is showing when the
		// transaction commits.
		this.activity.detachAllFragments();
		FragmentTransaction beginTransaction = this.activity.fragmentManager.beginTransaction();
		switch (checkedId) {
		case R.id.btnIndex:
		{
			if (this.activity.indexFragment == null) {
				this.activity.indexFragment = new IndexFragment();
				beginTransaction.add(R.id.mainContent, this.activity.indexFragment);
				// The fragment is registered as a search listener only at creation, so reselecting
				// the tab does not register it again.
				this.activity.searchListeners.add(this.activity.indexFragment);
			} else {
				beginTransaction.show(this.activity.indexFragment);
			}
			this.activity.currentFragment = this.activity.indexFragment;
			break;
		}
		case R.id.btnExplore:
		{
			if (this.activity.exploreFragment == null) {
				this.activity.exploreFragment = new ExploreFragment();
				beginTransaction.add(R.id.mainContent, this.activity.exploreFragment);
			} else {
				beginTransaction.show(this.activity.exploreFragment);
				// Only an existing explore fragment reloads its sections here; a newly created one
				// is not asked at this point.
				this.activity.exploreFragment.loadSections();
			}
			MarkUtils.onTabSelected(R.id.btnExplore);
			break;
		}
		case R.id.btnConfig:
		{
			if (this.activity.configFragment == null) {
				this.activity.configFragment = new ConfigFragment();
				// The queue and token are handed over before the fragment is added to the
				// transaction.
				this.activity.configFragment.requestQueue = this.activity.requestQueue;
				this.activity.configFragment.accessToken = this.activity.accessToken;
				
				beginTransaction.add(R.id.mainContent, this.activity.configFragment);
			} else {
				beginTransaction.show(this.activity.configFragment);
			}
			MarkUtils.onTabSelected(R.id.btnConfig);
			
			this.activity.configFragment.loadUserInfo();
			this.activity.configFragment.refreshCacheSize();
			break;
		}
		default:
			break;
		}
		beginTransaction.commit();
		// refreshUserInfo runs after commit, unlike loadUserInfo and refreshCacheSize, which run
		// before it.
		if (checkedId == R.id.btnConfig) {
			this.activity.configFragment.refreshUserInfo();
		}
		if (this.activity.indexFragment != null) {
			this.activity.indexFragment.closeSearch();
		}
		this.activity.updateActionBar(checkedId);
	}
}
