/*
 * Robolectric tests joining the app to its push SDK, built on PushTestBase. The base supplies app,
 * http, push, controller, service, await and connected. Each test signs in as tok-1001 through the
 * weibo_sso_login preferences. startAppAndPush starts MainActivity, takes the service intent it
 * started and runs SinaPushService until it connects. Pushes are then sent and the resulting
 * notifications are found by title. Each notification's saved intent, passed to a new
 * MainActivity, must mark the post, or show the failure toast for an unknown post.
 */
package com.weibo.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sina.push.service.PushTestBase;
import com.sina.push.service.SinaPushService;
import com.weibo.e.mark.atmark.R;
import com.weibo.mark.activities.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.api.MarkApi;

/** The app and its push SDK joined: the app starts the service, and a push for the app marks a post. */
@RunWith(RobolectricTestRunner.class)
public class PushJoinTest extends PushTestBase {

    /**
     * Loaded fresh before each test so its routes can be registered on the base class's http
     * server.
     */
    private MarkApi api;

    @Before
    public void signedIn() throws Exception {
        api = MarkApi.load();
        api.routes(http);
        // commit rather than apply, so the token is written before any activity reads it.
        app.getSharedPreferences("weibo_sso_login", Context.MODE_PRIVATE).edit().putString("access_token", "tok-1001").commit();
    }

    /** The app's start: MainActivity starts the push service, which connects with the app's appid. */
    private void startAppAndPush() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Idling the main looper for 3 seconds runs the delayed work through which MainActivity
        // starts the push service.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the app started the push service", started);
        // Builds the service from the exact intent the app started, then runs create and
        // startCommand with flags 0 and startId 1.
        controller = Robolectric.buildService(SinaPushService.class, started).create().startCommand(0, 1);
        service = controller.get();
        await("data state", 10000, this::connected);
    }

    @Test
    public void aPushForTheAppBecomesItsNotificationWhoseTapMarksThePost() throws Exception {
        startAppAndPush();
        // handle_by_app "1" in extra and app-id 1011 mark the push as the app's own. The extra's
        // title and content are what the notification must show.
        push.push("m-1", "{\"mps\":{\"title\":\"Mark\",\"content\":\"x\",\"display\":\"1\"},\"app-id\":1011,\"extra\":{\"handle_by_app\":\"1\","
                + "\"title\":\"New post\",\"content\":\"Worth a mark\",\"mark_id\":\"3008\"}}", false);
        Notification n = notification("New post");
        assertEquals("Worth a mark", text(shown(n), R.id.notification_content));

        // The notification's pending intent keeps the intent it will send. Passing that intent to
        // MainActivity below stands in for the user's tap.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("mark_and_refresh", tap.getStringExtra("intent_action"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // The post counts as marked and listed once any text view in the window contains that
        // post's text.
        await("post marked and listed", 10000, () -> shows(main.getWindow().getDecorView(), "第一条微博"));
    }

    @Test
    public void aFailedMarkShowsTheFailureToast() throws Exception {
        // The intent is built by hand with mark_id 9999, so this test needs no push service.
        Intent tap = new Intent(app, MainActivity.class).putExtra("intent_action", "mark_and_refresh")
                .putExtra("mark_id", "9999");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        String failure = main.getString(R.string.txt_toast_add_mark_failure);
        await("failure toast", 10000, () -> ShadowToast.getLatestToast() != null
                && shows(ShadowToast.getLatestToast().getView(), failure));
    }

    private View shown(Notification n) {
        // Inflates the notification's RemoteViews into a throwaway FrameLayout parent so its text
        // views can be read.
        return n.contentView.apply(app, new FrameLayout(app));
    }

    private Notification notification(String title) throws Exception {
        // One-element array because the lambda passed to await cannot assign a local variable.
        Notification[] found = new Notification[1];
        await("notification " + title, 10000, () -> {
            for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getAllNotifications()) {
                // Only notifications using the read-or-close layout with this exact title count,
                // so other notifications are skipped.
                if (n.contentView != null && n.contentView.getLayoutId() == R.layout.notification_read_or_close
                        && title.equals(text(shown(n), R.id.notification_title))) {
                    found[0] = n;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether a text view under root shows the text. */
    private static boolean shows(View root, String text) {
        // Depth-first: a text view matches if its text contains the target, and a group matches if
        // any child does. Other views never match.
        if (root instanceof TextView) {
            return ((TextView) root).getText().toString().contains(text);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void twoPushesForTwoPostsShowTwoNotificationsEachOpeningItsOwnPost() throws Exception {
        startAppAndPush();
        // Two pushes with different message ids, titles and posts, sent one after the other.
        for (String[] p : new String[][]{{"m-1", "New post", "3008"}, {"m-2", "Old post", "3001"}}) {
            push.push(p[0], "{\"mps\":{\"title\":\"Mark\",\"content\":\"x\",\"display\":\"1\"},\"app-id\":1011,\"extra\":{\"handle_by_app\":\"1\","
                    + "\"title\":\"" + p[1] + "\",\"mark_id\":\"" + p[2] + "\"}}", false);
        }
        // Each notification keeps its own mark_id, so the second push did not overwrite the first
        // one's intent.
        assertEquals("3001", shadowOf(notification("Old post").contentIntent).getSavedIntent().getStringExtra("mark_id"));
        assertEquals("3008", shadowOf(notification("New post").contentIntent).getSavedIntent().getStringExtra("mark_id"));
    }
}
