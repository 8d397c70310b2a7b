/*
 * Hosts the app's screens as fragments in mainContent under a tab bar; screens are shown and
 * hidden rather than replaced, and currentFragment tracks the visible one. onCreate reads the
 * stored token, builds the Volley queue, wires the buttons and checks the index tab. It also sends
 * an add request when launched with mark_and_refresh. Button clicks open the hot list, marker
 * list, statistics or search screen. Mark changes are fanned out to the lists that show stars, and
 * scan results are passed on to ScanResultActivity.
 */
package com.weibo.mark.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.push.task.PushServiceStarter;
import com.sina.weibo.qrcode.DecodeResult;
import com.weibo.e.mark.api.AccessTokenException;
import com.weibo.e.mark.api.AddRequest;
import com.weibo.e.mark.atmark.MarkActivityCallback;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.explore.ConfigFragment;
import com.weibo.e.mark.explore.SearchInteractionListener;
import com.weibo.e.mark.explore.ExploreFragment;
import com.weibo.e.mark.explore.MarkerListInteractionListener;
import com.weibo.e.mark.explore.ConfigInteractionListener;
import com.weibo.e.mark.explore.HotListFragment;
import com.weibo.e.mark.explore.IndexFragment;
import com.weibo.e.mark.explore.HotListInteractionListener;
import com.weibo.e.mark.explore.IndexInteractionListener;
import com.weibo.e.mark.explore.MarkerListFragment;
import com.weibo.e.mark.explore.ExploreInteractionListener;
import com.weibo.e.mark.explore.SearchCallback;
import com.weibo.e.mark.explore.SearchFragment;
import com.weibo.e.mark.explore.StaticDataFragment;
import com.weibo.e.mark.explore.StaticDataListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The main screen: a top bar, the tab bar (my marks, explore, settings) and the screen of the picked tab;
 * the hot list, marker list, search results and statistics open in the same place.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener, MarkActivityCallback, IndexInteractionListener,
		HotListInteractionListener, SearchInteractionListener, MarkerListInteractionListener, ConfigInteractionListener,
		ExploreInteractionListener, StaticDataListener {
	/**
	 * Request code matched in onActivityResult to pick out scan results.
	 */
	public static int scanRequestCode = 1;

	/**
	 * All transactions here go through this manager; it starts as the support manager kept in
	 * defaultFragmentManager.
	 */
	public FragmentManager fragmentManager;
	public FragmentManager defaultFragmentManager;
	public IndexFragment indexFragment;
	public ExploreFragment exploreFragment;
	public ConfigFragment configFragment;
	public SearchFragment searchFragment;
	HotListFragment hotListFragment;
	MarkerListFragment markerListFragment;
	StaticDataFragment staticDataFragment;
	/**
	 * Last screen passed to show; the skip button only reaches the listener that is this fragment.
	 */
	public Fragment currentFragment;
	public Fragment pendingFragment;
	/**
	 * Lists the skip button may advance; the hot list joins once, when it is first created.
	 */
	public List<SearchCallback> searchListeners = new ArrayList<>();
	public RequestQueue requestQueue;
	/**
	 * Empty when not signed in, which makes the request constructors throw AccessTokenException.
	 */
	public String accessToken = "";
	public ImageLoader imageLoader;
	public View skipButton;
	/**
	 * Pending returns to the settings tab; back pops one entry per press while any remain.
	 */
	private final Stack<String> navStack = new Stack<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		accessToken = getSharedPreferences("weibo_sso_login", Context.MODE_PRIVATE).getString("access_token", "");
		requestQueue = Volley.newRequestQueue(this);
		// The lists' adapters set the loader up, with the picture cache that settings clears.
		imageLoader = ImageLoader.getInstance();
		defaultFragmentManager = getSupportFragmentManager();
		fragmentManager = defaultFragmentManager;
		skipButton = findViewById(R.id.btnSkip);
		skipButton.setOnClickListener(this);
		findViewById(R.id.btnForward).setOnClickListener(new ForwardClickListener(this));
		RadioGroup tabs = (RadioGroup) findViewById(R.id.mainTabs);
		// The listener is set before the index tab is checked, so that first check reaches it like
		// a user's tap.
		tabs.setOnCheckedChangeListener(new MainTabCheckedListener(this));
		((RadioButton) findViewById(R.id.btnIndex)).setChecked(true);
		findViewById(R.id.btnScan).setOnClickListener(new ScanClickListener(this));
		PushServiceStarter.checkAndStart(getApplicationContext());

		Intent intent = getIntent();
		// Launched to mark a post: the add call carries mark_id as id and answers tagged mark_add
		// to AddMarkCallback.
		if ("mark_and_refresh".equals(intent.getStringExtra("intent_action"))) {
			try {
				AddRequest request = new AddRequest(new AddMarkCallback(this), requestQueue, accessToken);
				request.addParam("id", intent.getStringExtra("mark_id"));
				request.action = "mark_add";
				request.send();
			} catch (AccessTokenException e) {
				// No token: the sign-in screen opens on top, and this screen stays underneath.
				startActivity(new Intent(this, WelcomeActivity.class));
			}
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// A search started from the index list shows the search screen when its results arrive.
		if (fragment instanceof SearchFragment) {
			pendingFragment = fragment;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful scan with data counts; the decoded text goes to ScanResultActivity as
		// result.
		if (requestCode == scanRequestCode && resultCode == RESULT_OK && data != null) {
			DecodeResult result = (DecodeResult) data.getSerializableExtra("result");
			Intent show = new Intent(this, ScanResultActivity.class);
			show.putExtra("result", result.getText());
			startActivity(show);
		}
	}

	@Override
	public void onBackPressed() {
		// Shortcuts taken from the settings tab lead back to it.
		if (!navStack.isEmpty()) {
			navStack.pop();
			selectTab(R.id.btnConfig);
		} else {
			super.onBackPressed();
		}
	}

	public Stack<String> getNavStack() {
		return navStack;
	}

	/** Takes every screen out of view (hidden: each keeps its views and state for its return). */
	public void detachAllFragments() {
		// One transaction hides every built screen; null ones, never opened, are skipped.
		FragmentTransaction t = fragmentManager.beginTransaction();
		for (Fragment f : new Fragment[]{indexFragment, exploreFragment, configFragment, searchFragment,
				hotListFragment, markerListFragment, staticDataFragment}) {
			if (f != null) {
				t.hide(f);
			}
		}
		t.commit();
	}

	/** Shows the index tab again (it is built anew only if it never was). */
	public void reloadIndexFragment() {
		selectTab(R.id.btnIndex);
	}

	/** Shows the tab's screen, also when its tab is already the checked one. */
	private void selectTab(int tabId) {
		RadioButton tab = (RadioButton) findViewById(tabId);
		// Checking an already checked button is no change, so it is cleared first to make the
		// group report the check again.
		if (tab.isChecked()) {
			tab.setChecked(false);
		}
		tab.setChecked(true);
	}

	/** Search closed: back to the index list. */
	public void onSearchClosed() {
		reloadIndexFragment();
	}

	/** The main screen has no filter menu of its own; nothing is open to hide. */
	public void hideFilterMenu() {
	}

	public void updateActionBar(int tabId) {
		// Any tab id other than explore or settings gets the index title.
		int title = tabId == R.id.btnExplore ? R.string.txt_tab_explore
				: tabId == R.id.btnConfig ? R.string.txt_tab_config : R.string.txt_tab_index;
		((TextView) findViewById(R.id.mainTitle)).setText(title);
	}

	private void show(Fragment fragment, boolean isNew) {
		FragmentTransaction t = fragmentManager.beginTransaction();
		// The first showing adds the fragment to mainContent; later ones unhide it, keeping its
		// state.
		if (isNew) {
			t.add(R.id.mainContent, fragment);
		} else {
			t.show(fragment);
		}
		t.commit();
		// Recorded at once, though the commit itself runs later on the main thread.
		currentFragment = fragment;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnOpenExplore) {
			((RadioButton) findViewById(R.id.btnExplore)).setChecked(true);
		} else if (id == R.id.btnOpenSearch) {
			// Nothing happens while no search screen exists.
			if (searchFragment != null) {
				detachAllFragments();
				show(searchFragment, false);
			}
		} else if (id == R.id.exploreBtnOpenHotList) {
			detachAllFragments();
			boolean isNew = hotListFragment == null;
			// Built once and reused on later taps, so it is registered with searchListeners only
			// once.
			if (isNew) {
				hotListFragment = new HotListFragment();
				searchListeners.add(hotListFragment);
			}
			show(hotListFragment, isNew);
		} else if (id == R.id.exploreBtnOpenMarkerList) {
			detachAllFragments();
			// The marker list and statistics screens are built once as well, but they are not skip
			// targets.
			boolean isNew = markerListFragment == null;
			if (isNew) {
				markerListFragment = new MarkerListFragment();
			}
			show(markerListFragment, isNew);
		} else if (id == R.id.btnOpenStatic) {
			detachAllFragments();
			boolean isNew = staticDataFragment == null;
			if (isNew) {
				staticDataFragment = new StaticDataFragment();
			}
			show(staticDataFragment, isNew);
		} else if (id == R.id.configBtnSendFeedback) {
			// Opens a mail app addressed to the feedback address from resources, with the app's
			// name as subject.
			Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.txt_feedback_address)));
			mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.atmark_app_name));
			startActivity(mail);
		} else if (id == R.id.btnSkip) {
			// The skip button moves the list on screen to its next card.
			for (SearchCallback listener : searchListeners) {
				if (listener == currentFragment) {
					listener.notifyChanged();
				}
			}
		}
	}

	@Override
	public void onMarkAdded(String weiboId) {
		// Each list that exists is told, so a star toggled on one screen matches on the others;
		// the explore, marker and statistics screens are not told.
		if (indexFragment != null) {
			indexFragment.markChecked(weiboId);
		}
		if (hotListFragment != null) {
			hotListFragment.markChecked(weiboId);
		}
		if (searchFragment != null) {
			searchFragment.markChecked(weiboId);
		}
	}

	@Override
	public void onMarkRemoved(String weiboId) {
		// Same fan-out as onMarkAdded, for an unmark.
		if (indexFragment != null) {
			indexFragment.markUnchecked(weiboId);
		}
		if (hotListFragment != null) {
			hotListFragment.markUnchecked(weiboId);
		}
		if (searchFragment != null) {
			searchFragment.markUnchecked(weiboId);
		}
	}
}
