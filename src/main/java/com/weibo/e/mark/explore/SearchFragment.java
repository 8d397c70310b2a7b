/*
 * Shows the keyword search screen: a search panel over a list of results, with a copy of the
 * keyword in a top bar that scrolls as the list's second header row. onCreateView builds and wires
 * the views once and returns the same root afterwards, and the package's listener classes read and
 * change its package-private fields directly. onStart copies the "kw" argument into
 * pendingKeyword, and onResume passes it to doSearch, which sends a SearchKeywordRequest.
 * onSuccess, as the request's callback, rebuilds the results list shared with SearchResultAdapter,
 * and markChecked and markUnchecked keep the marked flags and the visible checkboxes in step.
 */
package com.weibo.e.mark.explore;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.weibo.mark.activities.MainActivity;
import com.weibo.mark.activities.WelcomeActivity;
import com.weibo.e.mark.api.AccessTokenException;
import com.weibo.e.mark.api.ApiCallback;
import com.weibo.e.mark.api.SearchKeywordRequest;
import com.weibo.e.mark.atmark.MarkStateListener;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.hotlist.adapter.SearchResultAdapter;
import com.weibo.e.mark.model.SearchResultItem;
import com.weibo.e.mark.util.MarkUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SearchFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, ApiCallback, MarkStateListener {
	/**
	 * Instances should be made here: onStart reads the "kw" argument and calls length() on it, so
	 * a fragment without a keyword argument fails there.
	 */
	public static SearchFragment newInstance(String keyword) {
		SearchFragment fragment = new SearchFragment();
		Bundle args = new Bundle();
        args.putString("kw", keyword);
        // Arguments may only be set before the fragment is added, so an added fragment is refused.
        if (fragment.isAdded()) {
        	throw new IllegalStateException("Fragment already active");
        }
        fragment.setArguments(args);
        return fragment;
    }

	public static void noOp() {
	}

	/**
	 * Built in onCreateView and handed to both the adapter and each search request.
	 */
	private RequestQueue volleyQueue = null;
	
	/**
	 * Read from the "weibo_sso_login" preferences when the view is first created; an empty value
	 * means no login token was found.
	 */
	private String accessToken = "";
	
	private SearchInteractionListener activityListener;
	
	/**
	 * The same list object the adapter displays, so it is changed in place and never replaced.
	 */
	private List results = null;
	
	private SearchResultAdapter resultAdapter = null;
	
	ListView resultListView = null;
	
    private LinearLayout historyListView = null;
	
	private View topBarView = null;
	
	LinearLayout searchArea = null;
	
	private LinearLayout searchAreaFloat = null;
	
	EditText keywordInput = null;
	
	ImageButton clearKeywordButton = null;
	
	LinearLayout cancelSearchButton = null;
	
	/**
	 * When false, a click on the float area leaves the search panel open.
	 */
	boolean dismissAllowed = true;
	
	/**
	 * Set by SearchScrollListener when the first visible row is past the headers; decides whether
	 * ScrollDownClickListener hides the bars.
	 */
	boolean scrolledPastHeader = false;
	
	ImageButton searchNextButton = null;
	
	/**
	 * Display height in pixels, used by SearchScrollListener to find cards taller than two
	 * screens.
	 */
	int screenHeight = 0;
	
	private int screenWidth = 0;
	
	LinearLayout topCancelButton = null;
	
	EditText topKeywordInput = null;
	
	ImageButton topClearButton = null;
	
	/**
	 * Searched on every onResume while non-empty; onStart fills it from the arguments.
	 */
	public String pendingKeyword = "";
	
	/**
	 * When set, the next successful search shows MainActivity's pendingFragment after detaching
	 * the others.
	 */
	public boolean pendingSearch = false;
	
	/**
	 * Whether the host's bars were last animated into view (true) or out of it.
	 */
	boolean topBarVisible = true;
	
	/**
	 * At most one show and one hide animation are kept; starting either one cancels the other if
	 * it is running.
	 */
	AnimatorSet showAnimator;
	
	AnimatorSet hideAnimator;
	
	// The layout the first onCreateView built
	private View rootView = null;
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Created again (attached after a detach, back from the back stack), it shows its first
		// layout, out of the frame the fragment manager wrapped it in: the views, listeners and
		// request queue the fields keep belong to it. Every view below is created only when its
		// field is still null.
		if (rootView != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
			return rootView;
		}
		FragmentActivity activity = getActivity();
		
        // getHeight and getWidth give the display size in pixels.
        Display display = activity.getWindowManager().getDefaultDisplay();
        this.screenHeight = display.getHeight();
        this.screenWidth = display.getWidth();
        
		// The token is loaded only while the field is still empty.
		if (accessToken.length() == 0) {
			SharedPreferences settings = activity.getSharedPreferences("weibo_sso_login", Activity.MODE_PRIVATE);
			accessToken = settings.getString("access_token", "");
			new StringBuilder("accessToken = [").append(accessToken).append("]");
		}
		
		// Without a token the welcome screen is started, and building the view still goes on.
		if (accessToken.length() == 0) {
			Intent i = new Intent(activity.getBaseContext(), WelcomeActivity.class);
			startActivity(i);
		}

		volleyQueue = Volley.newRequestQueue(activity.getBaseContext());
		// Passing false leaves attaching the returned view to the fragment manager.
		View view = inflater.inflate(R.layout.fragment_search, container, false);
		
        if (results == null) {
        	results = new ArrayList();
        }
        
        if (historyListView == null) {
            historyListView = (LinearLayout)view.findViewById(R.id.searchHistoryList);
        }
        
        // The top bar must be built before the search panel block below, which sets listeners on
        // topClearButton and topCancelButton.
        if (topBarView == null) {
        	topBarView = inflater.inflate(R.layout.search_top_item, null);
    	    topCancelButton = (LinearLayout) topBarView.findViewById(R.id.btnCancelSearch);
    	    topKeywordInput = (EditText) topBarView.findViewById(R.id.searchKeyword);
    	    topClearButton = (ImageButton) topBarView.findViewById(R.id.btnClearSearchKeyword);
    	    SearchTopBarTouchListener searchTopBarTouchAdapter = new SearchTopBarTouchListener(this, activity);
    	    if (topKeywordInput != null) {
	    	    // The top field cannot take focus; a touch on it reaches
	    	    // SearchTopBarTouchListener, which opens the panel and focuses the panel's field
	    	    // instead.
	    	    topKeywordInput.setFocusable(false);
	    	    topKeywordInput.setOnTouchListener(searchTopBarTouchAdapter);
    	    }
    	    topBarView.setOnTouchListener(searchTopBarTouchAdapter);
        }
        
        if (searchAreaFloat == null) {
        	searchAreaFloat = (LinearLayout)view.findViewById(R.id.markSearchAreaFloat);
        	searchAreaFloat.setOnClickListener(new CancelSearchClickListener(this, activity));
        }
        
        if (searchArea == null) {
	        searchArea = (LinearLayout)view.findViewById(R.id.markSearchArea);
	        
	        LinearLayout sFloat = (LinearLayout)searchArea.findViewById(R.id.markSearchAreaFloat);
	        if (sFloat != null) {
	        	// Looked up inside the panel with the same id as searchAreaFloat and drawn at 40%
	        	// opacity.
	        	sFloat.setAlpha(0.4f);
	        }
	        
	        if (keywordInput == null) {
	            keywordInput = (EditText)searchArea.findViewById(R.id.searchKeyword);
	        }
	        if (clearKeywordButton == null) {
	        	clearKeywordButton = (ImageButton)searchArea.findViewById(R.id.btnClearSearchKeyword);
	        }
	        if (cancelSearchButton == null) {
	        	cancelSearchButton = (LinearLayout)searchArea.findViewById(R.id.btnCancelSearch);
	        }
	        
	        clearKeywordButton.setOnClickListener(new ClearKeywordClickListener(this, activity));
	        topClearButton.setOnClickListener(new ClearTopKeywordClickListener(this));
	        
	        keywordInput.setOnFocusChangeListener(new SearchKeywordFocusListener(this));
	        SearchKeywordTextWatcher ttw = new SearchKeywordTextWatcher(this);
	        keywordInput.addTextChangedListener(ttw);
	
	        cancelSearchButton.setOnClickListener(new FoldSearchAreaClickListener(this, activity));
	        topCancelButton.setOnClickListener(new ForwardClickListener(this));	
	        
	        // Editor actions come back to onEditorAction.
	        keywordInput.setOnEditorActionListener(this);
        }
        
        if (resultListView == null) {
            resultListView = (ListView)view.findViewById(R.id.searchResultList);
        	
            View emptyPlaceHolder = new View(activity);
            MainActivity main = ((MainActivity) getActivity());
            View header = main.findViewById(R.id.mainTopNav);
        	View footer = main.findViewById(R.id.mainBottom);
        	emptyPlaceHolder.setMinimumHeight(MarkUtils.dipToPx(activity, 49));
            // Two header rows come before the results: a blank spacer at least 49 dp tall, then
            // the top bar, so result i sits at list position i + 2. They are added before
            // setAdapter below, as ListView requires on older platform versions.
            resultListView.addHeaderView(emptyPlaceHolder);
            resultListView.addHeaderView(topBarView);

        	ListScrollTouchListener topBarAdapter = new ListScrollTouchListener(this, header, footer);
    	    resultListView.setOnTouchListener(topBarAdapter);
    	    
    	    SearchScrollListener scrollListener = new SearchScrollListener(this);
    	    resultListView.setOnScrollListener(scrollListener);
        }
        
        if (resultAdapter == null) {
        	// The adapter gets the results list itself, so later changes show after
        	// notifyDataSetChanged.
        	resultAdapter = new SearchResultAdapter(getActivity(), results, volleyQueue, accessToken);
        	resultListView.setAdapter(resultAdapter);
        }

    	if (searchNextButton == null) {
        	searchNextButton = (ImageButton) view.findViewById(R.id.btnSearchNext);
	        int heightPixels = getActivity().getWindowManager().getDefaultDisplay().getHeight();
	        int widthPixels = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            // Starts at two thirds of the display height, the same height
            // DraggableButtonTouchListener snaps it back to.
            searchNextButton.setY(heightPixels * 2 / 3);
        
        	DraggableButtonTouchListener searchNextTouchAdapter = new DraggableButtonTouchListener(this, widthPixels, heightPixels);
        	searchNextButton.setOnTouchListener(searchNextTouchAdapter);
	        
        	// The touch listener decides from the press length whether this click listener runs.
        	searchNextButton.setOnClickListener(new ScrollDownClickListener(this));
        }
        
		rootView = view;
		return view;
	}
	
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// The host activity has to implement SearchInteractionListener or attaching fails.
        	activityListener = (SearchInteractionListener) activity;
        } catch (ClassCastException e) {
        	throw new ClassCastException(activity.toString() + " must implement SearchInteractionListener");
        }
    }
    
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public final void markChecked(String weiboId) {
    	// getChildAt counts only the rows on screen, from the first visible one; rows off screen
    	// just keep the marked flag.
    	int headerViewCount = resultListView.getHeaderViewsCount();
        if (results.size() > 0) {
            Iterator resultIterator = results.iterator();
            
            // Every matching item is updated, not only the first.
            while (resultIterator.hasNext()) {
                SearchResultItem result = (SearchResultItem)resultIterator.next();
                // The count row keeps SearchResultItem's empty weiboId, so it never matches a post.
                if (result.weiboId.equals(weiboId)) {
                    result.marked = true;
                    int position = results.indexOf(result);
                    // For result 3 with two headers while list position 1 is the first on screen,
                    // the row is child 3 + 2 - 1 = 4.
                    View itemView = resultListView.getChildAt(position + headerViewCount - resultListView.getFirstVisiblePosition());
                    if (itemView != null) {
                    	CheckBox box = (CheckBox)itemView.findViewById(R.id.btnMark);
                    	if (box != null) {
                    		box.setChecked(true);
                    	}
                    }
                }
            }
        }
	}
	
	@Override
	public final void onVolleyError(String action, VolleyError error) {
	}
	
	@Override
	public final void onException(String action, Exception e) {
	}
	
	@Override
	public final void onSuccess(String action, JSONObject response) {
		new StringBuilder("SUCCESS! data is ").append(response.toString());
        // Old results are removed first, so a response without "data" leaves the list empty.
        clearResults();
        JSONObject resultData = response.optJSONObject("data");
        
        if (resultData != null) {
            JSONObject markResultData = resultData.optJSONObject("mark");
            if (markResultData != null) {
                // When a "mark" object is present, a type 1 count row leads the list; optInt gives
                // a count of 0 if the key is absent.
                SearchResultItem header = new SearchResultItem();
                header.type = 1;
                header.count = markResultData.optInt("count");
                results.add(header);
                
                JSONObject tsResultData = markResultData.optJSONObject("data");
                if (tsResultData != null) {
                    JSONArray cardItems = tsResultData.optJSONArray("cardItems");
                    
                    if (cardItems != null && cardItems.length() > 0) {
                    	new StringBuilder("result count in mark is ").append(cardItems.length());
                        for (int ii = 0; ii < cardItems.length(); ++ii) {
                            JSONObject cardData = cardItems.optJSONObject(ii);
                            if (cardData != null) {
                                SearchResultItem item = new SearchResultItem();
                                // Each card becomes a type 2 row, marked from the start because it
                                // comes from the "mark" section.
                                item.type = 2;
                                new StringBuilder("mark card data at ").append(ii).append(" is ").append(cardData.toString());
                                item.weiboId = cardData.optString("weibo_id");
                                item.marked = true;
                                
                                // optString gives an empty string for a missing key, so each field
                                // keeps SearchResultItem's default unless the response holds text
                                // for it.
                                String s = cardData.optString("ori_face_url");
                                if (s.length() > 0) {
                                	item.oriFaceUrl = s;
                                }
                                
                                s = cardData.optString("ori_uid");
                                if (s.length() > 0) {
                                	item.oriUid = s;
                                }
                                
                                s = cardData.optString("ori_nickname");
                                if (s.length() > 0) {
                                	item.oriNickname = s;
                                }
                                
                                s = cardData.optString("text");
                                if (s.length() > 0) {
                                	item.text = s;
                                }
                                s = cardData.optString("time");
                                if (s.length() > 0) {
                                	// the time is read but not used
                                }
                                JSONArray picInfo = cardData.optJSONArray("picInfo");
                                if (picInfo != null) {
                                	item.picInfo = picInfo;
                                }
                                results.add(item);
                            }
                        }
                    }
                }
            }
            
            // Refreshing, jumping to the top and hiding the panel happen only when "data" was
            // present.
            resultAdapter.notifyDataSetChanged();
            resultListView.setSelection(0);
            
            if (searchArea != null) {
            	searchArea.setVisibility(View.GONE);
            }
            
            // The flag is cleared before use, so one search hands over to the pending fragment
            // only once.
            if (pendingSearch) {
            	pendingSearch = false;
            	MainActivity main = (MainActivity) getActivity();
            	if (main.pendingFragment != null) {
                	// Falls back to defaultFragmentManager when MainActivity has none set.
                	if (main.fragmentManager == null) {
                		main.fragmentManager = main.defaultFragmentManager;
                	}
                	main.detachAllFragments();
	    			FragmentTransaction trans = main.fragmentManager.beginTransaction();
	    			trans.show(main.pendingFragment);
	    			trans.commit();
            	}
            }
        }
	}
	
	@Override
	public final void markUnchecked(String weiboId) {
    	// Mirror of markChecked: clears the flag and unticks the visible checkbox of each matching
    	// row.
    	int headerViewCount = resultListView.getHeaderViewsCount();
        if (results.size() > 0) {
            Iterator resultIterator = results.iterator();
            
            while (resultIterator.hasNext()) {
                SearchResultItem result = (SearchResultItem)resultIterator.next();
                if (result.weiboId.equals(weiboId)) {
                    result.marked = false;
                    int position = results.indexOf(result);
                    View itemView = resultListView.getChildAt(position + headerViewCount - resultListView.getFirstVisiblePosition());
                    if (itemView != null) {
                    	CheckBox box = (CheckBox)itemView.findViewById(R.id.btnMark);
                    	if (box != null) {
                    		box.setChecked(false);
                    	}
                    }
                }
            }
        }
	}
	
	@Override
	public final void onFailure(String action, JSONObject error) {
	}
	
	public final void doSearch(String keyword) {
        // Both the top bar copy and the panel field are set to the keyword.
        if (topBarView != null) {
            if (topCancelButton != null) {
            	topCancelButton.setVisibility(View.VISIBLE);
            }
            if (topKeywordInput != null) {
            	topKeywordInput.setText(keyword);
            }
            if (topClearButton != null) {
            	// Only a non-empty keyword shows the top clear button.
            	if (keyword.length() > 0) {
            		topClearButton.setVisibility(View.VISIBLE);
            	}
            }
        }
        
        if (keywordInput != null) {
        	// setText also runs SearchKeywordTextWatcher, which shows or hides the panel's clear
        	// button; the cursor then moves to the end of the text.
        	keywordInput.setText(keyword);
        	keywordInput.setSelection(keyword.length());
        	MarkUtils.hideKeyboard(getActivity(), keywordInput);
        }
        
        new StringBuilder("accessToken = ").append(accessToken);

        // The results list replaces the history list.
        if (historyListView != null) {
        	historyListView.setVisibility(View.GONE);
        }
        
        if (resultListView != null) {
        	resultListView.setVisibility(View.VISIBLE);
        }
        
		// The response arrives in onSuccess; if the request constructor throws
		// AccessTokenException, nothing is sent and the screen keeps the state set above.
		try {
			SearchKeywordRequest req = new SearchKeywordRequest(this, volleyQueue, accessToken);
			req.addParam("kw", keyword);
	        req.action = "do_search";
	        req.send();
		} catch (AccessTokenException e) {
			new StringBuilder("exp in doSearch : ").append(e.getMessage());
		}
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		
		Bundle args = getArguments();
		String selectedKeyword = args.getString("kw");
		// An empty keyword leaves pendingKeyword as it was.
		if (selectedKeyword.length() > 0) {
			pendingKeyword = selectedKeyword;
		}
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		
		// Runs on every resume, so each return to the fragment repeats the search for
		// pendingKeyword.
		if (pendingKeyword.length() > 0) {
			doSearch(pendingKeyword);
		}
	}
	
    @Override
    public final void onDetach() {
        super.onDetach();
        activityListener = null;
    }

	@Override
	public final void onClick(View v) {
		new StringBuilder("EXPLORE CLICK ID=").append(v.getId());
		int btnId = v.getId();
	}
	
	@Override
	public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// Only the search action starts a query.
		switch (actionId) {
		case EditorInfo.IME_NULL:
			new StringBuilder("null for default_content: ").append(view.getText());
			break;
			
		case EditorInfo.IME_ACTION_SEARCH:
			doSearch(view.getText().toString());
			break;
			
		case EditorInfo.IME_ACTION_DONE:
			new StringBuilder("done text: ").append(view.getText());
			break;
		}
		
		// Returns true for every action id, so each editor action counts as handled.
		return true;
	}
	
	// Slides the top and bottom bars out of sight while the results scroll up.
	final void hideNavigationBars(View header, View footer) {
		// Same rule as ScrollDownClickListener: a running show animation is cancelled, and a hide
		// animation that is already running is left alone.
		if (showAnimator != null && showAnimator.isRunning()) {
			showAnimator.cancel();
		}
		if (hideAnimator == null || !hideAnimator.isRunning()) {
			hideAnimator = new AnimatorSet();
			hideAnimator.setDuration(200);
			hideAnimator.playTogether(ObjectAnimator.ofFloat(header, "translationY", header.getTranslationY(), -header.getHeight()),
					ObjectAnimator.ofFloat(footer, "translationY", footer.getTranslationY(), footer.getHeight()));
			hideAnimator.start();
			topBarVisible = false;
		}
	}

	// The search field is left: its cancel button and the keyboard go.
	final void leaveSearchField(FragmentActivity activity) {
		cancelSearchButton.setVisibility(View.GONE);
		keywordInput.clearFocus();
		MarkUtils.hideKeyboard(activity, keywordInput);
	}

	// Folds the search area away, back to the results.
	public final void onSearchFocusLost() {
		searchArea.setVisibility(View.GONE);
	}

    /**
     * results is the adapter's own list, so clearing it and notifying empties the view; both are
     * created in onCreateView, which must have run first.
     */
    public final void clearResults() {
        results.clear();
        resultAdapter.notifyDataSetChanged();
    }

	// Slides the top and bottom bars back into place
	static void showNavigationBars(SearchFragment fragment, View header, View footer) {
		// The reverse of hideNavigationBars: both bars return to translation 0, over 300 ms
		// instead of 200.
		if (fragment.hideAnimator != null && fragment.hideAnimator.isRunning()) {
			fragment.hideAnimator.cancel();
		}
		if (fragment.showAnimator == null || !fragment.showAnimator.isRunning()) {
			fragment.showAnimator = new AnimatorSet();
			
			ObjectAnimator headerAnim = ObjectAnimator.ofFloat(header, "translationY", header.getTranslationY(), 0f);
			ObjectAnimator footerAnim = ObjectAnimator.ofFloat(footer, "translationY", footer.getTranslationY(), 0f);
			
			ArrayList<Animator> animList = new ArrayList<Animator>();
			animList.add(headerAnim);
			animList.add(footerAnim);
			
			fragment.showAnimator.setDuration(300);
			fragment.showAnimator.playTogether(animList);
			fragment.showAnimator.start();
			fragment.topBarVisible = true;
		}
	}
}
