/*
 * Builds and sends one GET call to the mark API through a Volley queue. The constructor refuses a
 * missing token and stores it as the first query parameter. Callers then add parameters, set
 * action and optionally useFullUrl, and call send. send builds the address from path and
 * parameters and routes the answer to one of the four ApiCallback methods, tagged with action.
 */
package com.weibo.e.mark.api;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One call of the mark API: the path under the API's address (or, with useFullUrl, the whole address
 * without its scheme), the parameters and the access token, answered to the callback under action.
 */
public class BaseRequest {
    static final String API_URL = "http://api.weibo.cn/atmark/";

    public String action = "default";
    public boolean useFullUrl = false;
    private final ApiCallback callback;
    private final RequestQueue queue;
    /**
     * Insertion order is the query order, so access_token always comes first; putting a key again
     * replaces its value in its old place.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private String path = "";

    public BaseRequest(ApiCallback callback, RequestQueue queue, String accessToken) throws AccessTokenException {
        // A null or empty token fails here, before any field is set, so no request is ever built
        // without one.
        if (accessToken == null || accessToken.length() == 0) {
            throw new AccessTokenException();
        }
        this.callback = callback;
        this.queue = queue;
        params.put("access_token", accessToken);
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String buildUrl() {
        // Example: path list with params access_token=a b and page=2 gives the API address plus
        // list?access_token=a+b&page=2; only values are encoded, keys go in as they are.
        StringBuilder url = new StringBuilder(useFullUrl ? "http://" + path : API_URL + path);
        char sep = '?';
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                url.append(sep).append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                sep = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
        return url.toString();
    }

    public void send() {
        // Captured now, so changing action after send does not change the tag the callbacks get.
        final String tag = action;
        queue.add(new StringRequest(buildUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                JSONObject json;
                try {
                    json = new JSONObject(body);
                } catch (Exception e) {
                    callback.onException(tag, e);
                    return;
                }
                if (json.has("error_code")) {
                    callback.onFailure(tag, json);
                } else {
                    callback.onSuccess(tag, json);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onVolleyError(tag, error);
            }
        }));
    }
}
