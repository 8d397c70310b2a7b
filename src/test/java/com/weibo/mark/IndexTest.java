/*
 * Robolectric tests of the index list, the signed-in user's own marks. The first test checks
 * several things: the first page shows and is stored through MarkDao, a picture reaches the disk
 * cache, a pull brings in a newly marked post, and stopping at the end loads page 2. The second
 * test signs in as tok-1004, a user with no marks, and follows the empty tips to the hot list.
 */
package com.weibo.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import in.srain.cube.views.ptr.PtrFrameLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.model.MarkItem;
import com.weibo.e.mark.storage.MarkDao;
import com.weibo.mark.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndexTest extends AppTest {

    @Test
    public void myMarksLoadIntoTheDatabaseShowRefreshOnPullAndPageOnAtTheEnd() throws Exception {
        signedInAs("tok-1001");
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.markList);
        MarkDao dao = MarkDao.getInstance(context);
        waitFor(() -> list.getCount() == 8); // two headers, five cards, the footer
        View first = list.getChildAt(2);
        assertEquals("旅行的猫", text(first, R.id.name));
        assertEquals("雪后的湖面", text(first, R.id.ori_content));
        assertEquals(1, ((ViewGroup) first.findViewById(R.id.markImageViewer)).getChildCount());
        // The wait ends once the image loader's disk cache has a file for lake.png.
        waitFor(() -> ImageLoader.getInstance().getDiskCache().get("http://api.weibo.cn/atmark/pic/lake.png") != null); // the cache's file, once stored
        // MarkDao's page 1 starts with 3007, so the database holds the same order as the list.
        assertEquals("3007", ((MarkItem) dao.queryItems(1).get(0)).weiboId);

        // Only tok-1001's mark of 3008 should appear. The tok-1002 mark comes first to show
        // another user's marks are left out.
        callApi("add?access_token=tok-1002&id=3008"); // another user: not in this list
        callApi("add?access_token=tok-1001&id=3008");
        PtrFrameLayout ptr = main.findViewById(R.id.ptrFrameIndex);
        waitFor(() -> !ptr.isRefreshing() && ptr.getContentView().getTop() == 0);
        drag(ptr, 100, 60, 700);
        // The count goes from 8 to 9, and position 2, the first card after the two headers, must
        // be 3008.
        waitFor(() -> list.getCount() == 9 && "3008".equals(((MarkItem) list.getItemAtPosition(2)).weiboId));
        assertEquals("3008", ((MarkItem) dao.queryItems(1).get(0)).weiboId);

        list.setSelection(list.getCount() - 1);
        waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        // Firing SCROLL_STATE_IDLE while the last row is visible acts like the user stopping at
        // the end, which asks for page 2.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Two more cards make 11 rows, and 3001 is at position 9, the last card before the footer.
        waitFor(() -> list.getCount() == 11);
        assertEquals("3001", ((MarkItem) list.getItemAtPosition(9)).weiboId);
        assertEquals(3, dao.queryItems(2).size());
    }

    @Test
    public void withNoMarksTheEmptyTipsLeadToTheHotList() {
        signedInAs("tok-1004");
        MainActivity main = startMain();
        View tips = main.findViewById(R.id.emptyTips);
        // tok-1004 has no marks, so the empty tips show instead of cards.
        waitFor(tips::isShown);
        main.findViewById(R.id.btnHaveALookAtHot).performClick();
        waitFor(() -> main.findViewById(R.id.markHotList) != null);
        assertTrue(main.findViewById(R.id.markHotList).isShown());
    }
}
