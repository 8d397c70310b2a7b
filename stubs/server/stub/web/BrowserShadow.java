// Stand-in for the device's web engine, which Robolectric's WebView lacks: loadUrl fetches the page over
// HTTP (from the stand-ins), and then, as a browser does, the page's title is the WebView's title and is
// reported to its WebChromeClient. Tests use it with @Config(shadows = BrowserShadow.class).
package stub.web;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class BrowserShadow extends ShadowWebView {
    @RealObject
    private WebView page;
    private String title;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        String html;
        // Fetches the page on the calling thread, whereas a real WebView's loadUrl returns before
        // loading.
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            html = "";
        }
        Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(html);
        String found = m.find() ? m.group(1) : url;
        new Handler(Looper.getMainLooper()).post(() -> {
            title = found;
            if (getWebChromeClient() != null) {
                getWebChromeClient().onReceivedTitle(page, found);
            }
        });
    }

    @Implementation
    @Override
    protected String getTitle() {
        return title;
    }
}
