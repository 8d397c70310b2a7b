/*
 * Robolectric tests of the keyword search on the main screen. Each test signs in with the same
 * token, starts the main activity and waits for eight rows in the mark list, then types a keyword
 * and fires the IME search action through the shared search helper. The tests check four things:
 * the toast for an empty keyword, the result header and first result row with the mark list
 * hidden, a star changed from the hot list showing in the kept results, and one picture container
 * per picture in a result row.
 */
package com.weibo.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weibo.e.mark.atmark.R;
import com.weibo.mark.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTest {

    @Test
    public void aKeywordShowsTheMatchingMarksWithTheirCountAndAnEmptyOneIsRefused() {
        signedInAs("tok-1001");
        MainActivity main = startMain();
        waitFor(() -> ((ListView) main.findViewById(R.id.markList)).getCount() == 8);
        EditText input = main.indexFragment.searchArea.findViewById(R.id.searchKeyword);

        // The field holds no text yet, so the search action is refused with a toast instead of
        // opening results.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("关键词不能为空", ShadowToast.getTextOfLatestToast());

        ListView results = search(main, "的");
        // Indexes are ListView child positions: child 2 is the count line and child 3 the first
        // found mark.
        assertEquals("在我的标注中找到 6 条", ((TextView) results.getChildAt(2)).getText().toString());
        assertEquals("雪后的湖面", text(results.getChildAt(3), R.id.search_content));
        assertEquals("旅行的猫", text(results.getChildAt(3), R.id.ori_nickname));
        assertTrue(!main.findViewById(R.id.markList).isShown());
    }

    @Test
    public void aPostUnmarkedOnTheHotListLosesItsStarAmongTheKeptSearchResults() {
        signedInAs("tok-1001");
        MainActivity main = startMain();
        waitFor(() -> ((ListView) main.findViewById(R.id.markList)).getCount() == 8);
        // This same CheckBox object is read again at the end, so the final check needs the search
        // results to stay on screen and their row to be updated.
        CheckBox searchStar = search(main, "的").getChildAt(3).findViewById(R.id.btnMark); // 3007
        assertTrue(searchStar.isChecked());

        ListView hot = openHotList(main);
        hot.setSelection(4); // 3007
        waitFor(() -> hot.getLastVisiblePosition() >= 4);
        // ListView children are numbered from the first visible row, so adapter position 4 becomes
        // a child index; with first visible position 2 the star sits in child 2.
        hot.getChildAt(4 - hot.getFirstVisiblePosition()).findViewById(R.id.btnMark).performClick();
        waitFor(() -> main.getString(R.string.txt_toast_unmarked).equals(lastToast()));
        assertFalse(searchStar.isChecked());
    }

    /**
     * Types the keyword, fires the search action and waits until the result list exists and
     * reports nine rows (2 + 7). The count is fixed, so a keyword giving another number of rows
     * never meets the wait; every caller passes "的".
     */
    private static ListView search(MainActivity main, String keyword) {
        EditText input = main.indexFragment.searchArea.findViewById(R.id.searchKeyword);
        input.setText(keyword);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> main.findViewById(R.id.searchResultList) != null
                && ((ListView) main.findViewById(R.id.searchResultList)).getCount() == 2 + 7);
        return main.findViewById(R.id.searchResultList);
    }

    @Test
    public void aResultRowHoldsOneContainerPerPicture() {
        signedInAs("tok-1001");
        MainActivity main = startMain();
        waitFor(() -> ((ListView) main.findViewById(R.id.markList)).getCount() == 8);
        ListView results = search(main, "的");
        assertEquals(1, ((ViewGroup) results.getChildAt(3).findViewById(R.id.searchMarkImageViewer)).getChildCount()); // 3007's lake.png
    }
}
