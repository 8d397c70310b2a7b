/*
 * Shows a pull-to-refresh list of hot mark items, fetched page by page from the API, and keeps it
 * in step with later pages and with mark changes. The first layout is built once in onCreateView,
 * and onActivityCreated starts an automatic refresh; requests go out through requestPage with an
 * action tag, and the ApiCallback methods receive the outcome. onSuccess parses the response with
 * parseMarkItems and merges it into markHotItems according to its action: a pull puts newer items
 * in front of the current head, fetching concat pages while the head is not found, and a drag
 * appends items that follow the last one. The merge branches and updateFooter share totalPages,
 * the page number the next automatic fetch asks for, and notifyChanged calls updateFooter when the
 * list nears its end. Mark callbacks flip flags on matching items and on their visible checkboxes,
 * and the touch listener slides the navigation bars through hideNavigation and showNavigation.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.mark.activities.WelcomeActivity;
import com.weibo.e.mark.api.AccessTokenException;
import com.weibo.e.mark.api.ApiCallback;
import com.weibo.e.mark.api.HotListRequest;
import com.weibo.e.mark.atmark.LoadMoreFooterView;
import com.weibo.e.mark.atmark.MarkStateListener;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.hotlist.adapter.HotListMarkAdapter;
import com.weibo.e.mark.model.MarkHotItem;
import com.weibo.e.mark.util.MarkUtils;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HotListFragment extends Fragment implements ApiCallback, MarkStateListener, SearchCallback {
    ListView hotListView = null;
    private List pendingItems = null;
    /**
     * The loaded items in display order; each onSuccess branch edits this list, and the mark
     * callbacks change flags on its items.
     */
    private List markHotItems = null;
    /**
     * Buffer for the pages received during a pull-to-refresh and its concat requests; onSuccess
     * appends each page to it and searches it for the current first item.
     */
    List refreshedItems = null;
    private Map itemMap = null;
    private HotListMarkAdapter adapter = null;
    /**
     * Read from the login preferences in onCreateView and handed to each request and to the
     * adapter.
     */
    private String accessToken = "";
    private com.android.volley.RequestQueue requestQueue = null;
    ImageButton nextButton = null;
    int screenHeight = 0;
    private int screenWidth = 0;
    private final int initialCount = 0;
    private final int firstPage = 1;
    /**
     * Page that the next automatic fetch in updateFooter will request; recomputed after each merge
     * in onSuccess.
     */
    private int totalPages = 1;
    private final int pageSize = 5;
    /**
     * Upper bound for concatPage: once a concat page with this number still lacks the current
     * head, the buffer replaces the list.
     */
    private final int maxConcatPages = 3;
    /**
     * Page number of the last concat request; it is raised before each new request and set back to 1
     * as each pull-to-refresh begins (HotListRefreshHandler).
     */
    int concatPage = 1;
    /**
     * Both animator sets are kept in fields so that each of hideNavigation and showNavigation can
     * cancel the other's running animation.
     */
    AnimatorSet hideAnimator;
    AnimatorSet showAnimator;
    PtrClassicFrameLayout refreshLayout = null;
    /**
     * onSuccess compares its action argument with these three tags to choose how a response is
     * merged.
     */
    private final String pullToRefreshTag = "pull_to_refresh";
    private final String pullToRefreshConcatTag = "pull_to_refresh_concat";
    private final String dragToRefreshTag = "drag_to_refresh";
    private LoadMoreFooterView footerView = null;
    private View headerView = null;
    // The layout the first onCreateView built
    private View rootView = null;
    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    private HotListInteractionListener hostListener;
    boolean refreshEnabled = true;

    /**
     * Builds a request for the given page with the image view type and sends it with this fragment
     * as the callback. It returns 0 once the request is sent and 1 if building or sending throws
     * AccessTokenException. The response arrives later through onSuccess or one of the error
     * callbacks. Only updateFooter looks at the result.
     */
    int requestPage(String pullType, int page) {
        int ret = 1;
        try {
            HotListRequest request = new HotListRequest(this, requestQueue, accessToken);
            request.action = pullType;
            request.addParam("page", String.valueOf(page));
            request.addParam("viewType", "image");
            new StringBuilder("API is ").append(request.buildUrl());
            request.send();
            ret = 0;
        } catch (AccessTokenException exception) {
        }
        return ret;
    }

    /**
     * Turns the response's data.cardItems array into MarkHotItem objects, in array order. A
     * missing data object or a missing array yields an empty list, and so does any exception,
     * because the items parsed before it are discarded.
     */
    private static List parseMarkItems(final JSONObject jsonData) {
        List markHotItems = new ArrayList();
        try {
            JSONObject data = jsonData.optJSONObject("data");
            if (data != null) {
                data.optString("avatarUrl").split("uid=");
                String img = data.optString("avatar_large");
                String nickname = data.optString("authorNickname");
                int markNum = data.optInt("markNum");
                int markerNum = data.optInt("markerNum");
                String sData = data.toString();
                JSONArray markListTemp = data.optJSONArray("cardItems");
                String regEx = "<a.+?href=\\\\?\\\"(.+?)(?<![.,])\\\\?\\\".*?\\>([\\s\\S]+?)</a>";
                Pattern pattern = Pattern.compile(regEx);
                int count = 0;
                while (markListTemp != null && count < markListTemp.length()) {
                    JSONObject markJSON = markListTemp.getJSONObject(count);
                    MarkHotItem markItem = new MarkHotItem();
                    markItem.oriUid = markJSON.optString("ori_uid");
                    markItem.oriNickname = markJSON.optString("ori_nickname");
                    markItem.oriFaceUrl = markJSON.optString("ori_face_url");
                    markItem.weiboId = markJSON.optString("weibo_id");
                    // Only 0 counts as unmarked and any other value as marked; the raw number is
                    // also kept in isMarked.
                    int isMarked = markJSON.optInt("is_marked");
                    if (isMarked == 0) {
                        markItem.marked = false;
                    } else {
                        markItem.marked = true;
                    }
                    markItem.isMarked = isMarked;
                    markItem.recType = markJSON.optString("rec_type");
                    String txt = markJSON.optString("text");
                    Matcher matcher = pattern.matcher(txt);
                    if (matcher.find()) {
                        matcher.replaceAll("$1");
                    }
                    markItem.content = MarkUtils.parseText(txt);
                    markItem.picInfo = markJSON.optJSONArray("picInfo");
                    markHotItems.add(markItem);
                    ++count;
                }
            }
        } catch (Exception exception) {
            new StringBuilder("EXCEPTION ").append(exception.getMessage());
            // An empty result makes onSuccess take its no-data branch, which removes the footer
            // and leaves the list unchanged.
            markHotItems = new ArrayList();
        }
        return markHotItems;
    }

    // Slides the top navigation up and the bottom bar down out of sight.
    void hideNavigation(View topNavView, View bottomView) {
        // The show animation is stopped first so that the two sets do not drive translationY at
        // the same time.
        if (showAnimator != null && showAnimator.isRunning()) {
            showAnimator.cancel();
        }
        // While a hide is already running, a repeated call does nothing, so the animation is not
        // restarted on every move event.
        if (hideAnimator == null || !hideAnimator.isRunning()) {
            hideAnimator = new AnimatorSet();
            // Each animation starts from the view's current offset, so a hide that interrupts a
            // show continues from where the bars stopped; the top bar moves up by its own height
            // and the bottom bar moves down by its own.
            ObjectAnimator hideTopNavAnim = ObjectAnimator.ofFloat(topNavView, "translationY", new float[]{topNavView.getTranslationY(), -topNavView.getHeight()});
            ObjectAnimator hideBottomAnim = ObjectAnimator.ofFloat(bottomView, "translationY", new float[]{bottomView.getTranslationY(), bottomView.getHeight()});
            ArrayList<Animator> array = new ArrayList<>();
            array.add(hideTopNavAnim);
            array.add(hideBottomAnim);
            hideAnimator.setDuration(200L);
            hideAnimator.playTogether(array);
            hideAnimator.start();
        }
    }

    /**
     * Stores the time string in the private preferences file that getLastRefreshTimeText reads
     * from; commit writes it synchronously.
     */
    void saveLastRefreshTime(String time) {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("mark_utils", Context.MODE_PRIVATE).edit();
        editor.putString("last_refresh_time", time);
        editor.commit();
    }

    // True when the view cannot scroll any further up, so a pull-down may start a refresh.
    public static boolean isContentAtTop(View view) {
        boolean atTop;
        if (!(view instanceof ViewGroup)) {
            atTop = true;
        } else {
            ViewGroup group = (ViewGroup) view;
            // A group with no children has nothing to scroll, so it counts as being at the top.
            if (group.getChildCount() == 0) {
                atTop = true;
            } else if (group instanceof AbsListView && ((AbsListView) group).getFirstVisiblePosition() > 0) {
                atTop = false;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // canScrollVertically(-1) reports whether the view can still scroll toward its
                // top.
                atTop = !view.canScrollVertically(-1);
            } else if (!(group instanceof ScrollView) && !(group instanceof AbsListView)) {
                // Before that API level, a plain group is at the top when its first child sits
                // exactly at the top padding plus that child's top margin; for example, padding 8
                // and margin 4 require a top of 12.
                View firstChild = group.getChildAt(0);
                ViewGroup.LayoutParams layoutParams = firstChild.getLayoutParams();
                int top = firstChild.getTop();
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    int topMargin = ((ViewGroup.MarginLayoutParams) layoutParams).topMargin;
                    atTop = top == group.getPaddingTop() + topMargin;
                } else {
                    atTop = top == group.getPaddingTop();
                }
            } else {
                // A ScrollView, or a list on an older device whose first row is visible, is at the
                // top when its scroll offset is 0.
                atTop = group.getScrollY() == 0;
            }
        }
        return atTop;
    }

    // Moves the top navigation and the bottom bar back into place.
    void showNavigation(View topNavView, View bottomView) {
        if (hideAnimator != null && hideAnimator.isRunning()) {
            hideAnimator.cancel();
        }
        if (showAnimator == null || !showAnimator.isRunning()) {
            showAnimator = new AnimatorSet();
            ObjectAnimator showTopNavAnim = ObjectAnimator.ofFloat(topNavView, "translationY", new float[]{topNavView.getTranslationY(), 0.0F});
            ObjectAnimator showBottomAnim = ObjectAnimator.ofFloat(bottomView, "translationY", new float[]{bottomView.getTranslationY(), 0.0F});
            ArrayList<Animator> array = new ArrayList<>();
            array.add(showTopNavAnim);
            array.add(showBottomAnim);
            showAnimator.setDuration(300L);
            showAnimator.playTogether(array);
            showAnimator.start();
        }
    }

    String getLastRefreshTimeText() {
        // Returns an empty string when no time has been saved; otherwise it returns the localized
        // prefix followed by the time formatted as month-day hour:minute.
        String lastRefreshTime = getActivity().getSharedPreferences("mark_utils", Context.MODE_PRIVATE).getString("last_refresh_time", "");
        String text;
        if (lastRefreshTime.length() > 0) {
            new StringBuilder("LAST REFRESH TIME 2131492976").append(MarkUtils.formatTime(lastRefreshTime, "MM-dd HH:mm"));
            text = getResources().getString(R.string.txt_updated_at_time) + MarkUtils.formatTime(lastRefreshTime, "MM-dd HH:mm");
        } else {
            text = "";
        }
        return text;
    }

    // Shows the last refresh time in the pull header as a refresh starts.
    void updateHeader() {
        ((TextView) getView().findViewById(R.id.lastRefreshTimeText)).setText(getLastRefreshTimeText());
    }

    /**
     * Works out how many pages are loaded and either offers a load-more button or fetches the next
     * page at once. With pageSize 5: an empty list gives totalPages 2 (it counts as one page), 1 to 4
     * items give 1 and 5 to 9 give 2, each starting a fetch; 10 items give 3, which shows the button.
     */
    final void updateFooter() {
        int markHotListCount = markHotItems.size();
        // Ceiling division: for example, 7 items give (7 + 4) / 5 = 1, and 0 items give 0, which
        // is raised to 1 just below.
        int tmpPage = (markHotListCount + pageSize - 1) / pageSize;
        if (tmpPage <= 0) {
            tmpPage = 1;
        }
        // The page holding the last item is fetched again to fill it out; an exact multiple counts
        // one page further, since the next page to request is the one after the last full page.
        totalPages = (markHotListCount % pageSize == 0) ? tmpPage + 1 : tmpPage;
        if (totalPages > 2) {
            // The footer may have been removed by an empty response or an exception, so it is
            // added back whenever it is missing.
            if (hotListView.getFooterViewsCount() == 0) {
                hotListView.addFooterView(footerView);
            }
            // Zero padding undoes the 10 dp bottom padding that onSuccess sets when a response
            // comes back empty.
            hotListView.setPadding(0, 0, 0, 0);
            footerView.setButtonText(getString(R.string.txt_loaded_10_newest_hot_mark));
            footerView.initClickListener();
            footerView.showButton();
        } else {
            // The fetched page comes back under the drag tag, so the drag branch of onSuccess
            // appends it.
            int ret = requestPage(dragToRefreshTag, totalPages);
            // The loading row is shown only when the request was actually sent.
            if (ret == 0) {
                if (hotListView.getFooterViewsCount() == 0) {
                    hotListView.addFooterView(footerView);
                }
                hotListView.setPadding(0, 0, 0, 0);
                footerView.showLoading();
            }
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement HotListInteractionListener; anything else fails attach
            // immediately.
            this.hostListener = (HotListInteractionListener) activity;
        } catch (ClassCastException exception) {
            throw new ClassCastException(activity.toString() + " must implement HotListInteractionListener");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created again (attached after a detach, back from the back stack), it shows its first
        // layout, out of the frame the fragment manager wrapped it in: the list, header, footer
        // and button the fields keep live there.
        if (rootView != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }
        FragmentActivity activity = getActivity();
        // The screen size comes from the default display and is read only on the first creation.
        screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        SharedPreferences sso = activity.getSharedPreferences("weibo_sso_login", Context.MODE_PRIVATE);
        accessToken = sso.getString("access_token", "");
        // With no saved token the welcome screen is started, but the view is still built and
        // returned.
        if (accessToken.length() == 0) {
            startActivity(new Intent(activity.getBaseContext(), WelcomeActivity.class));
        }
        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(activity.getBaseContext());
        View view = inflater.inflate(R.layout.fragment_hot_list, container, false);
        if (footerView == null) {
            footerView = new LoadMoreFooterView(activity.getBaseContext());
        }
        if (headerView == null) {
            headerView = inflater.inflate(R.layout.refresh_header, refreshLayout, false);
        }
        // The list, adapter and other views are set up once, with the first layout, which a later
        // call shows again.
        if (hotListView == null) {
            hotListView = (ListView) view.findViewById(R.id.markHotList);
            // The header and footer are added before setAdapter, as older ListView versions
            // require.
            hotListView.addHeaderView(headerView);
            hotListView.addFooterView(footerView);
            // The footer stays hidden until a page load or the load-more button needs it.
            footerView.setVisibility(View.GONE);
            // The touch listener slides the navigation bars as the list is dragged.
            hotListView.setOnTouchListener(new HotListTouchListener(this));
            hotListView.setOnScrollListener(new HotListScrollListener(this));
        }
        if (pendingItems == null) {
            pendingItems = new ArrayList();
        }
        if (markHotItems == null) {
            markHotItems = new ArrayList();
        }
        if (itemMap == null) {
            itemMap = new HashMap();
        }
        if (adapter == null) {
            // The adapter gets the same queue and token as the fragment's own requests.
            adapter = new HotListMarkAdapter(activity, markHotItems, requestQueue, accessToken);
            hotListView.setAdapter(adapter);
        }
        view.setOnKeyListener(new EmptyKeyListener(this));
        refreshLayout = (PtrClassicFrameLayout) view.findViewById(R.id.ptrFrameHotList);
        PtrClassicDefaultHeader header = new HotListRefreshHeader(this, activity.getBaseContext(), view);
        header.setPadding(0, 0, 0, 0);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new HotListRefreshHandler(this));
        if (nextButton == null) {
            nextButton = (ImageButton) view.findViewById(R.id.btnHotListNext);
            int dragHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
            int dragWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            // The floating button starts two thirds of the way down the screen; for example, a
            // height of 1920 puts it at 1280.
            nextButton.setY(dragHeight * 2 / 3);
            nextButton.setOnTouchListener(new FloatViewTouchListener(this, dragWidth, dragHeight));
            nextButton.setOnClickListener(new HotListScrollNextClickListener(this));
        }
        // With rootView set, every later call takes the early return at the top of this method.
        rootView = view;
        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // autoRefresh starts a refresh without a gesture, so the first load goes through the same
        // refresh handler as a manual pull.
        hotListView.setSelection(0);
        refreshLayout.autoRefresh();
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
        hostListener = null;
    }

    @Override
    public final void onFailure(String action, JSONObject data) {
        // The refresh indicator is stopped on every outcome, including errors.
        refreshLayout.refreshComplete();
        if (action.equals("default")) {
            try {
                int errorCode = data.optInt("error_code");
                String error = data.optString("error");
            } catch (Exception exception) {
                new StringBuilder("EXCEPTION ").append(exception.getMessage());
            }
        }
    }

    @Override
    public final void onSuccess(String action, JSONObject data) {
        // The refresh indicator is stopped before any branch runs, so it ends even when a response
        // is empty.
        refreshLayout.refreshComplete();
        int i = 0;
        List respList = parseMarkItems(data);
        if (respList.size() == 0) {
            // An empty page leaves the list unchanged; it adds 10 dp of bottom padding and drops
            // the footer until updateFooter brings it back.
            hotListView.setPadding(0, 0, 0, MarkUtils.dipToPx(getActivity().getBaseContext(), 10));
            if (hotListView.getFooterViewsCount() > 0) {
                hotListView.removeFooterView(footerView);
            }
        } else if (action.equals(pullToRefreshTag)) {
            // When the list already has items, the new page goes into the buffer, and the current
            // first item, which i still indexes at 0, is looked up in it.
            if (markHotItems.size() != 0) {
                refreshedItems.addAll(respList);
                String list_id = ((MarkHotItem) markHotItems.get(i)).weiboId;
                i = 0;
                // i ends at the buffer index of the current head, or at the buffer size when the
                // head is absent. For example, head X in [A, B, X, C] gives i = 2, so A and B are
                // put in front of it.
                while (i < refreshedItems.size()) {
                    String weiboId = ((MarkHotItem) refreshedItems.get(i)).weiboId;
                    new StringBuilder("REF id=").append(weiboId).append(" list_id=").append(list_id);
                    if (list_id.equals(weiboId)) {
                        new StringBuilder("REF prev markHotItems length is ").append(markHotItems.size());
                        break;
                    } else {
                        i += 1;
                    }
                }
                if (i < refreshedItems.size()) {
                    List refresh = refreshedItems.subList(0, i);
                    new StringBuilder("REF refresh sub size=").append(refresh.size());
                    // i = 0 means the head is still the newest item, so nothing is added.
                    if (refresh.size() != 0) {
                        new StringBuilder("REF markHotItems sub size=").append(markHotItems.size());
                        markHotItems.addAll(0, refresh);
                        new StringBuilder("REF markHotItems length is ").append(markHotItems.size());
                        int tmpPage = markHotItems.size() / pageSize;
                        // A partial page counts one page further here than in updateFooter.
                        totalPages = (markHotItems.size() % pageSize == 0) ? tmpPage + 1 : tmpPage + 2;
                        adapter.notifyDataSetChanged();
                    }
                } else if (i >= refreshedItems.size() && action.equals(pullToRefreshTag)) {
                    // The head was not in this page, so the next page is requested under the
                    // concat tag, and the search goes on in the buffer, which keeps this page.
                    concatPage++;
                    requestPage(pullToRefreshConcatTag, concatPage);
                }
            } else {
                // An empty list has no head to search for, so the whole page is taken and the page
                // count moves one step on.
                markHotItems.addAll(respList);
                new StringBuilder("no data markHotItems length is ").append(markHotItems.size());
                footerView.setVisibility(View.GONE);
                totalPages++;
                adapter.notifyDataSetChanged();
            }
        } else if (action.equals(dragToRefreshTag)) {
            new StringBuilder("DRAG prev markHotItems length is ").append(markHotItems.size());
            // The last loaded item is the anchor; only items after it in the new page are
            // appended, so overlapping pages do not add duplicates. If the anchor is missing, the
            // whole page is appended, as it is into an empty list, which has no anchor.
            String list_id = markHotItems.isEmpty() ? "" : ((MarkHotItem) markHotItems.get(markHotItems.size() - 1)).weiboId;
            i = 0;
            while (i < respList.size()) {
                String weiboId = ((MarkHotItem) respList.get(i)).weiboId;
                new StringBuilder("REF id=").append(weiboId).append(" list_id=").append(list_id);
                if (list_id.equals(weiboId)) {
                    new StringBuilder("REF prev markHotItems length is ").append(markHotItems.size());
                    break;
                } else {
                    i += 1;
                }
            }
            if (i < respList.size()) {
                // Items after the anchor are taken: with last item B and page [A, B, C, D], i = 1,
                // so C and D are appended.
                List refresh = respList.subList(i + 1, respList.size());
                new StringBuilder("REF refresh sub size=").append(refresh.size());
                if (refresh.size() != 0) {
                    new StringBuilder("REF markHotItems sub size=").append(markHotItems.size());
                    markHotItems.addAll(refresh);
                    new StringBuilder("REF markHotItems length is ").append(markHotItems.size());
                }
            }
            if (i >= respList.size()) {
                markHotItems.addAll(respList);
            }
            new StringBuilder("DRAG markHotItems length is ").append(markHotItems.size());
            footerView.setVisibility(View.GONE);
            int tmpPage = markHotItems.size() / pageSize;
            // For example, 14 items give tmpPage 2 and, with a remainder, totalPages 4.
            totalPages = (markHotItems.size() % pageSize == 0) ? tmpPage + 1 : tmpPage + 2;
            new StringBuilder("DRAG tmpPage=").append(tmpPage).append(" markHotItems.size()=").append(markHotItems.size()).append(" page=").append(totalPages);
            adapter.notifyDataSetChanged();
        } else if (action.equals(pullToRefreshConcatTag)) {
            refreshedItems.addAll(respList);
            // Concat requests are sent only from the pull branch when the list is non-empty, so
            // index 0 exists here.
            String list_id = ((MarkHotItem) markHotItems.get(i)).weiboId;
            i = 0;
            while (i < refreshedItems.size()) {
                String weiboId = ((MarkHotItem) refreshedItems.get(i)).weiboId;
                new StringBuilder("CON id=").append(weiboId).append(" list_id=").append(list_id);
                if (list_id.equals(weiboId)) {
                    new StringBuilder("CON prev markHotItems length is ").append(markHotItems.size());
                    break;
                } else {
                    i += 1;
                }
            }
            if (i < refreshedItems.size()) {
                List refresh = refreshedItems.subList(0, i);
                new StringBuilder("CON refresh sub size=").append(refresh.size());
                if (refresh.size() != 0) {
                    new StringBuilder("CON markHotItems sub size=").append(markHotItems.size());
                    markHotItems.addAll(0, refresh);
                    new StringBuilder("REF markHotItems length is ").append(markHotItems.size());
                    int tmpPage = markHotItems.size() / pageSize;
                    totalPages = (markHotItems.size() % pageSize == 0) ? tmpPage + 1 : tmpPage + 2;
                    adapter.notifyDataSetChanged();
                }
            } else if (i >= refreshedItems.size()) {
                // Trace: a pull fetches page 1 with concatPage at 1; a miss requests page 2,
                // another miss requests page 3 (2 < 3), and a miss there (3 is not < 3) ends the
                // search.
                if (concatPage < maxConcatPages) {
                    concatPage++;
                    requestPage(pullToRefreshConcatTag, concatPage);
                } else {
                    // The head could not be found within the allowed pages, so the buffered pages
                    // replace the old items; clearing and refilling keeps the same list object the
                    // adapter was constructed with.
                    markHotItems.clear();
                    for (int idx = 0; idx < refreshedItems.size(); idx++) {
                        markHotItems.add(refreshedItems.get(idx));
                    }
                    int tmpPage = markHotItems.size() / pageSize;
                    totalPages = (markHotItems.size() % pageSize == 0) ? tmpPage + 1 : tmpPage + 2;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onException(String string, Exception e) {
        // The footer is dropped so that no loading row stays behind after a failed request.
        refreshLayout.refreshComplete();
        if (hotListView.getFooterViewsCount() > 0) {
            hotListView.removeFooterView(footerView);
        }
        new StringBuilder("EXCEPTION is ").append(e.getMessage());
    }

    @Override
    public final void markChecked(String weiboId) {
        // List positions count the header rows, so an item's row sits at its index plus the header
        // count; with one header, item 3 is at position 4.
        int relativeIndex = hotListView.getHeaderViewsCount();
        if (markHotItems.size() > 0) {
            // The loop does not stop at the first match, so each item with this id is updated.
            for (MarkHotItem item : (List<MarkHotItem>) markHotItems) {
                if (item.weiboId.equals(weiboId)) {
                    item.marked = true;
                    item.isMarked = 1;
                    int position = markHotItems.indexOf(item);
                    // getChildAt counts only on-screen rows from the first visible one, so that
                    // position is taken off. Off-screen rows return null and are skipped, and the adapter later redraws
                    // them from the updated item.
                    View itemView = hotListView.getChildAt(position + relativeIndex - hotListView.getFirstVisiblePosition());
                    if (itemView != null) {
                        CheckBox markCheckBtn = (CheckBox) itemView.findViewById(R.id.btnMark);
                        if (markCheckBtn != null) {
                            markCheckBtn.setChecked(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void markUnchecked(String weiboId) {
        // Mirrors markChecked, clearing the flags and the checkbox instead of setting them.
        int relativeIndex = hotListView.getHeaderViewsCount();
        if (markHotItems.size() > 0) {
            for (MarkHotItem item : (List<MarkHotItem>) markHotItems) {
                if (item.weiboId.equals(weiboId)) {
                    item.marked = false;
                    item.isMarked = 0;
                    int position = markHotItems.indexOf(item);
                    View itemView = hotListView.getChildAt(position + relativeIndex - hotListView.getFirstVisiblePosition());
                    if (itemView != null) {
                        CheckBox markCheckBtn = (CheckBox) itemView.findViewById(R.id.btnMark);
                        if (markCheckBtn != null) {
                            markCheckBtn.setChecked(false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void notifyChanged() {
        if (hotListView != null) {
            // The row after the first visible one; the position counts the header row.
            int pos = hotListView.getFirstVisiblePosition() + 1;
            int totalCount = hotListView.getCount();
            int footerCount = hotListView.getFooterViewsCount();
            // Rows other than footers, so the header is included in this count.
            int markHotListCount = totalCount - footerCount;
            new StringBuilder("pos = ").append(pos).append(" markHotListCount = ").append(markHotListCount);
            // Example with one header, 10 items and the footer: markHotListCount is 11. First
            // visible 8 gives pos 9, which is below 10, so the list only moves. First visible 9
            // gives pos 10, so more items are loaded and the list moves. First visible 10 gives
            // pos 11, so more items are only loaded.
            if (pos < markHotListCount - 1) {
                hotListView.setSelection(pos);
            } else if (pos < markHotListCount) {
                updateFooter();
                hotListView.setSelection(pos);
            } else {
                updateFooter();
            }
        }
    }

    @Override
    public final String getQuery() {
        // Returns a fixed string rather than any user input.
        return "HotListFragment";
    }

    @Override
    public final void onVolleyError(String action, com.android.volley.VolleyError exception) {
        refreshLayout.refreshComplete();
        if (exception != null && exception.networkResponse != null && exception.networkResponse.data.length > 0) {
            String str = new String(exception.networkResponse.data);
        }
        // The class names are compared exactly, so a subclass of these error types falls through
        // to the last branch.
        String errorType = exception.getClass().toString();
        if (errorType.equals(com.android.volley.TimeoutError.class.toString())) {
            refreshLayout.refreshComplete();
            Toast.makeText(getActivity().getBaseContext(), getString(R.string.txt_toast_api_timeout), Toast.LENGTH_SHORT).show();
        } else if (errorType.equals(com.android.volley.NoConnectionError.class.toString())) {
            Toast.makeText(getActivity().getBaseContext(), getString(R.string.txt_toast_api_error), Toast.LENGTH_SHORT).show();
            new StringBuilder("发生错误，请检查网络连接，错误类型").append(exception.getClass().toString());
        } else if (errorType.equals(com.android.volley.ServerError.class.toString())) {
            Toast.makeText(getActivity().getBaseContext(), getString(R.string.txt_toast_api_error), Toast.LENGTH_SHORT).show();
            new StringBuilder("发生错误，暂时无法获得数据，错误类型").append(exception.getClass().toString());
        } else {
            // The failure text goes into a view looked up through the activity, not through the
            // fragment's own view.
            TextView refreshText = (TextView) getActivity().findViewById(R.id.refreshText);
            refreshText.setText(getString(R.string.txt_load_data_failed));
            Toast.makeText(getActivity().getBaseContext(), getString(R.string.txt_toast_api_error), Toast.LENGTH_SHORT).show();
            new StringBuilder("发生错误，错误类型").append(exception.getClass().toString());
        }
    }
}
