/*
 * Checks the mark store's rules and list ordering, with a fresh MarkDao for each test: nulling the
 * singleton before each test makes getInstance build one for this test's application. The tests
 * cover five-per-page paging of saved marks, per-type traffic sums over a time window, and
 * ItemComparator ordering. item builds a MarkItem, and ids reads back the post ids.
 */
package com.weibo.e.mark.explore;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.weibo.e.mark.model.MarkItem;
import com.weibo.e.mark.storage.MarkDao;
import com.weibo.e.mark.util.MarkUtils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarkRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MarkDao dao;

    @Before
    public void freshDao() throws Exception {
        // Without this reset, a DAO bound to an earlier test's context would be reused.
        Field f = MarkDao.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        dao = MarkDao.getInstance(context);
    }

    private static MarkItem item(String weiboId, int markId, int ts) {
        MarkItem m = new MarkItem();
        m.weiboId = weiboId;
        m.markId = markId;
        m.markTimeTs = ts;
        return m;
    }

    private static List<String> ids(List<?> items) {
        List<String> out = new ArrayList<>();
        for (Object o : items) {
            out.add(((MarkItem) o).weiboId);
        }
        return out;
    }

    @Test
    public void storedMarksPageByFiveNewestFirstAndAPostIsStoredOnce() {
        for (int i = 1; i <= 7; i++) {
            dao.saveItem(item("w" + i, i, 100 * i));
        }
        // Saving w3 again with a new mark id and time 999 keeps a single w3. It stays between w4
        // and w2, so its first time, 300, still decides its place.
        dao.saveItem(item("w3", 30, 999));
        assertEquals(Arrays.asList("w7", "w6", "w5", "w4", "w3"), ids(dao.queryItems(1)));
        assertEquals(Arrays.asList("w2", "w1"), ids(dao.queryItems(2)));
        // Raising w1's time to 1000 moves it to the front, and deleting w7 brings w3 back onto
        // page 1.
        dao.updateItemTime("w1", "1000");
        dao.deleteItem("w7");
        assertEquals(Arrays.asList("w1", "w6", "w5", "w4", "w3"), ids(dao.queryItems(1)));
    }

    @Test
    public void trafficSumsOneTypeOverItsDayWithTheStartLeftOut() {
        dao.insertStaticData(2, new BigDecimal(1500));
        dao.insertStaticData(2, new BigDecimal(500));
        dao.insertStaticData(3, new BigDecimal(70));
        int day = MarkUtils.getTodayStart();
        // Sums both of today's type-2 rows, 1500 + 500 = 2000, and keeps type 3's 70 separate.
        assertEquals(2000, dao.sumStaticData(2, day, day + 86400).intValue());
        assertEquals(70, dao.sumStaticData(3, day, day + 86400).intValue());
        // Yesterday's window ends at today's start and holds none of the rows inserted now.
        assertEquals(0, dao.sumStaticData(2, day - 86400, day).intValue());
        int now = (int) (System.currentTimeMillis() / 1000);
        // A window starting at the current second returns 0 for rows inserted this second or
        // earlier, which is consistent with the start being left out.
        assertEquals(0, dao.sumStaticData(2, now, now + 86400).intValue());
    }

    @Test
    public void theListSortsNewestMarkFirstThenTheHigherMarkId() {
        List<MarkItem> list = new ArrayList<>(Arrays.asList(item("a", 1, 100), item("b", 3, 200), item("c", 2, 100), item("d", 4, 50)));
        // The later time comes first: b at 200, then the two at 100, then d at 50. Between equal
        // times the higher markId wins, so c (2) precedes a (1).
        Collections.sort(list, new ItemComparator(null));
        assertEquals(Arrays.asList("b", "c", "a", "d"), ids(list));
    }
}
