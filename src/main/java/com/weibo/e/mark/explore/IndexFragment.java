/*
 * Shows the signed-in user's marked posts as a paged, pull-to-refresh list, filled from the local
 * MarkDao store and from ListRequest API calls. onCreateView builds the views once and keeps them
 * in rootView. onActivityCreated calls loadFromDatabase, which shows the first stored page or
 * starts a refresh. fetchPage sends a request with this fragment as its callback, and onSuccess
 * later reconciles that page: it drops unmarked items, saves the server items, deletes stored rows
 * the server no longer returns, and merges and sorts markItems before notifying the adapter.
 * markChecked and markUnchecked only flip the marked flag, so an unmarked item stays visible until
 * the next successful load removes it.
 */
package com.weibo.e.mark.explore;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.mark.activities.MainActivity;
import com.weibo.mark.activities.WelcomeActivity;
import com.weibo.e.mark.atmark.LoadMoreFooterView;
import com.weibo.e.mark.atmark.MarkStateListener;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.api.AccessTokenException;
import com.weibo.e.mark.api.ApiCallback;
import com.weibo.e.mark.api.ListRequest;
import com.weibo.e.mark.util.MarkUtils;
import com.weibo.e.mark.model.MarkItem;
import com.weibo.e.mark.image.ImagePreloader;
import com.weibo.e.mark.hotlist.adapter.MarkListAdapter;
import com.weibo.e.mark.storage.MarkDao;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IndexFragment extends Fragment implements TextView.OnEditorActionListener, ApiCallback, MarkStateListener, SearchCallback {
    /**
     * Action keys handed to ListRequest; onSuccess compares its key with pullToRefreshKey to
     * decide whether refreshPage or currentPage names the page that just arrived.
     */
    private final String pullToRefreshKey = "pull_to_refresh";
    private final String pullToRefreshConcatKey = "pull_to_refresh_concat";
    private final String dragToRefreshKey = "drag_to_refresh";
    private final int firstPage = 0;
    /**
     * First page number the API is asked for; refreshFooter, resetRefreshPage and the empty-tips
     * check in onSuccess all treat it as the start of the list.
     */
    private final int defaultPage = 1;
    /**
     * Items per page, used by refreshFooter to turn the count of marked items into the next page
     * number.
     */
    private final int pageSize = 5;
    private final int maxRetry = 3;
    /**
     * Host activity cast in onAttach and cleared in onDetach, so it is null whenever the fragment
     * is detached.
     */
    private IndexInteractionListener listener;
    boolean refreshEnabled = true;
    /**
     * Volley queue created in onCreateView and passed to every ListRequest and to the adapter.
     */
    private com.android.volley.RequestQueue requestQueue = null;
    /**
     * Token read from the "weibo_sso_login" preferences; when it is empty onCreateView opens
     * WelcomeActivity.
     */
    private String accessToken = "";
    /**
     * Pull-to-refresh container; every API callback calls refreshComplete on it, so it must be set
     * before any request returns.
     */
    private PtrClassicFrameLayout ptrFrame = null;
    ListView markList = null;

    private List unusedList = null;
    /**
     * Items in display order, the list given to the adapter; every change here is followed by
     * notifyDataSetChanged.
     */
    List markItems = null;
    List tempItems = null;

    private Map idMap = null;

    private MarkListAdapter markAdapter = null;
    /**
     * Page used by the last load-more request, set in refreshFooter and read by onSuccess for
     * non-refresh responses.
     */
    private int currentPage = defaultPage;
    /**
     * Page used by pull-to-refresh responses; resetRefreshPage sets it back to defaultPage.
     */
    int refreshPage = defaultPage;
    /**
     * Makes loadFromDatabase read the local store only on its first call; later calls go straight
     * to a network refresh.
     */
    private boolean isFirstLoad = true;

    // FooterView of MarkList
    LoadMoreFooterView footerView = null;
    // Tips of Empty
    private LinearLayout emptyTips = null;
    private LinearLayout keywordLayout = null;
    // Header View of MarkList
    private View refreshHeaderView = null;
    // The layout the first onCreateView built
    private View rootView = null;
    // Scroll to the next Card
    ImageButton nextButton = null;

    private LinearLayout markListArea = null;

    // Title area: search and action area
    public LinearLayout searchArea = null;

    private LinearLayout searchAreaFloat = null;
    // Search keyword input
    EditText searchKeywordInput = null;
    // Clear keyword button
    ImageButton clearKeywordButton = null;
    // CancelSearch button
    LinearLayout cancelSearchButton = null;

    boolean isSearchVisible = true;
    /**
     * Gates hideBars only; showBars runs whatever this holds, so the bars can always be brought
     * back.
     */
    boolean isAnimationEnabled = false;

    public IndexFragment() {
    }

    // Hide animator & Show animator
    AnimatorSet hideAnimator;
    /**
     * Both sets are kept so that each direction can cancel the other while it is still running.
     */
    AnimatorSet showAnimator;

    /**
     * Display height captured in onCreateView; nextButton setup reads the display size again into
     * locals.
     */
    int screenHeight = 0;

    private int screenWidth = 0;

    /**
     * The server's markNum from the last successful response; when it equals markItems.size() the
     * footer shows the hot-list link.
     */
    int markTotal = 0;

    /**
     * Set when an animation starts, not when it ends, so it tells the direction last requested.
     */
    boolean isHeaderShown = true;

    /**
     * Asks for the page that follows the items still marked, using dragToRefreshKey, and shows the
     * footer's loading state only when the request was sent.
     */
    final void refreshFooter() {
        int sum = 0;
        for (Iterator it = markItems.iterator(); it.hasNext(); ) {
            MarkItem item = (MarkItem) it.next();
            if (item.marked) {
                sum++;
            }
        }

        // Counts only items still marked, because unmarked ones are dropped on the next successful
        // load. Example with pageSize 5: 12 marked reach into page 3, and 12 % 5 != 0, so page 3 is
        // fetched again to fill out its last 3 items.
        int realPage = (sum + pageSize - 1) / pageSize;
        // 0 marked items give 0 here; pages start at defaultPage (1), so page 0 is never
        // requested from this path.
        if (realPage <= 0) {
            realPage = defaultPage;
        }
        // A full last page means the next page is new: 10 marked gives realPage 2 and 10 % 5 == 0,
        // so currentPage becomes 3; 12 marked keeps page 3.
        currentPage = sum % pageSize == 0 ? realPage + 1 : realPage;

        // fetchPage returns 0 when the request was queued and 1 when the token was refused, in
        // which case no callback will arrive.
        int result = fetchPage(dragToRefreshKey, currentPage);
        if (0 == result) {
            // onSuccess and onException remove the footer when a page is empty or fails, so it is
            // added back before showing the loading state.
            if (markList.getFooterViewsCount() == 0) {
                markList.addFooterView(footerView);
            }
            // Clears the bottom padding onSuccess sets when no more data arrived.
            markList.setPadding(0, 0, 0, 0);
            footerView.showLoading();
        }
    }

    /**
     * Static route into the private fetchPage; returns 0 when the request was sent and 1 on
     * AccessTokenException.
     */
    static int requestPage(IndexFragment fragment, String action, int page) {
        return fragment.fetchPage(action, page);
    }

    /**
     * Only builds and sends the request; the result arrives later through onSuccess, onFailure,
     * onException or onVolleyError.
     */
    private int fetchPage(String action, int page) {
        int result = 0;

        try {
            // 创建mark列表请求
            ListRequest requestList = new ListRequest(this, requestQueue, accessToken);
            // The action is what the callbacks receive as their key, and it decides which page
            // counter onSuccess reads.
            requestList.action = action;
            // 设置获取第几页
            requestList.addParam("page", String.valueOf(page));
            // 默认返回图片列表
            requestList.addParam("viewType", "image");
            new StringBuilder("API is ").append(requestList.buildUrl());
            // 发起请求
            requestList.send();
        } catch (AccessTokenException ex) {
            // The request was never sent, so callers must not wait for a callback or show a
            // loading state.
            result = 1;
        }

        return result;
    }

    /**
     * Resets the search UI: hides the cancel button, empties and unfocuses the keyword box, closes
     * the keyboard, then hides the whole search area.
     */
    static void hideSearch(IndexFragment fragment, Activity activity) {
        fragment.cancelSearchButton.setVisibility(View.GONE);
        fragment.searchKeywordInput.setText("");
        fragment.searchKeywordInput.clearFocus();
        MarkUtils.hideKeyboard(activity, fragment.searchKeywordInput);
        fragment.searchArea.setVisibility(View.GONE);
    }

    // Slides the top view up and the bottom view down out of sight
    static void hideBars(IndexFragment fragment, View topView, View bottomView) {
        // Slides the top view up by its height and the bottom view down by its height, and only
        // when animations are enabled.
        if (fragment.isAnimationEnabled) {
            // A running show animation is cancelled first so the two sets do not both drive
            // translationY.
            if (fragment.showAnimator != null && fragment.showAnimator.isRunning()) {
                fragment.showAnimator.cancel();
            }
            // A hide already running is left alone, so repeated scroll events do not restart it.
            if (fragment.hideAnimator == null || !fragment.hideAnimator.isRunning()) {
                fragment.hideAnimator = new AnimatorSet();
                // Starting from the current translationY lets a cancelled half-way show continue
                // smoothly; with a 120 px top view it ends at -120.
                ObjectAnimator topAnimator = ObjectAnimator.ofFloat(topView, "translationY",
                        new float[]{topView.getTranslationY(), -topView.getHeight()});
                ObjectAnimator bottomAnimator = ObjectAnimator.ofFloat(bottomView, "translationY",
                        new float[]{bottomView.getTranslationY(), bottomView.getHeight()});
                ArrayList<Animator> animators = new ArrayList<>();
                animators.add(topAnimator);
                animators.add(bottomAnimator);
                fragment.hideAnimator.setDuration(200L);
                fragment.hideAnimator.playTogether(animators);
                fragment.hideAnimator.start();
                // Set as the animation starts, so a later showBars sees the header as hidden even
                // mid-animation.
                fragment.isHeaderShown = false;
            }
        }
    }

    // Slides both views back to their original position
    static void showBars(IndexFragment fragment, View topView, View bottomView) {
        // Runs whether or not animations are enabled: cancels a running hide, then moves both
        // views back to translationY 0 over 300 ms.
        if (fragment.hideAnimator != null && fragment.hideAnimator.isRunning()) {
            fragment.hideAnimator.cancel();
        }
        if (fragment.showAnimator == null || !fragment.showAnimator.isRunning()) {
            fragment.showAnimator = new AnimatorSet();
            ObjectAnimator topAnimator = ObjectAnimator.ofFloat(topView, "translationY",
                    new float[]{topView.getTranslationY(), 0.0F});
            ObjectAnimator bottomAnimator = ObjectAnimator.ofFloat(bottomView, "translationY",
                    new float[]{bottomView.getTranslationY(), 0.0F});
            ArrayList<Animator> animators = new ArrayList<>();
            animators.add(topAnimator);
            animators.add(bottomAnimator);
            fragment.showAnimator.setDuration(300L);
            fragment.showAnimator.playTogether(animators);
            fragment.showAnimator.start();
            fragment.isHeaderShown = true;
        }
    }

    /**
     * Stores the time text in the "mark_utils" preferences; commit writes synchronously on the
     * calling thread.
     */
    static void saveLastRefreshTime(IndexFragment fragment, String time) {
        SharedPreferences.Editor edit = fragment.getActivity().getSharedPreferences("mark_utils", Context.MODE_PRIVATE).edit();
        edit.putString("last_refresh_time", time);
        edit.commit();
    }

    /**
     * Returns the "updated at" label followed by the stored time formatted as MM-dd HH:mm, or an
     * empty string when no time was saved.
     */
    static String getLastRefreshTimeText(IndexFragment fragment) {
        String lastRefreshTime = fragment.getActivity().getSharedPreferences("mark_utils", Context.MODE_PRIVATE).getString("last_refresh_time", "");
        String text;
        if (lastRefreshTime.length() > 0) {
            new StringBuilder("LAST REFRESH TIME 2131492976").append(MarkUtils.formatTime(lastRefreshTime, "MM-dd HH:mm"));
            text = fragment.getResources().getString(R.string.txt_updated_at_time)
                    + MarkUtils.formatTime(lastRefreshTime, "MM-dd HH:mm");
        } else {
            text = "";
        }
        return text;
    }

    /**
     * Sets refreshPage back to defaultPage and returns that value.
     */
    static int resetRefreshPage(IndexFragment fragment) {
        fragment.refreshPage = fragment.defaultPage;
        return fragment.defaultPage;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement IndexInteractionListener; otherwise attaching fails at once with
            // a ClassCastException.
            listener = (IndexInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IndexInteractionListener");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Marks every item with this id and, when its row is on screen, ticks that row's checkbox
     * directly without rebuilding the list.
     */
    @Override
    public final void markChecked(final String weiboId) {
        // The list has two header views (refresh header and search entry), so item indexes are
        // shifted by the header count; getChildAt counts from the first visible row.
        int headerCount = markList.getHeaderViewsCount();
        // On an empty list there is nothing to update and the call does nothing.
        if (markItems.size() > 0) {
            for (Iterator iterator = markItems.iterator(); iterator.hasNext(); ) {
                MarkItem it = (MarkItem) iterator.next();
                // There is no break, so duplicate entries with the same id are all marked.
                if (it.weiboId.equals(weiboId)) {
                    it.marked = true;
                    int index = markItems.indexOf(it);
                    // Example: item index 3 with 2 headers and first visible position 2 gives
                    // child 3; a row scrolled off screen gives null and is skipped.
                    View view = markList.getChildAt(index + headerCount - markList.getFirstVisiblePosition());
                    if (view != null) {
                        CheckBox btnMark = (CheckBox) view.findViewById(R.id.btnMark);
                        if (btnMark != null) {
                            btnMark.setChecked(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the screen once: looks up the views, wires listeners, creates the queue, adapter and
     * lists, and keeps the result in rootView for later calls.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created again (attached after a detach, back from the back stack), it shows its first
        // layout, out of the frame the fragment manager wrapped it in: the views the fields keep,
        // with their adapter, headers and listeners, live there.
        if (rootView != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
            // The kept root view is detached from its old parent above, because a view can have
            // only one parent when it is returned again.
            return rootView;
        }
        // getActivity is used throughout, so this assumes the fragment is attached.
        FragmentActivity activity = getActivity();

        // Screen size is stored before any layout work; getHeight and getWidth report the default
        // display in pixels.
        screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();

        SharedPreferences settings = activity.getSharedPreferences("weibo_sso_login", Context.MODE_PRIVATE);
        accessToken = settings.getString("access_token", "");

        // An empty token opens the welcome screen but the view is still built, so requests made
        // later fail with AccessTokenException.
        if (accessToken.length() == 0) {
            Intent intent = new Intent();
            intent.setClass(activity.getBaseContext(), WelcomeActivity.class);
            startActivity(intent);
        }

        // 初始化请求队列
        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(activity.getBaseContext());

        // 初始化mark列表视图
        View v = inflater.inflate(R.layout.fragment_index, container, false);

        // Each view reference is looked up only while it is still null; a later call returns the
        // first layout above instead of inflating a new one.
        if (markListArea == null) {
            markListArea = (LinearLayout) v.findViewById(R.id.markListArea);
        }

        // Tapping the floating search area runs HideVisibleSearchClickListener with this fragment
        // and its activity.
        if (searchAreaFloat == null) {
            // Initialize top area
            searchAreaFloat = (LinearLayout) v.findViewById(R.id.markSearchAreaFloat);
            searchAreaFloat.setOnClickListener(new HideVisibleSearchClickListener(this, activity));
        }

        if (searchArea == null) {
            searchArea = (LinearLayout) v.findViewById(R.id.markSearchArea);
            // A second markSearchAreaFloat is looked up inside searchArea and, when present, drawn
            // at 40% opacity; it is local and does not change the field set above.
            LinearLayout searchAreaFloat = (LinearLayout) searchArea.findViewById(R.id.markSearchAreaFloat);
            if (searchAreaFloat != null) {
                searchAreaFloat.setAlpha(0.4f);
            }

            if (searchKeywordInput == null) {
                searchKeywordInput = (EditText) searchArea.findViewById(R.id.searchKeyword);
            }

            if (clearKeywordButton == null) {
                clearKeywordButton = (ImageButton) searchArea.findViewById(R.id.btnClearSearchKeyword);
            }

            if (cancelSearchButton == null) {
                cancelSearchButton = (LinearLayout) searchArea.findViewById(R.id.btnCancelSearch);
            }

            // The clear, focus, text-change, cancel and editor-action listeners are attached only
            // on this first lookup, so they are never added twice.
            clearKeywordButton.setOnClickListener(new ClearSearchClickListener(this, activity));

            searchKeywordInput.setOnFocusChangeListener(new SearchFocusListener(this));
            // 搜索框
            SearchTextWatcher searchTextWatcher = new SearchTextWatcher(this);
            searchKeywordInput.addTextChangedListener(searchTextWatcher);

            cancelSearchButton.setOnClickListener(new HideSearchClickListener(this, activity));

            // Keyboard actions from the keyword box arrive at onEditorAction below.
            searchKeywordInput.setOnEditorActionListener(this);
        }

        // The footer is created once and reused; refreshFooter and the callbacks add and remove
        // this same instance.
        if (footerView == null) {
            footerView = new LoadMoreFooterView(activity);
        }


        if (null == refreshHeaderView) {
            // The refresh header is inflated once and added as the list's first header below.
            refreshHeaderView = inflater.inflate(R.layout.refresh_header, ptrFrame, false);
        }

        if (null == markList) {
            // 初始化mark列表
            markList = (ListView) v.findViewById(R.id.markList);
            // Header order matters: the refresh header comes first and the search entry second,
            // giving the header count markChecked and markUnchecked subtract.
            markList.addHeaderView(refreshHeaderView);

            // Search entry shown at the top of the list
            View topItem = inflater.inflate(R.layout.search_top_item, null);
            EditText searchTopKeyword = (EditText) topItem.findViewById(R.id.searchKeyword);
            SearchTouchListener topSearchListener = new SearchTouchListener(this, activity);
            if (searchTopKeyword != null) {
                // The top keyword field cannot take focus, so a touch goes to SearchTouchListener
                // instead of opening the keyboard inside the list.
                searchTopKeyword.setFocusable(false);
                searchTopKeyword.setOnTouchListener(topSearchListener);
            }
            topItem.setOnTouchListener(topSearchListener);
            markList.addHeaderView(topItem);

            // The footer is added once while the list is set up and hidden at once, before any
            // page has been requested.
            markList.addFooterView(footerView);
            footerView.setVisibility(View.GONE);
            // Touch and scroll on the list go to ScrollTouchListener and IndexScrollListener, both
            // given this fragment.
            markList.setOnTouchListener(new ScrollTouchListener(this));
            markList.setOnScrollListener(new IndexScrollListener(this));
        }

        // Lists and map are created only when null, so items kept from an earlier view survive a
        // second view build.
        if (null == unusedList) {
            unusedList = new ArrayList();
        }
        if (null == markItems) {
            markItems = new ArrayList();
        }
        if (null == idMap) {
            idMap = new HashMap();
        }

        if (null == markAdapter) {
            // The adapter gets markItems and the same queue and token used for list requests.
            markAdapter = new MarkListAdapter(activity, markItems, requestQueue, accessToken);
            markList.setAdapter(markAdapter);
        }

        // Key presses on the root view go to SearchKeyListener.
        v.setOnKeyListener(new SearchKeyListener(this));


        // Unlike the views above, the pull-to-refresh header and handler are set without a null
        // check.
        ptrFrame = (PtrClassicFrameLayout) v.findViewById(R.id.ptrFrameIndex);
        // The header and handler are built for each new layout; the early return above means this
        // runs only when rootView was still null.
        IndexRefreshHeader header = new IndexRefreshHeader(this, activity.getBaseContext(), v, activity);
        header.setPadding(0, 0, 0, 0);
        // The same header object both draws the pull indicator and receives pull UI events.
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        // IndexRefreshHandler decides what a completed pull does.
        ptrFrame.setPtrHandler(new IndexRefreshHandler(this, activity));

        // The empty-state button opens the explore screen through OpenExploreClickListener.
        if (null == emptyTips) {
            // Empty tips
            emptyTips = (LinearLayout) v.findViewById(R.id.emptyTips);
            Button btnHaveALookAtHot = (Button) emptyTips.findViewById(R.id.btnHaveALookAtHot);
            btnHaveALookAtHot.setOnClickListener(new OpenExploreClickListener(this));
        }

        if (null == nextButton) {
            // Scroll Next Button
            nextButton = (ImageButton) v.findViewById(R.id.btnIndexNext);
            // Local screen size shadows the fields of the same names and is read again from the
            // display.
            int screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
            int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            // Places the next button two thirds down the screen; on a 1920 px tall display that is
            // y = 1280.
            nextButton.setY(screenHeight * 2 / 3);
            // The drag listener gets the screen bounds; a click scrolls to the next card through
            // IndexScrollNextClickListener.
            nextButton.setOnTouchListener(new FloatButtonTouchListener(this, screenWidth, screenHeight));
            nextButton.setOnClickListener(new IndexScrollNextClickListener(this));
        }

        // Kept so later calls return this layout instead of building a new one.
        rootView = v;
        return v;
    }

    /**
     * Fills the list before the network responds: on the first call stored page 1 is put at the
     * front and nothing else happens; otherwise it scrolls to the top and starts a refresh.
     */
    public final void loadFromDatabase() {
        // ptrFrame is set in onCreateView, so a call before the view exists does nothing at all.
        if (ptrFrame != null) {
            // isFirstLoad is cleared before reading, so a failed or empty read is not tried again.
            if (isFirstLoad) {
                isFirstLoad = false;

                try {
                    // Load one page from database
                    List<MarkItem> items = MarkDao.getInstance(getActivity()).queryItems(1);
                    // An empty store, a missing adapter or list, or an exception falls through to
                    // the network refresh below.
                    if (items.size() > 0 && markAdapter != null && markItems != null) {
                        // Inserted at index 0, ahead of anything already in the list.
                        markItems.addAll(0, items);
                        markAdapter.notifyDataSetChanged();
                        return;
                    }
                } catch (Exception ex) {
                    new StringBuilder("EX WHILE LOAD FROM DB msg ").append(ex.getMessage());
                }
            }

            // Scrolls to the top so the pull-to-refresh header is in view when the refresh starts.
            markList.setSelection(0);
            ptrFrame.autoRefresh();
        }
    }

    /**
     * Returns a fixed name for this fragment as its query.
     */
    @Override
    public final String getQuery() {
        return "IndexFragment";
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called here rather than in onCreate because loadFromDatabase needs ptrFrame, which
        // onCreateView sets.
        loadFromDatabase();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the old activity.
        listener = null;
    }

    /**
     * Network failure: stops the refresh, shows the empty tips when nothing is listed, and shows a
     * toast chosen by the error type.
     */
    @Override
    public final void onVolleyError(String key, com.android.volley.VolleyError error) {
        // 停止刷新
        ptrFrame.refreshComplete();

        // Items already on screen stay visible; only an empty list switches to the empty tips.
        if (markItems.size() == 0) {
            // 显示空的任务列表
            markList.setVisibility(View.GONE);
            emptyTips.setVisibility(View.VISIBLE);
        }

        // Errors are matched by their exact class name, so a subclass of these Volley errors falls
        // to the last branch.
        String errorType = error.getClass().toString();

        if (errorType.equals(com.android.volley.TimeoutError.class.toString())) {
            ptrFrame.refreshComplete();
            Toast.makeText(getActivity().getBaseContext(), getString(R.string.txt_toast_api_timeout), Toast.LENGTH_SHORT).show();
        } else if (errorType.equals(com.android.volley.NoConnectionError.class.toString())) {
            Toast.makeText(getActivity().getBaseContext(), getString(R.string.txt_toast_api_error), Toast.LENGTH_SHORT).show();
            new StringBuilder("发生错误，请检查网络连接，错误类型").append(error.getClass().toString());
        } else if (errorType.equals(com.android.volley.ServerError.class.toString())) {
            Toast.makeText(getActivity().getBaseContext(), getString(R.string.txt_toast_api_error), Toast.LENGTH_SHORT).show();
            new StringBuilder("发生错误，暂时无法获得数据，错误类型").append(error.getClass().toString());
        } else {
            // The fallback branch also writes a failure message into the activity's refreshText
            // view.
            TextView txtRefreshTip = (TextView) getActivity().findViewById(R.id.refreshText);
            txtRefreshTip.setText("数据请求失败");
            Toast.makeText(getActivity().getBaseContext(), getString(R.string.txt_toast_api_error), Toast.LENGTH_SHORT).show();
            new StringBuilder("发生错误，错误类型").append(error.getClass().toString());
        }
    }

    /**
     * Clears the marked flag and unticks a visible row; the item and its stored row stay until the
     * next onSuccess removes unmarked items.
     */
    @Override
    public final void markUnchecked(final String weiboId) {
        int headerCount = markList.getHeaderViewsCount();
        if (markItems.size() > 0) {
            Iterator iterator = markItems.iterator();
            while (iterator.hasNext()) {
                MarkItem it = (MarkItem) iterator.next();
                if (it.weiboId.equals(weiboId)) {
                    // As in markChecked there is no break, so every entry with this id is updated.
                    it.marked = false;
                    int index = markItems.indexOf(it);
                    View view = markList.getChildAt(index + headerCount - markList.getFirstVisiblePosition());
                    if (view != null) {
                        CheckBox btnMark = (CheckBox) view.findViewById(R.id.btnMark);
                        if (btnMark != null) {
                            btnMark.setChecked(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * API-level failure: stops the refresh indicator and leaves the list, footer and empty tips as
     * they are.
     */
    @Override
    public final void onFailure(String key, JSONObject error) {
        // 停止刷新
        ptrFrame.refreshComplete();

        if (key.equals("default")) {
            try {
                error.optInt("error_code");
                error.optString("error");
            } catch (Exception ex) {
                new StringBuilder("EXCEPTION ").append(ex.getMessage());
            }
        }
    }

    /**
     * Handles a page of results: records API traffic, drops unmarked items, saves and reconciles
     * the page against the store, then either reports the end of data or merges and sorts.
     */
    @Override
    public final void onSuccess(String key, JSONObject response) {
        // Count the API traffic by network type
        ImagePreloader predownloader = ImagePreloader.getInstance(getActivity().getApplicationContext());
        // Traffic is counted in characters of the JSON text, added to the preloader's Wi-Fi or
        // cellular counter by the current network.
        String responseText = response.toString();
        // The call count is raised before the checks, so the 10th, 20th and later calls persist a
        // running total.
        predownloader.apiCallCount++;
        long length = responseText.length();
        if (length > 0L) {
            if (MarkUtils.isWifi(predownloader.context)) {
                predownloader.wifiApiTraffic = (int) (length + predownloader.wifiApiTraffic);
                new StringBuilder("Traffic wifiApiTraffic used ").append(MarkUtils.formatSize(predownloader.wifiApiTraffic));
                // Every tenth call stores the Wi-Fi total, then sums the stored values over the
                // window that starts at getTodayStart and is 86400 long.
                if (predownloader.apiCallCount % 10 == 0) {
                    MarkDao.getInstance(predownloader.context).insertStaticData(3, new BigDecimal(predownloader.wifiApiTraffic));
                    int dayStart = MarkUtils.getTodayStart();
                    int total = MarkDao.getInstance(predownloader.context).sumStaticData(3, dayStart, 86400 + dayStart).intValue();
                    new StringBuilder("Traffic wifiApiTraffic total used ").append(MarkUtils.formatSize(total));
                }
            } else if (MarkUtils.isMobile(predownloader.context)) {
                // Same accounting for cellular traffic, under its own category.
                predownloader.cellApiTraffic = (int) (length + predownloader.cellApiTraffic);
                new StringBuilder("Traffic cellApiTraffic used ").append(MarkUtils.formatSize(predownloader.cellApiTraffic));
                if (predownloader.apiCallCount % 10 == 0) {
                    MarkDao.getInstance(predownloader.context).insertStaticData(2, new BigDecimal(predownloader.cellApiTraffic));
                    int dayStart = MarkUtils.getTodayStart();
                    int total = MarkDao.getInstance(predownloader.context).sumStaticData(2, dayStart, 86400 + dayStart).intValue();
                    new StringBuilder("Traffic cellApiTraffic total used ").append(MarkUtils.formatSize(total));
                }
            }
        }

        // 停止刷新
        ptrFrame.refreshComplete();

        // Size before pruning, compared afterwards to tell whether anything was removed.
        int prevMarkItemsLength = markItems.size();

        MarkDao markDao = MarkDao.getInstance(getActivity());

        // Unmarked items are removed from the store and from the list; iterator.remove keeps the
        // loop valid while the list shrinks.
        for (Iterator iterator = markItems.iterator(); iterator.hasNext(); ) {
            MarkItem it = (MarkItem) iterator.next();
            if (!it.marked) {
                markItems.indexOf(it);
                try {
                    new StringBuilder("deleteMarkItem item is ").append(it.weiboId);
                    markDao.deleteItem(it.weiboId);
                } catch (Exception ex) {
                    new StringBuilder("deleteMarkItem SQL EX is ").append(ex.getMessage());
                }
                // The item is removed from the list even when the database delete threw.
                iterator.remove();
                markAdapter.notifyDataSetChanged();
            }
        }

        int nowMarkItemsLength = markItems.size();
        new StringBuilder("prevMarkItemsLength = ").append(prevMarkItemsLength).append(" | nowMarkItemsLength = ").append(nowMarkItemsLength);

        // The adapter is notified inside the loop for each removal and again here.
        boolean isDeleted = (prevMarkItemsLength != nowMarkItemsLength);

        if (isDeleted) {
            markAdapter.notifyDataSetChanged();
        }

        // 处理的API返回的response中取出items
        List items = parseResponse(response);
        // Existing items get the server's mark times, both in memory and in the store, before they
        // are merged or sorted.
        syncMarkTimes(items);

        // Load-more responses read currentPage, pull-to-refresh responses read refreshPage.
        int page = currentPage;
        if (key.equals(pullToRefreshKey)) {
            page = refreshPage;
        }

        // Every parsed item is saved; a failure on one item is swallowed so the rest are still
        // saved.
        for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
            MarkItem markItem = (MarkItem) iterator.next();
            try {
                new StringBuilder("item is ").append(markItem.weiboId);
                markDao.saveItem(markItem);
            } catch (Exception ex) {
                new StringBuilder("SQL EX is ").append(ex.getMessage());
            }
        }

        // Reads the page back from the store, which now holds old and new rows; removeStaleItems
        // removes from this list, and from markItems, each row the server did not return. Example:
        // stored A, B, C and server A, C delete B.
        List dbItems = markDao.queryItems(page);
        removeStaleItems(dbItems, items);

        new StringBuilder("items.size() = ").append(items.size());
        new StringBuilder("prev markItems.size() = ").append(markItems.size());

        // A response without "data" skips the end-of-data check and leaves markTotal unchanged.
        JSONObject data = response.optJSONObject("data");
        if (data != null) {
            // markTotal is stored from every response with data, before the comparison below.
            markTotal = data.optInt("markNum");

            // When the list already holds all of the server's markNum (one or more), the footer
            // switches to the hot-list link and nothing is merged; with none the empty tips show.
            if (markTotal > 0 && markTotal == markItems.size()) {
                // Has load all data
                footerView.showGoToHotList();
                return;
            }
        }

        // No items: stops further loading by removing the footer and adding 10 dp bottom padding.
        if (items.size() == 0) {
            // 如果没有数据了那么需要停止滚动
            markList.setPadding(0, 0, 0, MarkUtils.dipToPx(getActivity().getBaseContext(), 10));
            if (markList.getFooterViewsCount() > 0) {
                markList.removeFooterView(footerView);
            }

            new StringBuilder("NO_DATA at page = ").append(currentPage).append(" refreshPage = ").append(refreshPage);
            // Empty tips appear only for a first-page result; an empty load-more on page 3 leaves
            // the list visible.
            if (defaultPage == currentPage || (key.equals(pullToRefreshKey) && defaultPage == refreshPage)) {
                markList.setVisibility(View.GONE);
                emptyTips.setVisibility(View.VISIBLE);
            }
        } else {
            // A non-empty page hides the empty tips again if an earlier call showed them.
            if (emptyTips.getVisibility() == View.VISIBLE) {
                emptyTips.setVisibility(View.GONE);
                markList.setVisibility(View.VISIBLE);
            }

            // The merge uses the pruned store rows, not the parsed items, so existing ids only get
            // their time updated and new ids are appended.
            Iterator iter = dbItems.iterator();
            while (iter.hasNext()) {
                MarkItem it = (MarkItem) iter.next();
                addItemIfNotExists(markItems, it);
            }

            new StringBuilder("markItems.size() = ").append(markItems.size());

            // Appended items land at the end, so the list is sorted again with ItemComparator.
            ItemComparator itemComparator = new ItemComparator(this);
            Collections.sort(markItems, itemComparator);

            Iterator itemIterator = markItems.iterator();
            while (itemIterator.hasNext()) {
                MarkItem mi = (MarkItem) itemIterator.next();
                new StringBuilder("markItem weibo_id = ").append(mi.weiboId).append(" mark_time_ts = ").append(mi.markTimeTs);
            }

            markAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void notifyChanged() {
        if (markList != null) {
            // Moves one row down. markListCount includes the two headers but not the footer: with
            // 5 items it is 7, so first visible 4 gives pos 5 and only scrolls.
            int pos = markList.getFirstVisiblePosition() + 1;
            int markListCount = markList.getCount() - markList.getFooterViewsCount();

            new StringBuilder("pos = ").append(pos).append(" markListCount = ").append(markListCount);

            // At the last row (pos 6 of 7) the next page is requested and the list still scrolls;
            // past it (pos 7) only the next page is requested.
            if (pos < markListCount - 1) {
                markList.setSelection(pos);
            } else if (pos < markListCount) {
                refreshFooter();
                markList.setSelection(pos);
            } else {
                refreshFooter();
            }
        }
    }

    /**
     * An exception from the request stops the refresh and removes the footer so no loading state
     * is left; refreshFooter adds it back on the next load.
     */
    @Override
    public final void onException(String key, Exception error) {
        // 停止刷新
        ptrFrame.refreshComplete();

        if (markList.getFooterViewsCount() > 0) {
            markList.removeFooterView(footerView);
        }

        new StringBuilder("EXCEPTION is ").append(error.getMessage());
    }

    /**
     * Only the search action acts; every action returns true, so the keyboard event is always
     * treated as handled.
     */
    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                new StringBuilder("done text: ").append(v.getText());
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                // The host is cast to MainActivity, so this fragment's search assumes that
                // activity.
                MainActivity activity = (MainActivity) getActivity();
                //get input stuff
                String keyword = v.getText().toString();
                // An empty keyword is not searched and shows a toast instead.
                if (0 < keyword.length()) {
                    // With no search fragment yet, all fragments are detached and a new one is
                    // added with the keyword.
                    if (activity.searchFragment == null) {
                        activity.detachAllFragments();
                        if (activity.fragmentManager == null) {
                            activity.fragmentManager = activity.getSupportFragmentManager();
                        }

                        android.support.v4.app.FragmentTransaction fragmentTransaction = activity.fragmentManager.beginTransaction();
                        activity.searchFragment = SearchFragment.newInstance(keyword);
                        fragmentTransaction.add(R.id.mainContent, activity.searchFragment);
                        fragmentTransaction.commit();
                    } else {
                        // With an existing search fragment, the keyword is stored as pending and
                        // the search runs again at once.
                        activity.searchFragment.pendingKeyword = keyword;
                        activity.searchFragment.pendingSearch = true;
                        activity.searchFragment.doSearch(keyword);
                    }
                } else {
                    Toast.makeText(activity.getBaseContext(), "关键词不能为空", Toast.LENGTH_SHORT).show();
                }
                break;
            case EditorInfo.IME_NULL:
                new StringBuilder("null for default_content: ").append(v.getText());
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Runs the cancel button's click listener as a real click, then hides the search area even
     * when that button is null.
     */
    public final void closeSearch() {
        if (cancelSearchButton != null) {
            cancelSearchButton.performClick();
        }

        if (searchArea != null) {
            searchArea.setVisibility(View.GONE);
        }
    }

    /**
     * Reports whether a view shows its top content. Non-ViewGroups and empty groups count as at
     * the top.
     */
    public static boolean isAtTop(View view) {
        boolean atTop;
        if (!(view instanceof ViewGroup)) {
            // For non ViewGroup, if it can scroll should have scrollY !=0
            // we assume it can not scroll and so return true;
            atTop = true;
        } else {
            ViewGroup container = (ViewGroup) view;
            if (container.getChildCount() == 0) {
                // If it has no child we assume it can not scroll and so return
                // true;
                atTop = true;
            } else {
                // A list whose first visible row is past 0 is scrolled down, whatever its offsets.
                if (container instanceof AbsListView
                        && ((AbsListView) container).getFirstVisiblePosition() > 0) {
                    atTop = false;

                } else {
                    // From API 14 the view is asked directly whether it can scroll up.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        if (!view.canScrollVertically(-1)) {
                            atTop = true;
                        } else {
                            atTop = false;
                        }
                    } else if (container instanceof ScrollView
                            || container instanceof AbsListView) {
                        // On older APIs, scroll views and lists are at the top when scrollY is 0.
                        if (container.getScrollY() == 0) {
                            atTop = true;
                        } else {
                            atTop = false;
                        }
                    } else {
                        // Other groups are at the top when the first child sits right below the
                        // top padding plus its top margin: padding 8 and margin 4 need child top
                        // 12.
                        View child = container.getChildAt(0);
                        android.view.ViewGroup.LayoutParams layoutParams = child
                                .getLayoutParams();
                        int top = child.getTop();

                        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                            if (top == container.getPaddingTop()
                                    + marginLayoutParams.topMargin) {
                                atTop = true;
                            } else {
                                atTop = false;
                            }
                        } else if (top == container.getPaddingTop()) {
                            atTop = true;
                        } else {
                            atTop = false;
                        }
                    }
                }
            }
        }

        return atTop;
    }

    //把得到的mark_time_ts同步到OldId
    private void syncMarkTimes(List newMarkItems) {
        // For each new item, every old item with the same id gets the new mark time, in memory and
        // in the store; equal times are left untouched.
        for (Iterator iterator = newMarkItems.iterator(); iterator.hasNext(); ) {
            MarkItem newItem = (MarkItem) iterator.next();
            Iterator oldIterator = markItems.iterator();
            while (oldIterator.hasNext()) {
                MarkItem oldItem = (MarkItem) oldIterator.next();
                if (newItem.weiboId.equals(oldItem.weiboId)) {
                    if (newItem.markTimeTs != oldItem.markTimeTs) {
                        oldItem.markTimeTs = newItem.markTimeTs;
                        MarkDao.getInstance(getActivity()).updateItemTime(newItem.weiboId, "" + newItem.markTimeTs);
                    }
                }
            }
        }
    }

    /**
     * Turns the response into MarkItems and stores the user's profile from "data" in the
     * "mark_user_info" preferences. No "data" gives an empty list.
     */
    private List parseResponse(JSONObject response) {
        List items = new ArrayList();
        try {
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                String strAvatar = data.optString("avatarUrl");
                String uid = "";
                // The uid is what follows "uid=" in avatarUrl, kept only when the split yields
                // exactly two parts; otherwise an empty uid is stored.
                String[] strAvatars = strAvatar.split("uid=");
                if (2 == strAvatars.length) {
                    uid = strAvatars[1];
                }

                String avatarLarge = data.optString("avatar_large");

                String authorNickname = data.optString("authorNickname");

                int markNum = data.optInt("markNum");
                int markerNum = data.optInt("markerNum");

                // Profile values are committed before the cards are parsed, so they are kept even
                // if a card later fails.
                SharedPreferences settings = getActivity().getSharedPreferences("mark_user_info", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = settings.edit();
                edit.putString("mark_user_info_uid", uid);
                edit.putString("mark_user_info_nickname", authorNickname);
                edit.putString("mark_user_info_avatar", avatarLarge);
                edit.putInt("mark_user_info_mark_num", markNum);
                edit.putInt("mark_user_info_marker_num", markerNum);
                edit.commit();

                data.toString();

                JSONArray cardItems = data.optJSONArray("cardItems");
                // A missing cardItems array yields no items.
                for (int i = 0; cardItems != null && i < cardItems.length(); i++) {
                    JSONObject result = cardItems.getJSONObject(i);

                    MarkItem item = new MarkItem();

                    JSONObject author = result.optJSONObject("author");
                    if (author != null) {
                        item.name = author.optString("name");
                        item.avatar = author.optString("avatar");
                        item.uid = author.optString("uid");
                    }

                    item.weiboId = result.optString("weibo_id");
                    item.markId = result.optInt("id");
                    // Missing numeric fields become 0 and missing strings become empty strings.
                    item.markTimeTs = result.optInt("mark_time_ts");
                    item.createTime = result.optString("create_time");
                    item.oriContent = result.optString("ori_content");

                    item.picInfo = result.optJSONArray("picInfo");

                    items.add(item);
                }
            }
        } catch (Exception ex) {
            new StringBuilder("EXCEPTION ").append(ex.getMessage());
            // Any exception returns an empty list, dropping cards parsed before it, so onSuccess
            // treats the page as empty.
            items = new ArrayList();
        }
        return items;
    }

    /**
     * Adds the item only when no entry has its weiboId; an existing entry only gets the item's
     * mark time.
     */
    private void addItemIfNotExists(List items, MarkItem item) {
        boolean isExistent = false;
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            MarkItem it = (MarkItem) iterator.next();
            if (it.weiboId.equals(item.weiboId)) {
                new StringBuilder("[addItemIfNotExists] it.getWeiboId() = [").append(it.weiboId).append("] equals to item.getWeiboId() = [").append(item.weiboId).append("]");
                if (it.markTimeTs != item.markTimeTs) {
                    it.markTimeTs = item.markTimeTs;
                }
                isExistent = true;
                break;
            }
        }

        // New items are appended at the end, which is why onSuccess sorts afterwards.
        if (!isExistent) {
            items.add(item);
            new StringBuilder("[addItemIfNotExists] items.size() = ").append(items.size());
            new StringBuilder("[addItemIfNotExists] markItems.size() = ").append(markItems.size());
        }
    }

    /**
     * Deletes every stored row of this page that the server did not return, from the given list,
     * from the store and from markItems. An empty server page removes every stored row of that
     * page.
     */
    private void removeStaleItems(List itemsFromDatabase, List itemsFromServer) {
        List<String> idsToRemove = new ArrayList();
        // Ids are collected first and removed in a second pass, so no list is changed while it is
        // being iterated.
        for (Iterator iterator = itemsFromDatabase.iterator(); iterator.hasNext(); ) {
            MarkItem postItem = (MarkItem) iterator.next();
            boolean needToRemove = true;
            for (Iterator iter = itemsFromServer.iterator(); iter.hasNext(); ) {
                MarkItem itemFromServer = (MarkItem) iter.next();
                if (postItem.weiboId.equals(itemFromServer.weiboId)) {
                    needToRemove = false;
                    break;
                }
            }

            if (needToRemove) {
                idsToRemove.add(postItem.weiboId);
                new StringBuilder("Need to remove id ").append(postItem.weiboId);
            }
        }

        for (Iterator iterator = idsToRemove.iterator(); iterator.hasNext(); ) {
            String idToRemove = (String) iterator.next();
            // Only the first match is removed; the loop breaks right away, so removing at index i
            // does not skip elements.
            for (int i = 0; i < itemsFromDatabase.size(); i++) {
                MarkItem it = (MarkItem) itemsFromDatabase.get(i);
                if (it.weiboId.equals(idToRemove)) {
                    // The database row is deleted only when the id was found in the stored list.
                    itemsFromDatabase.remove(i);
                    MarkDao.getInstance(getActivity()).deleteItem(idToRemove);
                    break;
                }
            }

            // The same id is also taken out of the displayed list, first match only.
            for (int i = 0; i < markItems.size(); i++) {
                MarkItem it = (MarkItem) markItems.get(i);
                if (it.weiboId.equals(idToRemove)) {
                    markItems.remove(i);
                    break;
                }
            }
        }
    }
}
