/*
 * A Robolectric test of the marker list, the users this account follows for marks, opened from the
 * explore tab. It checks each row's name and newest post, and the toggle that removes and restores
 * a marker. Each toggle state is confirmed both in the row's MarkerItem and on the server through
 * marker_list. A tap on the row opens that user's profile in WebViewActivity.
 */
package com.weibo.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.model.MarkerItem;
import com.weibo.mark.activities.MainActivity;
import com.weibo.mark.activities.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkerListTest extends AppTest {

    @Test
    public void markersShowTheirNewestPostToggleOnTheServerAndOpenTheirProfile() throws Exception {
        signedInAs("tok-1001");
        MainActivity main = startMain();
        openFromExplore(main, R.id.exploreBtnOpenMarkerList);
        // At least three children are needed: the header at 0 and the two marker rows read below.
        waitFor(() -> main.findViewById(R.id.markMarkerList) != null
                && ((ListView) main.findViewById(R.id.markMarkerList)).getChildCount() >= 3);
        ListView markers = main.findViewById(R.id.markMarkerList);
        View row = markers.getChildAt(1);
        assertEquals("旅行的猫", text(row, R.id.screen_name));
        // endsWith because the newest-post text has other text before the post body.
        assertTrue(text(row, R.id.newest_weibo).endsWith("雪后的湖面"));
        assertEquals("厨房日记", text(markers.getChildAt(2), R.id.screen_name));

        CheckBox toggle = row.findViewById(R.id.btnMarkerToggle);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // The wait needs both the item's valid flag to flip and the toggle to be enabled again, so
        // the request's result has reached the row before the checked state is read.
        waitFor(() -> !((MarkerItem) markers.getItemAtPosition(1)).valid && toggle.isEnabled());
        assertFalse(toggle.isChecked());
        // The server's own marker list for tok-1001 must no longer contain 1002, not just the
        // local item.
        assertFalse(callApi("marker_list?access_token=tok-1001").contains("\"1002\""));
        toggle.performClick();
        waitFor(() -> ((MarkerItem) markers.getItemAtPosition(1)).valid && toggle.isEnabled());
        assertTrue(toggle.isChecked());
        assertTrue(callApi("marker_list?access_token=tok-1001").contains("\"1002\""));

        // A tap anywhere on the row, not on the toggle, opens the marker's profile URL in
        // WebViewActivity.
        row.performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("http://weibo.cn/u/1002", profile.getStringExtra("load_url"));
    }
}
