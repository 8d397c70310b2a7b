package com.weibo.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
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

        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("关键词不能为空", ShadowToast.getTextOfLatestToast());

        input.setText("的");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> main.findViewById(R.id.searchResultList) != null
                && ((ListView) main.findViewById(R.id.searchResultList)).getCount() == 2 + 7);
        ListView results = main.findViewById(R.id.searchResultList);
        assertEquals("在我的标注中找到 6 条", ((TextView) results.getChildAt(2)).getText().toString());
        assertEquals("雪后的湖面", text(results.getChildAt(3), R.id.search_content));
        assertEquals("旅行的猫", text(results.getChildAt(3), R.id.ori_nickname));
        assertTrue(!main.findViewById(R.id.markList).isShown());
    }
}
