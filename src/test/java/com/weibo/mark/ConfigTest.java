/*
 * Exercises MainActivity's settings screen against the HTTP stub with the mark API, building on
 * AppTest's waitFor, which runs the main looper while the stub answers on other threads.
 * openSettings signs in as tok-1001, waits until five marks are stored locally, blanks the stored
 * nickname, opens the settings tab, and returns once the nickname reads 阿马. The tests cover the
 * user counts, cache size and clearing, the feedback mail, tab navigation, logout, the five-tap
 * traffic panel with day stepping, and external picture cache removal. A final test checks that a
 * picture fetched for the user's marks is counted once as mobile picture traffic.
 */
package com.weibo.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.storage.MarkDao;
import com.weibo.e.mark.util.MarkUtils;
import com.weibo.mark.activities.MainActivity;
import com.weibo.mark.activities.WelcomeActivity;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest extends AppTest {

    private MainActivity openSettings() {
        signedInAs("tok-1001");
        MainActivity main = startMain();
        // Five is one full first page from queryItems, so the first list load has stored its
        // marks.
        waitFor(() -> MarkDao.getInstance(context).queryItems(1).size() == 5);
        // The card first shows what the index list stored: blank that name, so that 阿马 shows once the
        // settings' own answer is applied (it resets the five-tap counter).
        context.getSharedPreferences("mark_user_info", Context.MODE_PRIVATE).edit().putString("mark_user_info_nickname", "").commit();
        main.findViewById(R.id.btnConfig).performClick();
        waitFor(() -> main.findViewById(R.id.nickname) != null && "阿马".equals(text(main.getWindow().getDecorView(), R.id.nickname)));
        return main;
    }

    private static String cacheSize(MainActivity main) {
        // The size text is the first child of the clear-cache row's right-hand layout.
        LinearLayout right = main.findViewById(R.id.configBtnClearCache).findViewById(R.id.wwbRightLayout);
        return ((TextView) right.getChildAt(0)).getText().toString();
    }

    @Test
    public void theCardShowsTheUserAndTheCacheClearsWithItsSizeShownBeforeAndAfter() throws Exception {
        File cache = StorageUtils.getOwnCacheDirectory(context, "atmark/cache");
        try (RandomAccessFile f = new RandomAccessFile(new File(cache, "picture"), "rw")) {
            // Creates a 3 MiB file in the cache folder, which the row shows as "3M" before
            // clearing and "0M" after.
            f.setLength(3 * 1024 * 1024);
        }
        MainActivity main = openSettings();
        View root = main.getWindow().getDecorView();
        assertEquals("7", text(root, R.id.markNum));
        assertEquals("2", text(root, R.id.markerNum));
        assertEquals("3M", cacheSize(main));
        main.findViewById(R.id.configBtnClearCache).performClick();
        assertEquals("0M", cacheSize(main));
        assertEquals(main.getString(R.string.txt_toast_cleaned), lastToast());

        main.findViewById(R.id.configBtnSendFeedback).performClick();
        // Feedback starts a SENDTO intent with a mailto URI.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // Opens the marker list, goes back, then returns to the index list, waiting for each
        // screen to be shown.
        main.findViewById(R.id.btnGoToMarkerListArea).performClick();
        waitFor(() -> main.findViewById(R.id.markMarkerList) != null && main.findViewById(R.id.markMarkerList).isShown());
        main.onBackPressed();
        waitFor(() -> main.findViewById(R.id.btnGoToIndex) != null && main.findViewById(R.id.btnGoToIndex).isShown());
        main.findViewById(R.id.btnGoToIndex).performClick();
        waitFor(() -> main.findViewById(R.id.markList) != null && main.findViewById(R.id.markList).isShown());
    }

    @Test
    public void logoutRevokesTheTokenClearsTheUserAndGoesBackToTheSignIn() throws Exception {
        MainActivity main = openSettings();
        main.findViewById(R.id.configBtnLogout).performClick();
        // Logout finishes the activity, so the test waits on isFinishing before reading the next
        // started activity.
        waitFor(main::isFinishing);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("quit_account", next.getStringExtra("intent_action"));
        // Token and nickname become empty strings rather than being removed; a removed key would
        // read as the "?" default.
        assertEquals("", context.getSharedPreferences("weibo_sso_login", Context.MODE_PRIVATE).getString("access_token", "?"));
        assertEquals("", context.getSharedPreferences("mark_user_info", Context.MODE_PRIVATE).getString("mark_user_info_nickname", "?"));
        assertEquals(0, MarkDao.getInstance(context).queryItems(1).size());
        // The API now rejects the old token.
        assertTrue(callApi("list?access_token=tok-1001").contains("error_code"));
    }

    @Test
    public void fiveTapsOpenTheDaysTrafficWhichStepsBackAndForthByDay() {
        // Stores 2048 bytes of type-3 traffic, which the panel shows as "2.0K" on the Wi-Fi line.
        MarkDao.getInstance(context).insertStaticData(3, new java.math.BigDecimal(2048));
        MainActivity main = openSettings();
        // Four taps plus a few frames do not open the panel; the fifth tap does.
        for (int i = 0; i < 4; i++) {
            main.findViewById(R.id.clickToOpenStaticArea).performClick();
        }
        settle();
        assertTrue(main.findViewById(R.id.staticDate) == null);
        main.findViewById(R.id.clickToOpenStaticArea).performClick();
        waitFor(() -> main.findViewById(R.id.staticDate) != null && main.findViewById(R.id.staticDate).isShown());
        View root = main.getWindow().getDecorView();
        String today = text(root, R.id.staticDate);
        String wifiText = main.getString(R.string.txt_used_text_traffic_by_wifi);
        assertEquals(wifiText + "2.0K", text(main.findViewById(R.id.staticTrafficFromWifi), R.id.wwbText));
        // On today the next-day button is invisible; after a step back it is visible.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.staticNextDay).getVisibility());

        main.findViewById(R.id.staticPrevDay).performClick();
        // The previous day shows 0B because the only row was inserted today.
        assertEquals(wifiText + "0B", text(main.findViewById(R.id.staticTrafficFromWifi), R.id.wwbText));
        assertTrue(!today.equals(text(root, R.id.staticDate)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.staticNextDay).getVisibility());
        main.findViewById(R.id.staticNextDay).performClick();
        assertEquals(today, text(root, R.id.staticDate));
        main.findViewById(R.id.staticPrevDay).performClick();
        // Today returns directly after a step back, showing today's 2.0K again.
        main.findViewById(R.id.staticToday).performClick();
        assertEquals(wifiText + "2.0K", text(main.findViewById(R.id.staticTrafficFromWifi), R.id.wwbText));
    }

    @Test
    public void clearingTheCacheTakesThePicturesAlsoFromExternalStorage() {
        // Mounted external storage and the write permission are set before the screen opens, so
        // the picture cache can use external storage.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = openSettings();
        waitFor(() -> ImageLoader.getInstance().getDiskCache().get("http://api.weibo.cn/atmark/pic/lake.png") != null);
        File lake = ImageLoader.getInstance().getDiskCache().get("http://api.weibo.cn/atmark/pic/lake.png");
        main.findViewById(R.id.configBtnClearCache).performClick();
        // Clearing removes lake.png's cached file from disk.
        assertTrue(!lake.exists());
    }

    @Test
    public void aPictureFetchedForMyMarksShowsAndCountsOnceAsMobilePictureTraffic() {
        MainActivity main = openSettings();
        ViewGroup pictures = ((ListView) main.findViewById(R.id.markList)).getChildAt(2).findViewById(R.id.multiImageView);
        waitFor(() -> ((BitmapDrawable) ((ImageView) pictures.getChildAt(0)).getDrawable()).getBitmap().getWidth() > 1); // post 3007's, not the 1x1 placeholder
        File lake = ImageLoader.getInstance().getDiskCache().get("http://api.weibo.cn/atmark/pic/lake.png");

        for (int i = 0; i < 5; i++) {
            main.findViewById(R.id.clickToOpenStaticArea).performClick();
        }
        waitFor(() -> main.findViewById(R.id.staticDate) != null && main.findViewById(R.id.staticDate).isShown());
        // Cell picture traffic equals exactly one cached file length, and the saved-by-cache line
        // stays 0B.
        assertEquals(main.getString(R.string.txt_used_image_traffic_by_cell) + MarkUtils.formatSize((int) lake.length()),
                text(main.findViewById(R.id.staticImageTrafficFromCell), R.id.wwbText));
        assertEquals(main.getString(R.string.txt_saved_image_traffic_by_cache) + "0B", text(main.findViewById(R.id.staticTrafficSaved), R.id.wwbText));
    }
}
