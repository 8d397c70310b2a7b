/*
 * Robolectric tests of the star checkbox on the main mark list. Tapping it unmarks and then
 * re-marks, and after each step the test checks the server's list, the local store and the stored
 * mark count. A removal made on the server beforehand makes the next unmark fail and the star
 * return to checked. Other tests call onMarkRemoved and onMarkAdded on a scrolled list, tap a
 * stored mark's star with no token, and tap the star area twice in a row.
 */
package com.weibo.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.ListView;

import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.model.MarkItem;
import com.weibo.e.mark.storage.MarkDao;
import com.weibo.mark.activities.MainActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StarTest extends AppTest {

    /**
     * Only the first page of the list call is read, and the raw JSON text is matched, so a mark
     * that sits on a later page reads as absent.
     */
    private boolean serverHasMark(String weiboId) throws Exception {
        return callApi("list?access_token=tok-1001&page=1").contains("\"weibo_id\":\"" + weiboId + "\"");
    }

    private boolean stored(String weiboId) {
        for (Object o : MarkDao.getInstance(context).queryItems(1)) {
            if (((MarkItem) o).weiboId.equals(weiboId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * -1 comes back when the preference is missing; no assertion expects it, so a count that was
     * never written fails the test.
     */
    private int markCount() {
        return context.getSharedPreferences("mark_user_info", Context.MODE_PRIVATE).getInt("mark_user_info_mark_num", -1);
    }

    @Test
    public void theStarUnmarksAndMarksOnTheServerAndAFailurePutsItBack() throws Exception {
        signedInAs("tok-1001");
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.markList);
        waitFor(() -> list.getCount() == 8);
        CheckBox star = list.getChildAt(2).findViewById(R.id.btnMark); // post 3007
        assertTrue(star.isChecked());
        assertEquals(7, markCount());

        star.performClick();
        waitFor(() -> main.getString(R.string.txt_toast_unmarked).equals(lastToast()));
        assertFalse(star.isChecked());
        assertFalse(serverHasMark("3007"));
        assertFalse(stored("3007"));
        assertEquals(6, markCount());

        star.performClick();
        waitFor(() -> main.getString(R.string.txt_toast_marked).equals(lastToast()));
        assertTrue(star.isChecked());
        assertTrue(serverHasMark("3007"));
        assertEquals(7, markCount());

        // The mark is deleted on the server directly first, so the app's own unmark that follows
        // is refused and the star has to go back to checked.
        callApi("delete?access_token=tok-1001&id=3007"); // unmarked elsewhere: this unmark fails
        star.performClick();
        waitFor(() -> main.getString(R.string.txt_toast_fail_and_redo).equals(lastToast()));
        assertTrue(star.isChecked());
    }

    @Test
    public void aPostMarkedElsewhereLightsTheStarOfItsOwnRowWhenTheListIsScrolled() {
        signedInAs("tok-1001");
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.markList);
        waitFor(() -> list.getCount() == 8);
        list.setSelection(4); // the third card (3005) is now the first row on screen
        waitFor(() -> list.getFirstVisiblePosition() == 4);
        // After the scroll, row 0 shows post 3005, so only its star should clear while the next
        // row keeps its own state.
        main.onMarkRemoved("3005");
        CheckBox first = list.getChildAt(0).findViewById(R.id.btnMark);
        CheckBox second = list.getChildAt(1).findViewById(R.id.btnMark);
        assertFalse(first.isChecked());
        assertTrue(second.isChecked());
        main.onMarkAdded("3005");
        assertTrue(first.isChecked());
    }

    @Test
    public void withoutATokenTheStarOfAStoredMarkSaysItFailedAndStaysUsable() {
        signedInAs("tok-1001");
        ListView stored = startMain().findViewById(R.id.markList);
        waitFor(() -> stored.getCount() == 8);
        // The first start leaves the marks stored locally; with an empty token the second start
        // still lists them, so the tap below is expected to fail.
        signedInAs(""); // signed out elsewhere: the stored marks still show
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.markList);
        waitFor(() -> list.getChildCount() > 2);
        CheckBox star = list.getChildAt(2).findViewById(R.id.btnMark);
        star.performClick();
        // There is no wait here: the failure toast must already show right after the click.
        assertEquals(main.getString(R.string.txt_toast_fail_and_redo), lastToast());
        assertTrue(star.isEnabled());
        assertTrue(star.isChecked());
    }

    @Test
    public void aSecondTapOnTheStarAreaWhileTheFirstIsOnItsWayChangesNothing() throws Exception {
        signedInAs("tok-1001");
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.markList);
        waitFor(() -> list.getCount() == 8);
        CheckBox star = list.getChildAt(2).findViewById(R.id.btnMark); // post 3007
        list.getChildAt(2).findViewById(R.id.markStarArea).performClick();
        list.getChildAt(2).findViewById(R.id.markStarArea).performClick();
        // The star being enabled again marks the end of the first request; settle() then lets any
        // remaining queued work run before the checks.
        waitFor(() -> star.isEnabled());
        settle();
        // An unmark toast, an unchecked star and no mark on the server together show that only one
        // toggle took effect; an accepted second tap would have re-marked the post or failed.
        assertEquals(main.getString(R.string.txt_toast_unmarked), lastToast());
        assertFalse(star.isChecked());
        assertFalse(serverHasMark("3007"));
    }
}
