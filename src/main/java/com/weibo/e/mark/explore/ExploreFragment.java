/*
 * Shows an explore list of sections fetched from the server, plus two buttons that open a hot list
 * and a marker list. onCreateView builds the views, the shared items list and the adapter, then
 * calls loadSections. loadSections reads a stored access token and sends an ExploreRequest, which
 * ExploreResponseHandler answers by filling items and switching between the list and a default
 * area. ItemClickListener reads the same items when a row is tapped. The host must be a
 * MainActivity, whose imageLoader and onClick are used, and it must also implement
 * ExploreInteractionListener.
 */
package com.weibo.e.mark.explore;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.weibo.mark.activities.MainActivity;
import com.weibo.e.mark.api.ExploreRequest;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.hotlist.adapter.ExploreAdapter;

import java.util.ArrayList;
import java.util.List;

public final class ExploreFragment extends Fragment implements View.OnClickListener {
	private String argParam1;
	private String argParam2;
	private ExploreInteractionListener listener;

	private LinearLayout hotListButton = null;
	private LinearLayout markerListButton = null;
	private ImageLoader imageLoader = null;

	ListView listView = null;
	ExploreAdapter adapter = null;
	/**
	 * Created once in onCreateView and passed to the adapter; ExploreResponseHandler clears and
	 * refills this same list in place, and ItemClickListener reads it by list position.
	 */
	List items = null;
	Context context = null;
	private com.android.volley.RequestQueue requestQueue = null;
	private String accessToken = "";
	/**
	 * Fallback view that is shown, with the list hidden, when the request errors or fails.
	 */
	LinearLayout defaultArea = null;

	// Inflates the explore layout, wires the list and buttons and starts loading the sections
	@Override
	public final View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle savedInstanceState) {
		context = getActivity().getBaseContext();

		View view = layoutinflater.inflate(R.layout.fragment_explore, viewgroup, false);
		hotListButton = (LinearLayout)view.findViewById(R.id.exploreBtnOpenHotList);
		if (hotListButton != null) {
			hotListButton.setOnClickListener(this);
		}
		markerListButton = (LinearLayout)view.findViewById(R.id.exploreBtnOpenMarkerList);
		if (markerListButton != null) {
			markerListButton.setOnClickListener(this);
		}

		listView = (ListView)view.findViewById(R.id.lvExploreList);
		items = new ArrayList();
		// Casts the host to MainActivity, so any other host throws ClassCastException here.
		imageLoader =  ((MainActivity)getActivity()).imageLoader;

		adapter = new ExploreAdapter(context, items, imageLoader);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickListener(this));
		requestQueue = Volley.newRequestQueue(context);

		defaultArea = (LinearLayout)view.findViewById(R.id.llDefaultArea);

		// Runs last because loadSections returns early unless context and adapter are already set.
		loadSections();

		return view;
	}

	// Attaches to the host activity, which has to implement ExploreInteractionListener
	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (ExploreInteractionListener)activity;
			return;
		}
		catch (ClassCastException e) {
		}
		// The failed cast is dropped and a new exception naming the activity is thrown, so
		// attaching to a host without the interface fails at once.
		throw new ClassCastException((new StringBuilder()).append(activity.toString()).append(" must implement ExploreInteractionListener").toString());
	}

	// Reads the fragment arguments
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			argParam1 = getArguments().getString("param1");
			argParam2 = getArguments().getString("param2");
		}
	}

	// Detaches from the host activity
	@Override
	public final void onDetach() {
		super.onDetach();
		listener = null;
	}

	public final void loadSections() {
		// Both are null before onCreateView, so an earlier call sends nothing.
		if (context == null || adapter == null) {
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences("weibo_sso_login", Context.MODE_PRIVATE);
		// Falls back to an empty token when none is stored, and the request is still sent with it.
		accessToken = prefs.getString("access_token", "");

		// Exceptions while building or sending the request are dropped, so the views keep their
		// current state.
		try {
			ExploreRequest request = new ExploreRequest(new ExploreResponseHandler(this), requestQueue, accessToken);
			request.send();
		}
		catch(Exception e) {
		}
	}

	@Override
	public final void onClick(View view) {
		(new StringBuilder("EXPLORE CLICK ID=")).append(view.getId());
		switch(view.getId()) {
			default:
				break;

			// Both buttons pass the clicked view unchanged to MainActivity.onClick.
			case R.id.exploreBtnOpenHotList:
				((MainActivity)getActivity()).onClick(view);
				break;

			case R.id.exploreBtnOpenMarkerList:
				((MainActivity)getActivity()).onClick(view);
				break;
		}
	}
}
