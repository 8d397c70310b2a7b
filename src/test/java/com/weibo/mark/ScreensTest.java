package com.weibo.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.weibo.e.mark.atmark.ListActivity;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.model.MarkHotItem;
import com.weibo.e.mark.model.MarkItem;
import com.weibo.e.mark.model.MarkerItem;
import com.weibo.e.mark.storage.MarkDao;
import com.weibo.e.mark.util.MarkUtils;
import com.weibo.mark.activities.GifWebViewActivity;
import com.weibo.mark.activities.MainActivity;
import com.weibo.mark.activities.WebViewActivity;
import com.weibo.mark.activities.WelcomeActivity;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.web.BrowserShadow;

/** Explore, hot list, markers, settings, statistics, web and GIF views, reached from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserShadow.class)
public class ScreensTest extends AppTest {

    @Before
    @org.junit.After
    public void freshInstall() throws Exception {
        for (Class<?> c : new Class<?>[]{MarkDao.class, com.weibo.e.mark.image.ImagePreloader.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    private MainActivity main(String token) {
        signedInAs(token);
        MainActivity main = startMain();
        waitFor(() -> ((ListView) main.findViewById(R.id.markList)).getCount() > 3);
        return main;
    }

    /** An API call (or a whole address) from another client; its answer. */
    private static String get(String call) throws java.io.IOException {
        try (java.io.InputStream in = new java.net.URL((call.startsWith("http") ? "" : "http://api.weibo.cn/atmark/") + call).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private static void tap(ListView list, int position) {
        waitFor(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
    }

    /** The view once its screen shows it. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T shown(Activity a, int id) {
        waitFor(() -> a.findViewById(id) != null && a.findViewById(id).isShown());
        return (T) a.findViewById(id);
    }

    private static ListView explore(MainActivity main) {
        main.findViewById(R.id.btnExplore).performClick();
        ListView list = shown(main, R.id.lvExploreList);
        waitFor(() -> list.getChildCount() == 3);
        return list;
    }

    private static Intent started(Activity a, Class<?> c) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    private static List<String> ids(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            if (o instanceof MarkHotItem) {
                out.add(((MarkHotItem) o).weiboId);
            }
        }
        return out;
    }

    private static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static View row(ListView list, String weiboId) {
        int at = list.getHeaderViewsCount() + ids(list).indexOf(weiboId);
        list.setSelection(at);
        waitFor(() -> list.getFirstVisiblePosition() <= at && at <= list.getLastVisiblePosition());
        return list.getChildAt(at - list.getFirstVisiblePosition());
    }

    private static String toast() {
        return org.robolectric.shadows.ShadowToast.getLatestToast() == null ? null : lastToast();
    }

    @Test
    public void exploreListsItsSectionsAndEachSchemaOpensItsScreen() {
        MainActivity main = main("tok-1001");
        ListView list = explore(main);
        assertEquals("热门标注", text(list.getChildAt(0), R.id.exploreItemTitle));
        assertEquals("使用帮助", text(list.getChildAt(2), R.id.exploreItemTitle));
        ImageView icon = list.getChildAt(0).findViewById(R.id.exploreItemIcon);
        Drawable placeholder = context.getDrawable(R.drawable.avatar_placeholder);
        waitFor(() -> icon.getDrawable().getConstantState() != placeholder.getConstantState());

        tap(list, 2);
        assertEquals("http://weibo.cn/u/1001", started(main, WebViewActivity.class).getStringExtra("load_url"));
        tap(list, 0);
        shown(main, R.id.markHotList);

        main.findViewById(R.id.btnIndex).performClick();
        tap(explore(main), 1);
        shown(main, R.id.markMarkerList);
    }

    @Test
    public void exploreShowsItsDefaultAreaWhenTheRequestFails() throws Exception {
        MainActivity main = main("tok-1001");
        get("http://api.weibo.com/oauth2/revokeoauth2?access_token=tok-1001"); // revoked elsewhere
        main.findViewById(R.id.btnExplore).performClick();
        shown(main, R.id.llDefaultArea);
        assertFalse(main.findViewById(R.id.lvExploreList).isShown());
    }

    @Test
    public void hotListLoadsPutsNewerItemsOnTopPagesOnToItsLimitAndMarks() throws Exception {
        MainActivity main = main("tok-1001");
        ListView index = main.findViewById(R.id.markList);
        assertEquals("3007", ((MarkItem) index.getItemAtPosition(2)).weiboId);
        tap(explore(main), 0);
        ListView list = shown(main, R.id.markHotList);
        waitFor(() -> ids(list).size() == 5);
        assertEquals(List.of("3002", "3001", "3009", "3007", "3006"), ids(list));

        callApi("add?access_token=tok-1002&id=3008");
        callApi("add?access_token=tok-1003&id=3008"); // 3008 is now the hottest
        PtrFrameLayout ptr = main.findViewById(R.id.ptrFrameHotList);
        waitFor(() -> !ptr.isRefreshing() && ptr.getContentView().getTop() == 0);
        drag(ptr, 100, 60, 700);
        waitFor(() -> ids(list).size() == 6);
        assertEquals("3008", ids(list).get(0));

        scrollToEnd(list);
        waitFor(() -> ids(list).size() == 10);
        assertEquals(List.of("3008", "3002", "3001", "3009", "3007", "3006", "3005", "3004", "3003", "3012"), ids(list));
        scrollToEnd(list);
        TextView more = list.findViewById(R.id.refreshFooterLoadMoreBtn);
        waitFor(more::isShown);
        assertEquals(main.getString(R.string.txt_loaded_10_newest_hot_mark), more.getText().toString());
        assertEquals(10, ids(list).size());

        CheckBox star = row(list, "3007").findViewById(R.id.btnMark);
        assertTrue(star.isChecked());
        star.performClick();
        waitFor(() -> main.getString(R.string.txt_toast_unmarked).equals(toast()));
        assertFalse(star.isChecked());
        assertFalse(get("list?access_token=tok-1001").contains("\"3007\""));
        for (Object o : MarkDao.getInstance(context).queryItems(1)) {
            assertFalse(((MarkItem) o).weiboId.equals("3007"));
        }
        CheckBox unstarred = row(list, "3012").findViewById(R.id.btnMark);
        unstarred.performClick();
        waitFor(() -> main.getString(R.string.txt_toast_marked).equals(toast()));
        assertTrue(unstarred.isChecked());
        assertTrue(get("list?access_token=tok-1001").contains("\"3012\""));

        assertFalse(((MarkItem) index.getItemAtPosition(2)).marked); // the index tab learnt of both
        assertFalse(((CheckBox) index.getChildAt(2 - index.getFirstVisiblePosition()).findViewById(R.id.btnMark)).isChecked());
    }

    @Test
    public void hotListRefreshLooksOnPagesForItsTopAndStartsAgainFromTheFirst() throws Exception {
        MainActivity main = main("tok-1001");
        tap(explore(main), 0);
        ListView list = shown(main, R.id.markHotList);
        waitFor(() -> ids(list).size() == 5);
        for (String call : new String[]{"1004&id=3003", "1004&id=3004", "1004&id=3005", "1002&id=3010", "1003&id=3010",
                "1002&id=3011", "1003&id=3011"}) {
            get("add?access_token=tok-" + call); // five posts not on the list rise above its top
        }
        PtrFrameLayout ptr = main.findViewById(R.id.ptrFrameHotList);
        TextView state = ((View) ptr.getParent()).findViewById(R.id.refreshText);
        for (int pull = 0; pull < 2; pull++) { // the second finds nothing new
            waitFor(() -> !ptr.isRefreshing() && ptr.getContentView().getTop() == 0);
            drag(ptr, 100, 60, 700);
            waitFor(() -> ids(list).size() == 10 && main.getString(R.string.txt_load_finished).equals(state.getText().toString()));
            int[] frames = {0};
            waitFor(() -> frames[0]++ > 20); // any further pages it asks for
            assertEquals(List.of("3011", "3010", "3005", "3004", "3003", "3002", "3001", "3009", "3007", "3006"), ids(list));
        }
    }

    @Test
    public void markerListShowsTheUsersTogglesTheirMarkerAndOpensTheirProfile() throws Exception {
        MainActivity main = main("tok-1001");
        tap(explore(main), 1);
        ListView list = shown(main, R.id.markMarkerList);
        waitFor(() -> list.getCount() == 3); // the refresh header and two users
        View first = list.getChildAt(1);
        assertEquals("旅行的猫", text(first, R.id.screen_name));
        assertTrue(text(first, R.id.newest_weibo).endsWith("早起看海"));
        assertTrue(text(list.getChildAt(2), R.id.newest_weibo).endsWith("周末的面包"));

        CheckBox toggle = first.findViewById(R.id.btnMarkerToggle);
        toggle.performClick();
        waitFor(() -> main.getString(R.string.txt_toast_unmarked).equals(toast()));
        assertFalse(toggle.isChecked());
        assertFalse(((MarkerItem) list.getItemAtPosition(1)).valid);
        assertFalse(get("marker_list?access_token=tok-1001").contains("\"1002\""));
        toggle.performClick();
        waitFor(() -> main.getString(R.string.txt_toast_marked).equals(toast()));
        assertTrue(toggle.isChecked());
        assertTrue(get("marker_list?access_token=tok-1001").contains("\"1002\""));

        first.performClick();
        assertEquals("http://weibo.cn/u/1002", started(main, WebViewActivity.class).getStringExtra("load_url"));
    }

    @Test
    public void settingsShowTheUserClearTheCacheLeadOnAndLogOut() throws Exception {
        MainActivity main = main("tok-1001");
        File cache = StorageUtils.getOwnCacheDirectory(main, "atmark/cache");
        waitFor(() -> cache.list() != null && cache.list().length > 0); // the cards' pictures
        try (RandomAccessFile big = new RandomAccessFile(new File(cache, "big"), "rw")) {
            big.setLength(2 * 1024 * 1024);
        }
        main.findViewById(R.id.btnConfig).performClick();
        View card = shown(main, R.id.userInfoCard);
        waitFor(() -> "阿马".equals(text(card, R.id.nickname)));
        View root = main.configFragment.getView();
        assertEquals("7", text(root, R.id.markNum));
        assertEquals("2", text(root, R.id.markerNum));
        ImageView avatar = card.findViewById(R.id.avatar);
        Drawable placeholder = context.getDrawable(R.drawable.avatar_placeholder);
        waitFor(() -> avatar.getDrawable().getConstantState() != placeholder.getConstantState());
        View clear = main.findViewById(R.id.configBtnClearCache);
        TextView size = (TextView) ((android.view.ViewGroup) clear.findViewById(R.id.wwbRightLayout)).getChildAt(0);
        assertEquals("2M", size.getText().toString());
        clear.performClick();
        assertEquals(main.getString(R.string.txt_toast_cleaned), lastToast());
        assertEquals("0M", size.getText().toString());
        assertEquals(0, cache.list().length);

        main.findViewById(R.id.configBtnSendFeedback).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@atmark.example", mail.getDataString());

        main.findViewById(R.id.btnGoToMarkerList).performClick();
        shown(main, R.id.markMarkerList);
        main.onBackPressed(); // back to the settings
        shown(main, R.id.userInfoCard);
        main.findViewById(R.id.btnGoToIndex).performClick();
        shown(main, R.id.markList);
        main.onBackPressed();
        shown(main, R.id.configBtnLogout);

        main.findViewById(R.id.configBtnLogout).performClick();
        waitFor(main::isFinishing);
        Intent welcome = started(main, WelcomeActivity.class);
        assertEquals("quit_account", welcome.getStringExtra("intent_action"));
        assertEquals(main.getString(R.string.txt_toast_exit_succ), lastToast());
        assertEquals("", context.getSharedPreferences("weibo_sso_login", Context.MODE_PRIVATE).getString("access_token", null));
        assertEquals("", context.getSharedPreferences("mark_user_info", Context.MODE_PRIVATE).getString("mark_user_info_nickname", null));
        assertEquals(0, MarkDao.getInstance(context).queryItems(1).size());
        assertTrue(get("list?access_token=tok-1001").contains("invalid_access_token")); // revoked
    }

    @Test
    public void fiveTapsOnSettingsOpenEachDaysTrafficWithinItsBounds() {
        int today = MarkUtils.getTodayStart();
        int yesterday = today - 86400;
        MarkDao.getInstance(context).insertStaticData(2, new BigDecimal(0)); // today's table
        android.database.sqlite.SQLiteDatabase db = context.openOrCreateDatabase("atmark.db", 0, null);
        long[][] rows = {{4, yesterday, 4096}, {1, yesterday + 1, 1024}, {2, yesterday + 1, 2048}, {3, yesterday + 1, 3072},
                {4, yesterday + 1, 1024}, {5, yesterday + 1, 5120}, {4, today, 3072}}; // type, ts, bytes: earlier days
        for (long[] r : rows) {
            db.execSQL("INSERT INTO mark_static_data(type, ts, data_number) VALUES (?, ?, ?)", new Object[]{r[0], r[1], r[2]});
        }
        db.close();
        MainActivity main = main("tok-1001");
        main.findViewById(R.id.btnConfig).performClick();
        View area = shown(main, R.id.clickToOpenStaticArea);
        for (int i = 0; i < 4; i++) {
            area.performClick();
        }
        int[] frames = {0};
        waitFor(() -> frames[0]++ > 5);
        assertEquals(null, main.findViewById(R.id.staticDate));
        area.performClick();
        shown(main, R.id.staticDate);
        View next = main.findViewById(R.id.staticNextDay);
        assertEquals(java.time.LocalDate.now().toString(), text(main.findViewById(R.id.mainContent), R.id.staticDate));
        assertFalse(next.isShown());

        main.findViewById(R.id.staticPrevDay).performClick();
        View root = main.findViewById(R.id.mainContent);
        assertEquals(java.time.LocalDate.now().minusDays(1).toString(), text(root, R.id.staticDate));
        assertTrue(next.isShown());
        int[] views = {R.id.staticTrafficSaved, R.id.staticTrafficFromCell, R.id.staticTrafficFromWifi,
                R.id.staticImageTrafficFromCell, R.id.staticImageTrafficFromWifi};
        int[] labels = {R.string.txt_saved_image_traffic_by_cache, R.string.txt_used_text_traffic_by_cell,
                R.string.txt_used_text_traffic_by_wifi, R.string.txt_used_image_traffic_by_cell, R.string.txt_used_image_traffic_by_wifi};
        for (int type = 1; type <= 5; type++) { // the day's rows, the one at midnight ending it too
            assertEquals(main.getString(labels[type - 1]) + type + ".0K", text(root.findViewById(views[type - 1]), R.id.wwbText));
        }
        main.findViewById(R.id.staticPrevDay).performClick();
        assertEquals(main.getString(labels[3]) + "4.0K", text(root.findViewById(views[3]), R.id.wwbText)); // from its midnight
        assertEquals(main.getString(labels[0]) + "0B", text(root.findViewById(views[0]), R.id.wwbText));
        next.performClick();
        assertEquals(java.time.LocalDate.now().minusDays(1).toString(), text(root, R.id.staticDate));
        main.findViewById(R.id.staticToday).performClick();
        assertEquals(java.time.LocalDate.now().toString(), text(root, R.id.staticDate));
        assertFalse(next.isShown());
    }

    @Test
    public void profileLinksOpenTheWebViewAndGifPicturesTheGifView() throws Exception {
        MainActivity main = main("tok-1001");
        tap(explore(main), 0);
        ListView list = shown(main, R.id.markHotList);
        waitFor(() -> ids(list).size() == 5);
        row(list, "3002").findViewById(R.id.ori_face_url).performClick();
        Intent profile = started(main, WebViewActivity.class);
        assertEquals("http://weibo.cn/u/1003", profile.getStringExtra("load_url"));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, profile).setup().get();
        waitFor(() -> "厨房日记".equals(text(web.findViewById(android.R.id.content), R.id.tabIndicator)));
        web.findViewById(R.id.btnWebClose).performClick();
        assertTrue(web.isFinishing());

        scrollToEnd(list);
        waitFor(() -> ids(list).size() == 10);
        View pictures = row(list, "3004").findViewById(R.id.markImageViewer);
        ((android.view.ViewGroup) pictures).getChildAt(0).performClick();
        Intent gif = started(main, GifWebViewActivity.class);
        assertEquals("http://api.weibo.cn/atmark/pic/large/cat.gif", gif.getStringExtra("load_url"));
        assertEquals(200, gif.getIntExtra("gif_width", 0));
        assertEquals(150, gif.getIntExtra("gif_height", 0));
        GifWebViewActivity view = Robolectric.buildActivity(GifWebViewActivity.class, gif).setup().get();
        assertTrue(shadowOf((android.webkit.WebView) view.findViewById(R.id.gifWebView)).getLastLoadDataWithBaseURL().data
                .contains("http://api.weibo.cn/atmark/pic/large/cat.gif"));
        java.awt.image.BufferedImage large = javax.imageio.ImageIO.read(new java.net.URL(gif.getStringExtra("load_url")));
        assertEquals(200, large.getWidth());
    }

    @Test
    public void listActivitysLogoutClearsTheToken() {
        signedInAs("tok-1001");
        Intent intent = new Intent(context, ListActivity.class);
        assertTrue(context.getPackageManager().resolveActivity(intent, 0) != null);
        ListActivity list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        list.findViewById(R.id.logout).performClick();
        assertEquals("退出账号成功", lastToast());
        assertEquals("", context.getSharedPreferences("weibo_sso_login", Context.MODE_PRIVATE).getString("access_token", null));
        assertTrue(list.isFinishing());
    }
}
