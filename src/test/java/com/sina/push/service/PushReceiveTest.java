/*
 * Feeds pushes from the stub server to a connected service and checks how each display type is
 * presented. This covers notifications with their icon, sound and texts, picture notifications,
 * dialogs, SMS and scheme activities, tap and dismiss intents, feedback frames, and package
 * downloads. Push JSON is built by small helpers. Notifications are found by inflating their
 * content views and reading the title view. Helpers poll with await because delivery is
 * asynchronous.
 */
package com.sina.push.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.push.datacenter.PushDbHelper;
import com.sina.push.response.PushDataPacket;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.push.PushStub;

@RunWith(RobolectricTestRunner.class)
public class PushReceiveTest extends PushTestBase {

    private static final String PICTURE = "http://mps.example/push/files/picture.png";

    /**
     * Builds the push JSON; content is inserted as is, so callers pass either a quoted string or a
     * picture object, and acts and extra are left out when null. For example, display 1, title
     * Hello and content "World" give mps.title Hello and mps.content World with app-id 1011.
     */
    private static String push(String display, String title, String content, String acts, String extra) {
        return "{\"mps\":{\"title\":\"" + title + "\",\"content\":" + content + ",\"display\":\"" + display + "\","
                + "\"icon\":\"queue_icon_weibo.png\",\"sound\":\"kakalib_scan.wav\",\"act-button\":\"Install\"},"
                + "\"app-id\":1011" + (acts == null ? "" : ",\"acts\":[" + acts + "]")
                + (extra == null ? "" : ",\"extra\":" + extra) + "}";
    }

    /**
     * A picture content object pointing at PICTURE; desc is the text shown beside the downloaded
     * image.
     */
    private static String picture(String desc) {
        return "{\"type\":\"image/png\",\"url\":\"" + PICTURE + "\",\"desc\":\"" + desc + "\"}";
    }

    /**
     * Resolves a resource id by name in the app package; getIdentifier returns 0 when there is
     * none.
     */
    private int res(String name, String type) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /**
     * Inflates the notification's custom content view into a throwaway parent, or returns null
     * when it has none.
     */
    private View shown(Notification n) {
        return n.contentView == null ? null : n.contentView.apply(app, new FrameLayout(app));
    }

    /** The posted notification whose view shows this title, once it is there. */
    private Notification notification(String title) throws Exception {
        // A one-element array lets the lambda hand the match out; await retries until a title
        // matches or 10 s pass.
        Notification[] found = new Notification[1];
        await("notification " + title, 10000, () -> {
            for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getAllNotifications()) {
                View v = shown(n);
                TextView t = v == null ? null : v.findViewById(res("notification_title", "id"));
                if (t != null && title.equals(t.getText().toString())) {
                    found[0] = n;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private AlertDialog dialog(String title) throws Exception {
        // Only the latest dialog is checked, so each dialog must be awaited before a later push
        // can show another one.
        await("dialog " + title, 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aPushIsAckedAndShownAsANotificationWithItsIconSoundAndTexts() throws Exception {
        connectService();
        push.push("n-1", push("1", "Hello", "\"World\"", null, null), true);
        // Code 18 is the ack, asked for because this push was sent with true; it carries the
        // message id and then the aid.
        PushStub.Reader ack = push.await(18, 5000).reader();
        assertEquals("n-1", ack.str());
        assertEquals("aid-1", ack.str());

        Notification n = notification("Hello");
        assertEquals("World", ((TextView) shown(n).findViewById(res("notification_content", "id"))).getText().toString());
        // The icon and sound names in the JSON map to the drawable and raw resources of the same
        // name without extension.
        assertEquals(res("queue_icon_weibo", "drawable"), n.icon);
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + res("kakalib_scan", "raw")), n.sound);
        assertNotNull(n.deleteIntent);
    }

    @Test
    public void seenIdsUnknownDisplaysAndUnaskedAcksAreKeptOutAndAppPushesAreHandedOver() throws Exception {
        // Putting old-1 into pushdata beforehand marks it as seen, so its repeat is dropped;
        // display 9 is unknown and dropped too, which leaves only new-2 to reach the app.
        ContentValues seen = new ContentValues();
        seen.put("msgid", "old-1");
        new PushDbHelper(app).getWritableDatabase().insert("pushdata", null, seen);
        connectService();
        push.push("old-1", push("1", "Old", "\"x\"", null, "{\"handle_by_app\":\"1\"}"), false);
        push.push("new-1", push("9", "Unknown", "\"x\"", null, null), false);
        push.push("new-2", push("1", "App", "\"x\"", null, "{\"handle_by_app\":\"1\"}"), false);
        await("push handed to the app", 5000, () -> broadcast(10001) != null);

        PushDataPacket handed = broadcast(10001).getParcelableExtra("KEY_MSG_MPS_PUSH_DATA");
        assertEquals("new-2", handed.msgId);
        // Exactly one 10001 broadcast: the seen and unknown pushes produce none.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getIntExtra("action", 0) == 10001).count());
        // the SDK shows none of them itself: the one notification is the app's (SDKMsgReceiver, on the main looper)
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app's notification is recognised by its read-or-close layout, and it must be the
        // only one with a content view.
        await("the app's notification", 5000, () -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> shown(n) != null));
        java.util.List<Notification> shownOnes = shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> shown(n) != null).collect(java.util.stream.Collectors.toList());
        assertEquals(1, shownOnes.size());
        assertEquals(res("notification_read_or_close", "layout"), shownOnes.get(0).contentView.getLayoutId());
        // All three pushes were sent with false, so no ack may arrive within 300 ms.
        assertNull("no ack asked", push.await(18, 300));
    }

    @Test
    public void aPictureNotificationShowsTheDownloadedBackground() throws Exception {
        connectService();
        // Display 6 with picture content gives a notification whose background is the downloaded
        // image and whose name text is desc.
        push.push("s-1", push("6", "Sale", picture("Today only"), "\"4,http://example.com/sale\"", null), false);
        View v = shown(notification("Sale"));
        assertEquals("Today only", ((TextView) v.findViewById(res("notification_name", "id"))).getText().toString());
        assertNotNull(((ImageView) v.findViewById(res("notification_background", "id"))).getDrawable());
    }

    @Test
    public void dialogPushesShowATextDialogAndAnImageDialog() throws Exception {
        connectService();
        push.push("d-1", push("2", "Notice", "\"Read me\"", null, null), false);
        assertEquals("Read me", shadowOf(dialog("Notice")).getMessage().toString());

        // Display 2 with picture content gives an image dialog whose message is desc.
        push.push("d-2", push("2", "Picture", picture("Look"), null, null), false);
        AlertDialog image = dialog("Picture");
        assertEquals("Look", shadowOf(image).getMessage().toString());
        assertTrue(shadowOf(image).getView() instanceof ImageView);
    }

    @Test
    public void smsAndSchemePushesStartTheirActivities() throws Exception {
        connectService();
        // Act sms,10086 opens an SMS composer to that number with the content as the body; act 5
        // starts an activity for the scheme URI.
        push.push("m-1", push("3", "Sms", "\"Call us\"", "\"sms,10086\"", null), false);
        await("sms composer", 10000, () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:10086"), sms.getData());
        assertEquals("Call us", sms.getStringExtra("sms_body"));

        push.push("k-1", push("7", "Scheme", "\"x\"", "\"5,myapp://open/1\"", null), false);
        await("scheme activity", 10000, () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Uri.parse("myapp://open/1"), shadowOf(app).getNextStartedActivity().getData());
    }

    /**
     * Fires the content intent, runs the main looper so the receiver can act, and returns the
     * activity that was started.
     */
    private Intent tapped(Notification n) throws Exception {
        n.contentIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tappingANotificationOpensWhatItsActsSay() throws Exception {
        connectService();
        // Act 2 names a component and passes the message id in an extra keyed by the app id; act 3
        // opens the market page for a package; act 4 opens a URL; no acts opens the app's launcher
        // activity.
        push.push("t-2", push("1", "Component", "\"x\"", "\"2,com.example.app,com.example.app.Main\"", null), false);
        push.push("t-3", push("1", "Market", "\"x\"", "\"3,com.example.app\"", null), false);
        push.push("t-4", push("1", "Page", "\"x\"", "\"4,http://example.com/page\"", null), false);
        push.push("t-0", push("1", "Plain", "\"x\"", null, null), false);

        Intent component = tapped(notification("Component"));
        assertEquals(new ComponentName("com.example.app", "com.example.app.Main"), component.getComponent());
        assertEquals("t-2", component.getStringExtra("key.notification.data.from.sina.mps.1011"));
        assertEquals(Uri.parse("market://details?id=com.example.app"), tapped(notification("Market")).getData());
        assertEquals(Uri.parse("http://example.com/page"), tapped(notification("Page")).getData());
        Intent launcher = tapped(notification("Plain"));
        assertTrue(launcher.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(app.getPackageName(), launcher.getComponent().getPackageName());
    }

    @Test
    public void tappingAPictureNotificationShowsItsImageDialog() throws Exception {
        connectService();
        // Act 6 on a picture notification opens an image dialog when tapped.
        push.push("p-6", push("1", "Gallery", picture("A picture"), "\"6\"", null), false);
        notification("Gallery").contentIntent.send();

        AlertDialog image = dialog("Gallery");
        assertTrue(shadowOf(image).getView() instanceof ImageView);
    }

    @Test
    public void dismissingSendsDeleteFeedbackAndClickFeedbackIsResentWhenAsked() throws Exception {
        connectService();
        push.push("f-1", push("1", "Feedback", "\"x\"", null, null), false);
        // Dismissing sends a code 29 frame carrying the message id.
        notification("Feedback").deleteIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("f-1", push.await(29, 5000).reader().str());

        // With clickResult 1 the stub answers the first click feedback (22) so that it is sent
        // again; the second answer clears it, so no third one arrives.
        push.clickResult = 1;
        command(606, "f-1");
        assertEquals("f-1", push.await(22, 5000).reader().str());
        assertEquals("resent", "f-1", push.await(22, 5000).reader().str());
        assertNull("cleared by the second answer", push.await(22, 500));
    }

    @Test
    public void confirmingAnImageDialogDownloadsThePackageAndOffersToInstallIt() throws Exception {
        connectService();
        // Act 6 with a URL and file name: confirming the dialog downloads the file to
        // Download/app.apk.
        push.push("a-1", push("2", "Update", picture("New version"),
                "\"6,http://mps.example/push/files/app.apk,app.apk\"", null), false);
        dialog("Update").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        File apk = new File(Environment.getExternalStorageDirectory(), "Download/app.apk");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the notification's content intent has data, which the install intent
        // carries.
        await("install notification", 10000, () -> shadowOf(nm).getNotification(android.R.drawable.ic_menu_camera) != null
                && shadowOf(nm).getNotification(android.R.drawable.ic_menu_camera).contentIntent != null
                && shadowOf(shadowOf(nm).getNotification(android.R.drawable.ic_menu_camera).contentIntent)
                        .getSavedIntent().getData() != null);
        // The downloaded bytes must match the stub's file exactly.
        assertArrayEquals(Files.readAllBytes(new File("stubs/push/app.apk").toPath()), Files.readAllBytes(apk.toPath()));
        Notification done = shadowOf(nm).getNotification(android.R.drawable.ic_menu_camera);
        Intent install = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("app.apk", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void eachOfTwoPictureNotificationsOpensItsOwnDialog() throws Exception {
        connectService();
        push.push("p-1", push("1", "First", picture("One"), "\"6\"", null), false);
        notification("First");
        push.push("p-2", push("1", "Second", picture("Two"), "\"6\"", null), false);
        notification("Second").contentIntent.send();
        dialog("Second");

        push.push("p-3", push("6", "Third", picture("Three"), "\"6\"", null), false);
        notification("Third");
        push.push("p-4", push("6", "Fourth", picture("Four"), "\"6\"", null), false);
        notification("Fourth").contentIntent.send();
        dialog("Fourth");
    }

    @Test
    public void tappingANotificationWithAnUnknownActOpensTheApp() throws Exception {
        connectService();
        // Act 9 is not a known act, so tapping falls back to the launcher activity.
        push.push("t-9", push("1", "Odd", "\"x\"", "\"9\"", null), false);
        assertTrue(tapped(notification("Odd")).hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void aDownloadTheServerRefusesEndsWithAMessageAndNoProgressLeft() throws Exception {
        connectService();
        // The stub refuses gone.apk, so the download must end with the failure toast and no
        // notification left under that id.
        push.push("a-2", push("2", "Gone", picture("Old version"),
                "\"6,http://mps.example/push/files/gone.apk,gone.apk\"", null), false);
        dialog("Gone").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        await("failure message", 10000, () -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(android.R.drawable.ic_menu_camera));
    }
}
