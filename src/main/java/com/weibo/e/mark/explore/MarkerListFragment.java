/*
 * Shows a pull-to-refresh list of marker items loaded from an API. On its first call, onCreateView
 * reads the access token, creates a Volley request queue, and wires up the list, its header, the
 * adapter and the refresh frame. onResume starts an automatic refresh, whose handler calls
 * loadPage. Results come back through the ApiCallback methods: onSuccess parses the JSON into
 * MarkerItem objects, and the error callbacks end the refresh and show the empty tips. The
 * package-visible fields refreshEnabled, nextPage, pendingItems and the two animator sets are
 * shared with the refresh handler, the refresh header and the touch listener.
 */
package com.weibo.e.mark.explore;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.e.mark.api.AccessTokenException;
import com.weibo.e.mark.api.ApiCallback;
import com.weibo.e.mark.api.MarkerListRequest;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.model.MarkerItem;
import com.weibo.e.mark.hotlist.adapter.MarkerListAdapter;
import com.weibo.mark.activities.WelcomeActivity;
import com.weibo.e.mark.util.MarkUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ApiCallback because loadPage builds each MarkerListRequest with this fragment as its
 * callback.
 */
public final class MarkerListFragment extends Fragment implements ApiCallback {
	
	/**
	 * Read from the "weibo_sso_login" preferences in onCreateView; it stays empty when no token is
	 * stored there.
	 */
	private String accessToken;
	/**
	 * Public so the refresh handler and the touch listener can read and pad it.
	 */
	public ListView markerList;
	
	/**
	 * The adapter is bound to this list object, so onSuccess changes its contents in place instead
	 * of assigning a new list.
	 */
	private List markerItems;
	
	private MarkerListAdapter markerAdapter;
	
	private View refreshHeaderView;
	// The layout the first onCreateView built
	private View rootView;
	/**
	 * Public so the refresh handler and the header can find the loading image inside it.
	 */
	public PtrClassicFrameLayout refreshLayout;

	/**
	 * Holds the host activity after onAttach casts it; onDetach clears it.
	 */
	private MarkerListInteractionListener listener;

	/**
	 * Only sets defaults here; the collections, queue, adapter and views are created in
	 * onCreateView.
	 */
	public MarkerListFragment() {
		this.pullToRefreshKey = "pull_to_refresh";
		this.actionReplace = 0;
		this.actionAppend = 1;
		this.refreshEnabled = true;
		this.requestQueue = null;
		this.accessToken = "";
		this.refreshLayout = null;
		this.markerList = null;

		this.cachedItems = null;
		this.markerItems = null;
		this.pendingItems = null;
		this.extraParams = null;

		this.markerAdapter = null;

		this.currentPage = 1;
		this.nextPage = 1;
		this.emptyTipsView = null;
		this.refreshHeaderView = null;
	}

	/**
	 * Returns 0 once the request has been sent and 1 when the request throws AccessTokenException.
	 * The refresh handler passes "pull_to_refresh", which equals pullToRefreshKey, the value
	 * onSuccess checks.
	 */
	int loadPage(String action) {
		int result;
		try {
			MarkerListRequest request = new MarkerListRequest(this,
					this.requestQueue, this.accessToken);
			request.action = action;
			
			String requestUrl = request.buildUrl();
			new StringBuilder("API is ").append(requestUrl);
			
			request.send();
			result = 0;
		} catch (AccessTokenException e) {
			result = 1;
		}
		return result;
	}

	/**
	 * Expects the shape {"data":{"cardItems":[...]}}; missing fields become empty strings through
	 * optString. When data is missing, the result is an empty list.
	 */
	private static List parseMarkers(JSONObject resultObj) {
		List markerArray;
		try {
			JSONObject data = resultObj.optJSONObject("data");
			if (data != null) {
			
				JSONArray cardItems = data.optJSONArray("cardItems");
				markerArray = new ArrayList();
				// A null cardItems array ends the loop at once, which gives an empty list.
				for (int i = 0; (cardItems != null) && (i < cardItems.length()); i++) {
					JSONObject cardItem = cardItems.getJSONObject(i);
					new StringBuilder("ITEM DATA = ").append(
							cardItem.toString());
					MarkerItem markerItem = new MarkerItem();
					markerItem.screenName = cardItem.optString("screen_name");
					markerItem.profileImageUrl = cardItem.optString("profile_image_url");
					markerItem.markUid = cardItem.optString("mark_uid");
					markerItem.statusText = cardItem.optString("status_text");
					markerItem.valid = true;
					
					markerArray.add(markerItem);
				}
				
			} else {
				markerArray = new ArrayList();
			}

		} catch (Exception e) {
			new StringBuilder("EXCEPTION ").append(e.getMessage());
			// An exception on any element drops the items parsed before it, so the caller sees an
			// empty list and shows the empty tips.
			markerArray = new ArrayList();
		}

		return markerArray;
	}

	/**
	 * Returns true for a view that is not a ViewGroup and for a group with no children. A list
	 * whose first visible position is above 0 is never at top. On API 14 and later, the answer is
	 * whether the view cannot scroll up. Otherwise, the first child's top minus its top margin is
	 * compared with the padding: padding 8, margin 4 and top 12 give 12 - 4 = 8, so the result is
	 * true.
	 */
	public static boolean isViewAtTop(View view) {
		boolean contentAtTop = true;
		if (view instanceof ViewGroup) {
			final ViewGroup viewGroup = (ViewGroup) view;
			if (viewGroup.getChildCount() == 0) {
				contentAtTop = true;
			} else if ((viewGroup instanceof AbsListView)
					&& ((AbsListView) viewGroup).getFirstVisiblePosition() > 0) {
				contentAtTop = false;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				contentAtTop = !view.canScrollVertically(-1);
			} else if ((viewGroup instanceof ScrollView) || (viewGroup instanceof AbsListView)) {
				contentAtTop = viewGroup.getScrollY() == 0;
			} else {
				View child = viewGroup.getChildAt(0);

				ViewGroup.LayoutParams lp = child.getLayoutParams();
				int spaceAbove = child.getTop();

				if (lp instanceof ViewGroup.MarginLayoutParams) {
					spaceAbove -= ((ViewGroup.MarginLayoutParams) lp).topMargin;
				}

				contentAtTop = spaceAbove == viewGroup.getPaddingTop();
			}
		}

		return contentAtTop;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Created again (attached after a detach, back from the back stack), it shows its first
		// layout, out of the frame the fragment manager wrapped it in: the list, its header and
		// the empty tips the fields keep live there.
		if (this.rootView != null) {
			((ViewGroup) this.rootView.getParent()).removeView(this.rootView);
			return this.rootView;
		}
		FragmentActivity activity = this.getActivity();
		SharedPreferences sharedPreferences = activity.getSharedPreferences(
				"weibo_sso_login", Context.MODE_PRIVATE);
		// With no token, the welcome screen is opened, but the view is still built and returned
		// below.
		this.accessToken = sharedPreferences.getString("access_token", "");

		if (this.accessToken.length() == 0) {
			Intent intent = new Intent(activity.getBaseContext(), WelcomeActivity.class);
			startActivity(intent);
		}
		
		// The same queue serves the adapter and every request that loadPage sends.
		this.requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(activity.getBaseContext());
		
		View view = inflater.inflate(R.layout.fragment_marker_list, container, false);
		// 下拉刷新headerView
		if (this.refreshHeaderView == null) {
			// On the first call refreshLayout is still null, so the header is inflated without a
			// parent.
			this.refreshHeaderView = inflater.inflate(R.layout.refresh_header, this.refreshLayout, false);
		}
		
		// The list, header view, collections and adapter are set up once, with the first layout,
		// which a later call shows again; the adapter stays bound to the same markerItems list.
		if (this.markerList == null) {
			this.markerList = ((ListView) view.findViewById(R.id.markMarkerList));
			// Added before setAdapter below, because ListView before API 19 rejects addHeaderView
			// after setAdapter. The header occupies position 0.
			this.markerList.addHeaderView(this.refreshHeaderView);
			this.markerList.setOnTouchListener(new NavScrollToggleListener(this));
		}

		if (this.cachedItems == null)
			this.cachedItems = new ArrayList();
		if (this.markerItems == null)
			this.markerItems = new ArrayList();
		if (this.extraParams == null) {
			this.extraParams = new HashMap();
		}

		if (this.markerAdapter == null) {
			this.markerAdapter = new MarkerListAdapter(activity,
					this.markerItems, this.requestQueue, this.accessToken);
			this.markerList.setAdapter(this.markerAdapter);
		}
		
		view.setOnKeyListener(new NoOpKeyListener(this));
		
        // The pull header is set up without a null check, unlike the list above.
        this.refreshLayout = ((PtrClassicFrameLayout)view.findViewById(R.id.ptrFrameMarkerList));
        // The header gets the whole fragment layout, not just itself, so it can look up the text
        // views and the loading image.
        MarkerListRefreshHeader header = new MarkerListRefreshHeader(this,
				activity.getBaseContext(), view);

		header.setPadding(0, 0, 0, 0);
		this.refreshLayout.setHeaderView(header);
		// Registering the header as a UI handler is what makes the frame call its onUI* hooks.
		this.refreshLayout.addPtrUIHandler(header);
		this.refreshLayout.setPtrHandler(new MarkerListRefreshHandler(this));
		
		if (this.emptyTipsView == null) {
			this.emptyTipsView = ((LinearLayout)view.findViewById(R.id.emptyTips));
		}
		
		// Kept so that a later onCreateView returns this same layout.
		this.rootView = view;
		return view;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement MarkerListInteractionListener, otherwise attaching
			// fails with a ClassCastException.
			this.listener = ((MarkerListInteractionListener) activity);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement MarkerListInteractionListener");
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Every resume starts a refresh, which runs MarkerListRefreshHandler.onRefreshBegin and
		// from there loadPage.
		this.refreshLayout.autoRefresh();
	}

	@Override
	public final void onDetach() {
		super.onDetach();
		this.listener = null;
	}

	@Override
	public final void onSuccess(String action, JSONObject result) {
		// Ending the refresh lets the header reach its reset state, which sets refreshEnabled back
		// to true.
		this.refreshLayout.refreshComplete();

		List markerArray = parseMarkers(result);

		if (markerArray.size() == 0) {
			// The 10dp bottom padding stays until the next onRefreshBegin clears it.
			this.markerList.setPadding(0, 0, 0, MarkUtils.dipToPx(this.getActivity().getBaseContext(), 10));
			this.markerList.setVisibility(View.GONE);
			this.emptyTipsView.setVisibility(View.VISIBLE);
		} else {
			if (this.emptyTipsView.getVisibility() == View.VISIBLE) {
				this.emptyTipsView.setVisibility(View.GONE);
				this.markerList.setVisibility(View.VISIBLE);
			}
				
			// Only a pull-to-refresh result replaces the list; other actions just toggle the empty
			// tips and the list.
			if (action.equals(this.pullToRefreshKey)) {
				this.markerItems.removeAll(this.markerItems);
				this.markerItems.addAll(markerArray);
				this.markerAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public final void onFailure(String action, JSONObject error) {
		// Only ends the refresh; the list and the tips stay as they were.
		this.refreshLayout.refreshComplete();
		if (action.equals("default"))
			try {
				int errorCode = error.optInt("error_code");
				String errorMsg = error.optString("error");
			} catch (Exception e) {
				new StringBuilder("EXCEPTION ").append(e.getMessage());
			}
	}

	@Override
	public final void onVolleyError(String key, com.android.volley.VolleyError error) {
		this.refreshLayout.refreshComplete();
		
		// Any network error hides the list and shows the empty tips, whatever the error class.
		this.markerList.setVisibility(View.GONE);
		this.emptyTipsView.setVisibility(View.VISIBLE);

		if ((error != null) && (error.networkResponse != null)
				&& (error.networkResponse.data.length > 0)) {
			String errorMsg = new String(error.networkResponse.data);
		}

		String errorTag = error.getClass().toString();
		// Errors are matched by exact class name, so a subclass of ServerError falls through to
		// the last branch.
		if (errorTag.equals(com.android.volley.TimeoutError.class.toString())) {
			this.refreshLayout.refreshComplete();

			Toast.makeText(this.getActivity().getBaseContext(),
					"暂时无法获得数据，请检查网络连接", Toast.LENGTH_SHORT).show();
		} else {
			if (errorTag.equals(com.android.volley.NoConnectionError.class.toString())) {
				Toast.makeText(this.getActivity().getBaseContext(),
						"暂时无法获得数据，请检查网络连接", Toast.LENGTH_SHORT).show();
				new StringBuilder("发生错误，请检查网络连接，错误类型")
						.append(error.getClass().toString());
				return;
			}
			
			if (errorTag.equals(com.android.volley.ServerError.class.toString())) {
				Toast.makeText(this.getActivity().getBaseContext(),
						"暂时无法获得数据，请检查网络连接", Toast.LENGTH_SHORT).show();
				new StringBuilder("发生错误，暂时无法获得数据，错误类型")
						.append(error.getClass().toString());
			} else {
				((TextView) this.getActivity().findViewById(R.id.refreshText))
						.setText("数据请求失败");
				Toast.makeText(this.getActivity().getBaseContext(),
						"暂时无法获得数据，请检查网络连接", Toast.LENGTH_SHORT).show();
				new StringBuilder("发生错误，错误类型").append(error
						.getClass().toString());
			}
		}
	}

	@Override
	public final void onException(String key, Exception e) {
		// Ends the refresh so that pulling works again after the header resets.
		this.refreshLayout.refreshComplete();
		new StringBuilder("EXCEPTION is ").append(e
				.getMessage());
	}

	/**
	 * Equals the action string that MarkerListRefreshHandler passes to loadPage.
	 */
	private final String pullToRefreshKey;
	private final int actionReplace;
	private final int actionAppend;
	/**
	 * Cleared when a refresh begins and set true on header reset; checkCanDoRefresh requires it to
	 * be true.
	 */
	boolean refreshEnabled;
	private com.android.volley.RequestQueue requestQueue;

	private List cachedItems;
	/**
	 * Replaced with a new list by the refresh handler on each refresh.
	 */
	List pendingItems;
	private Map extraParams;
	private int currentPage;
	/**
	 * Reset to 1 by the refresh handler on each refresh.
	 */
	int nextPage;

	private LinearLayout emptyTipsView;

	/**
	 * Shared by the touch listener and the header: starting one animator cancels the other, so the
	 * nav bars never get two targets at once.
	 */
	AnimatorSet showAnimator;

	AnimatorSet hideAnimator;
}
