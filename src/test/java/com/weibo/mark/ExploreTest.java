/*
 * Robolectric tests of the explore tab. The first test signs in with tok-1001 and opens the tab.
 * It checks the three section rows, then taps each one: the third opens a web page, the second
 * shows the marker list and the first shows the hot list. The second test signs in with
 * tok-unknown and expects the failed request to hide the section list and show the default area,
 * whose button still leads to the hot list.
 */
package com.weibo.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.weibo.e.mark.atmark.R;
import com.weibo.mark.activities.MainActivity;
import com.weibo.mark.activities.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest extends AppTest {

    /**
     * Passes the position as both the position and the id argument of performItemClick. The view
     * comes from getChildAt, so a position only matches an adapter position while the list is
     * scrolled to its top.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void sectionsShowAndTheirSchemasOpenTheHotListMarkersAndTheWeb() {
        signedInAs("tok-1001");
        MainActivity main = startMain();
        main.findViewById(R.id.btnExplore).performClick();
        // The null check lets the wait keep polling before the explore list is in the view tree.
        // Requiring exactly three laid-out children ensures the rows exist before any text is
        // read.
        waitFor(() -> main.findViewById(R.id.lvExploreList) != null
                && ((ListView) main.findViewById(R.id.lvExploreList)).getChildCount() == 3);
        ListView sections = main.findViewById(R.id.lvExploreList);
        assertEquals("热门标注", text(sections.getChildAt(0), R.id.exploreItemTitle));
        assertEquals("使用帮助", text(sections.getChildAt(2), R.id.exploreItemTitle));

        // The third row opens WebViewActivity with its URL in the load_url extra instead of
        // switching to another tab.
        tap(sections, 2);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://weibo.cn/u/1001", web.getStringExtra("load_url"));

        tap(sections, 1);
        waitFor(() -> main.findViewById(R.id.markMarkerList) != null && main.findViewById(R.id.markMarkerList).isShown());

        // Leaving the tab for config and coming back makes the wait below check that the section
        // list is laid out again with its three rows before the first row is tapped.
        main.findViewById(R.id.btnExplore).performClick();
        main.findViewById(R.id.btnConfig).performClick();
        main.findViewById(R.id.btnExplore).performClick();
        waitFor(() -> main.findViewById(R.id.lvExploreList) != null
                && ((ListView) main.findViewById(R.id.lvExploreList)).getChildCount() == 3);
        tap(main.findViewById(R.id.lvExploreList), 0);
        waitFor(() -> main.findViewById(R.id.markHotList) != null && main.findViewById(R.id.markHotList).isShown());
    }

    @Test
    public void aFailedRequestShowsTheDefaultArea() {
        signedInAs("tok-unknown");
        MainActivity main = startMain();
        main.findViewById(R.id.btnExplore).performClick();
        waitFor(() -> main.findViewById(R.id.llDefaultArea) != null && main.findViewById(R.id.llDefaultArea).isShown());
        // GONE rather than INVISIBLE: the failed list takes no space, so the default area is what
        // shows.
        assertEquals(View.GONE, main.findViewById(R.id.lvExploreList).getVisibility());
        main.findViewById(R.id.exploreBtnOpenHotList).performClick();
        waitFor(() -> main.findViewById(R.id.markHotList) != null);
        assertTrue(main.findViewById(R.id.markHotList).isShown());
    }
}
