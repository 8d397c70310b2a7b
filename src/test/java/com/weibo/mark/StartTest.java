/*
 * A Robolectric test of the start flow. On a first start, WelcomeActivity shows the login button,
 * and a tap stores the access token in the weibo_sso_login preferences and starts MainActivity,
 * which shows its tabs and the index title. The last part depends on that stored token: a second
 * WelcomeActivity finishes at once and goes straight to MainActivity.
 */
package com.weibo.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.weibo.e.mark.atmark.R;
import com.weibo.mark.activities.MainActivity;
import com.weibo.mark.activities.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void firstStartSignsInThenOpensMainLaterStartGoesStraightThere() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View login = welcome.findViewById(R.id.btnLogin);
        assertEquals(View.VISIBLE, login.getVisibility());
        login.performClick();
        // The welcome activity finishing marks a completed sign-in; the token check below relies
        // on it.
        waitFor(welcome::isFinishing);
        assertEquals("tok-1001", context.getSharedPreferences("weibo_sso_login", Context.MODE_PRIVATE).getString("access_token", ""));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.findViewById(R.id.mainTabs).isShown());
        assertEquals(main.getString(R.string.txt_tab_index), text(main.getWindow().getDecorView(), R.id.mainTitle));

        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
