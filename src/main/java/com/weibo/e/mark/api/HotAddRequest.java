/*
 * Request for the API's hot_add path; everything else, from token check to answer routing, is
 * BaseRequest's.
 */
package com.weibo.e.mark.api;

import com.android.volley.RequestQueue;

/** The API's hot_add call. */
public class HotAddRequest extends BaseRequest {
    public HotAddRequest(ApiCallback callback, RequestQueue queue, String accessToken) throws AccessTokenException {
        super(callback, queue, accessToken);
        setPath("hot_add");
    }
}
