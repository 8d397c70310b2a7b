package com.weibo.e.mark.api;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Result of an API request, tagged with the request's action: onSuccess for an answer, onFailure for an
 * answer that carries an error_code, onVolleyError when no answer came, onException when it could not be read.
 */
public interface ApiCallback {
    /**
     * Volley delivers results on the main thread by default.
     */
    void onSuccess(String action, JSONObject response);

    /**
     * Any body with an error_code key lands here, whatever its value.
     */
    void onFailure(String action, JSONObject response);

    void onVolleyError(String action, VolleyError error);

    void onException(String action, Exception e);
}
