/*
 * Robolectric tests of the hot list, the ranked list of posts marked by many users. They sign in,
 * open the list and change the server's marks through callApi. They then check the list's
 * behaviour in several cases: pull-to-refresh ordering, paging at the end up to a limit, and a
 * pull that must fetch several pages. They also cover recovery after a failed first load, and a
 * post whose first picture has no size. Unmarking a hot card is also checked against the index
 * list, which must update its own item.
 */
package com.weibo.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.model.MarkHotItem;
import com.weibo.e.mark.model.MarkItem;
import com.weibo.mark.activities.MainActivity;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotListTest extends AppTest {

    /**
     * Casts the adapter item to MarkHotItem. Position 0 is the header, so cards start at position
     * 1.
     */
    private static String id(ListView list, int position) {
        return ((MarkHotItem) list.getItemAtPosition(position)).weiboId;
    }

    @Test
    public void theHotListLoadsPutsNewerOnTopPagesToItsLimitAndMarksLikeTheIndex() throws Exception {
        signedInAs("tok-1001");
        MainActivity main = startMain();
        ListView index = main.findViewById(R.id.markList);
        // The index list must be loaded first, because the end of this test reads its item at
        // position 2 to see it change.
        waitFor(() -> index.getCount() == 8);
        ListView hot = openHotList(main);
        assertEquals("3002", id(hot, 1)); // marked by two users

        // Three more users marking 3008 give it more marks than 3002, so the next pull should rank
        // it above 3002.
        for (String token : new String[]{"tok-1002", "tok-1003", "tok-1004"}) {
            callApi("add?access_token=" + token + "&id=3008");
        }
        PtrFrameLayout ptr = main.findViewById(R.id.ptrFrameHotList);
        // A drag only starts a refresh once the frame is idle and its content sits at the top, so
        // both are awaited.
        waitFor(() -> !ptr.isRefreshing() && ptr.getContentView().getTop() == 0);
        drag(ptr, 100, 60, 700);
        // The count goes from 7 to 8 rows: the header, six cards and the footer, with 3008 as the
        // new card.
        waitFor(() -> hot.getCount() == 8);
        assertEquals("3008", id(hot, 1));
        assertEquals("3002", id(hot, 2));

        // Each round scrolls to the last row and fires the list's scroll listener with
        // SCROLL_STATE_IDLE, as if the user stopped at the bottom, and each round asks for one
        // more page.
        for (int round = 0; round < 2; round++) {
            hot.setSelection(hot.getCount() - 1);
            waitFor(() -> hot.getLastVisiblePosition() == hot.getCount() - 1);
            shadowOf(hot).getOnScrollListener().onScrollStateChanged(hot, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            settle();
        }
        // After two pages the footer shows the loaded-10 message and the count stays at 12: the
        // header, ten cards and the footer.
        waitFor(() -> main.getString(R.string.txt_loaded_10_newest_hot_mark).equals(text(hot, R.id.refreshFooterLoadMoreBtn)));
        assertEquals(12, hot.getCount());

        // setSelection(5) puts adapter position 5 in child 0, which is why the star is taken from
        // getChildAt(0).
        hot.setSelection(5);
        waitFor(() -> hot.getFirstVisiblePosition() == 5);
        CheckBox star = hot.getChildAt(0).findViewById(R.id.btnMark); // 3007, on the index list too
        assertEquals("3007", id(hot, 5));
        assertTrue(star.isChecked());
        star.performClick();
        waitFor(() -> main.getString(R.string.txt_toast_unmarked).equals(lastToast()));
        assertFalse(star.isChecked());
        assertFalse(callApi("list?access_token=tok-1001&page=1").contains("\"3007\""));
        // Position 2 of the index list is its first card, after its two headers, and it holds
        // 3007.
        assertFalse(((MarkItem) index.getItemAtPosition(2)).marked); // the index list learnt of it
    }

    @Test
    public void aPullWhoseFirstPageMissesTheOldTopFetchesOnUntilItFindsIt() throws Exception {
        signedInAs("tok-1001");
        MainActivity main = startMain();
        ListView hot = openHotList(main);
        // Each of three users marks 3003 to 3008, three extra marks on each of six posts.
        for (String token : new String[]{"tok-1002", "tok-1003", "tok-1004"}) {
            for (int post = 3003; post <= 3008; post++) {
                callApi("add?access_token=" + token + "&id=" + post); // six posts overtake the top one
            }
        }
        PtrFrameLayout ptr = main.findViewById(R.id.ptrFrameHotList);
        waitFor(() -> !ptr.isRefreshing() && ptr.getContentView().getTop() == 0);
        drag(ptr, 100, 60, 700);
        // The rows go from 7 to 13: the six re-ranked posts sit above 3002, which moves to
        // position 7.
        waitFor(() -> hot.getCount() == 13);
        assertEquals("3007", id(hot, 1));
        assertEquals("3008", id(hot, 6));
        assertEquals("3002", id(hot, 7));

        waitFor(() -> !ptr.isRefreshing() && ptr.getContentView().getTop() == 0);
        drag(ptr, 100, 60, 700); // the next pull looks from the first page again: nothing newer
        waitFor(() -> main.getString(R.string.txt_load_finished).equals(text((View) ptr.getParent(), R.id.refreshText)));
        // The counter returns true only on its 21st check, so the wait spends that many polls. Any
        // stray page requests get time to land before the count is checked.
        int[] frames = {0};
        waitFor(() -> frames[0]++ > 20); // any further pages it asks for
        assertEquals(13, hot.getCount());
        assertEquals("3007", id(hot, 1));
    }

    @Test
    public void aPageThatArrivesAfterAFailedFirstLoadFillsTheEmptyList() throws Exception {
        signedInAs("tok-1001");
        MainActivity main = startMain();
        waitFor(() -> ((ListView) main.findViewById(R.id.markList)).getCount() == 8);
        // With the server stopped, the hot list's first request fails and shows the API error
        // toast.
        http.stop(); // the network is down as the hot list opens
        openFromExplore(main, R.id.exploreBtnOpenHotList);
        waitFor(() -> main.getString(R.string.txt_toast_api_error).equals(lastToast()));
        ListView hot = main.findViewById(R.id.markHotList);
        // A count of 2 is the header and the footer with no cards, which is the empty list the
        // late page must fill.
        assertEquals(2, hot.getCount()); // header and footer only
        // A new HttpStub is given the API routes and replaces the stopped server in the http
        // field.
        http = api.routes(new stub.HttpStub(80));
        http.start();
        main.findViewById(R.id.btnSkip).performClick(); // on to the next card: a page is asked for
        waitFor(() -> hot.getCount() > 2);
        assertEquals("3005", id(hot, 1)); // the first post of page 2
    }

    @Test
    public void aPostWhoseFirstPictureLacksItsSizeIsListedWithItsOtherPicture() {
        // Overrides the hot_list route with a single card. Its first picture has no picGeometry
        // and its second picture has a size.
        http.route("/atmark/hot_list", ex -> { // the server leaves out pork.png's size
            byte[] body = ("{\"data\":{\"cardItems\":[{\"weibo_id\":\"3002\",\"ori_uid\":\"1003\",\"rec_type\":\"hot\",\"text\":\"今天做了红烧肉\","
                    + "\"picInfo\":[{\"picUrl\":\"http://api.weibo.cn/atmark/pic/pork.png\",\"picFormat\":\"png\"},{\"picUrl\":"
                    + "\"http://api.weibo.cn/atmark/pic/rice.png\",\"picFormat\":\"png\",\"picGeometry\":{\"width\":400,\"height\":300}}]}]}}")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        signedInAs("tok-1001");
        MainActivity main = startMain();
        openFromExplore(main, R.id.exploreBtnOpenHotList);
        waitFor(() -> main.findViewById(R.id.markHotList) != null && ((ListView) main.findViewById(R.id.markHotList)).getChildCount() > 1
                && ((ListView) main.findViewById(R.id.markHotList)).getChildAt(1).findViewById(R.id.ori_content) != null);
        View row = ((ListView) main.findViewById(R.id.markHotList)).getChildAt(1);
        assertEquals("今天做了红烧肉", text(row, R.id.ori_content));
        // Child 1 of the image viewer is the second picture slot, the one that has a size. It must
        // be visible even though the first picture had none.
        assertEquals(View.VISIBLE, ((ViewGroup) row.findViewById(R.id.markImageViewer)).getChildAt(1).getVisibility());
    }

    @Test
    public void aRowScrolledOnToAnotherPostShowsOnlyThatPostsPictureThoughTheOldOnesArriveLate() throws Exception {
        // The latch holds the pork.png response back until the test calls countDown, so the
        // picture arrives only after its row is reused.
        CountDownLatch slow = new CountDownLatch(1);
        http.route("/atmark/pic/pork.png", ex -> { // 3002's first picture comes late (and square)
            // The route serves the bytes of late.png in place of pork.png. Interrupting the wait
            // only restores the thread's interrupt flag, and the exchange is closed either way.
            try (InputStream in = new URL("http://api.weibo.cn/atmark/pic/late.png").openStream()) {
                slow.await();
                byte[] b = in.readAllBytes();
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ex.close();
        });
        signedInAs("tok-1001");
        ListView hot = openHotList(startMain());
        // The wait covers the case where the list opens partly scrolled: the row after the first
        // visible one must hold 3002.
        waitFor(() -> hot.getChildCount() > 1 && "3002".equals(id(hot, hot.getFirstVisiblePosition() + 1)));
        // Scrolling to 4 and back to 2 makes the list reuse the view that held 3002 for 3001.
        hot.setSelection(4);
        waitFor(() -> hot.getFirstVisiblePosition() == 4);
        hot.setSelection(2); // 3001 (one picture) takes the row that 3002 (two) left
        waitFor(() -> hot.getFirstVisiblePosition() == 2);
        assertEquals("3001", id(hot, 2));
        ViewGroup slots = hot.getChildAt(0).findViewById(R.id.markImageViewer);
        Supplier<Bitmap> shown = () -> ((BitmapDrawable) ((ImageView) ((ViewGroup) slots.getChildAt(0)
                .findViewById(R.id.multiImageView)).getChildAt(0)).getDrawable()).getBitmap();
        // The placeholder is at most 1 pixel wide, so a width above 1 means 3001's own picture is
        // shown.
        waitFor(() -> shown.get().getWidth() > 1); // sunset.png, not the placeholder
        slow.countDown();
        // Once pork.png is in the memory cache, the late load has finished, and settle lets any
        // display it triggers run.
        waitFor(() -> ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.contains("/pork.png")));
        settle();
        assertEquals(View.GONE, slots.getChildAt(1).getVisibility());
        // Worked numbers: 400 * 100 / 600 is 66. A square late picture would give 100, so 66
        // proves the slot still shows 3001's picture and not 3002's.
        assertEquals(400 * 100 / 600, shown.get().getHeight() * 100 / shown.get().getWidth()); // sunset.png's 600x400
    }
}
