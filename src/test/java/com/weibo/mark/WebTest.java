/*
 * Robolectric tests of the web screens, run with BrowserShadow added. WebViewActivity loads its
 * load_url extra, shows the page title and follows links in the same view. A GIF picture in the
 * mark list opens GifWebViewActivity with its address and size, and that activity loads the GIF.
 * ListActivity's logout clears the stored token and finishes.
 */
package com.weibo.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.weibo.e.mark.atmark.ListActivity;
import com.weibo.e.mark.atmark.R;
import com.weibo.mark.activities.GifWebViewActivity;
import com.weibo.mark.activities.MainActivity;
import com.weibo.mark.activities.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stub.web.BrowserShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserShadow.class)
public class WebTest extends AppTest {

    @Test
    public void theWebViewLoadsItsAddressShowsThePageTitleAndCloses() {
        Intent intent = new Intent(context, WebViewActivity.class).putExtra("load_url", "http://weibo.cn/u/1002");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView view = web.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(view);
        assertEquals("http://weibo.cn/u/1002", page.getLastLoadedUrl());
        waitFor(() -> "旅行的猫".equals(text(web.getWindow().getDecorView(), R.id.tabIndicator))); // the page's title
        // Calling the client's shouldOverrideUrlLoading directly stands for a link tap; the
        // assertion shows the new address is loaded in this same view.
        page.getWebViewClient().shouldOverrideUrlLoading(view, "http://weibo.cn/u/1003");
        assertEquals("http://weibo.cn/u/1003", page.getLastLoadedUrl());
        web.findViewById(R.id.btnWebClose).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void aGifPictureOpensTheGifViewWithItsAddressAndSize() {
        signedInAs("tok-1001");
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.markList);
        waitFor(() -> list.getCount() == 8);
        list.setSelection(5); // post 3004, whose picture is a GIF
        waitFor(() -> list.getFirstVisiblePosition() == 5);
        ((ViewGroup) list.getChildAt(0).findViewById(R.id.markImageViewer)).getChildAt(0).performClick();
        Intent gif = shadowOf(main).getNextStartedActivity();
        assertEquals(GifWebViewActivity.class.getName(), gif.getComponent().getClassName());
        assertEquals("http://api.weibo.cn/atmark/pic/cat.gif", gif.getStringExtra("load_url"));
        // The size extras are read with a default of 0, so a missing width or height fails the
        // check instead of matching.
        assertEquals(200, gif.getIntExtra("gif_width", 0));
        assertEquals(150, gif.getIntExtra("gif_height", 0));
        GifWebViewActivity player = Robolectric.buildActivity(GifWebViewActivity.class, gif).setup().get();
        // The GIF is shown through HTML data loaded with a base URL, so the test checks that this
        // data names the file rather than checking a loaded URL.
        assertTrue(shadowOf((WebView) player.findViewById(R.id.gifWebView)).getLastLoadDataWithBaseURL().data.contains("cat.gif"));
    }

    @Test
    public void listActivityLogsOut() {
        signedInAs("tok-1001");
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        list.findViewById(R.id.logout).performClick();
        // The default "?" differs from the expected "", so the token key must remain with an empty
        // value; a removed key would read "?" and fail.
        assertEquals("", context.getSharedPreferences("weibo_sso_login", Context.MODE_PRIVATE).getString("access_token", "?"));
        assertEquals("退出账号成功", ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());
    }
}
