// Stand-in for the sign-in SDK's authorize call (the SDK is not served): instead of the SDK's sign-in page it
// asks the token endpoint at http://api.weibo.com/oauth2/access_token (stubs/hosts points it at the API
// stand-in) for the app key's token, then reports the result to the listener on the main thread.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.exception.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.json.JSONObject;

public class WeiboAuth {
    private final String appKey;

    /**
     * This takes only the app key. The SDK's constructor also takes a context, redirect URL and
     * scope.
     */
    public WeiboAuth(String appKey) {
        this.appKey = appKey;
    }

    public void authorize(final WeiboAuthListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(
                        "http://api.weibo.com/oauth2/access_token?client_id=" + appKey).openConnection();
                c.setRequestMethod("POST");
                InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                JSONObject json = new JSONObject(out.toString("UTF-8"));
                Bundle values = new Bundle();
                for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String k = it.next();
                    values.putString(k, json.optString(k));
                }
                main.post(() -> listener.onComplete(values));
            } catch (Exception e) {
                main.post(() -> listener.onWeiboException(new WeiboException(e.toString())));
            }
        }).start();
    }
}
