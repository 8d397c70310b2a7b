/*
 * Request aimed at the API's hot_delete path; parameters, token and answer handling all come from
 * BaseRequest.
 */
package com.weibo.e.mark.api;

import com.android.volley.RequestQueue;

/** The API's hot_delete call. */
public class HotDeleteRequest extends BaseRequest {
    public HotDeleteRequest(ApiCallback callback, RequestQueue queue, String accessToken) throws AccessTokenException {
        super(callback, queue, accessToken);
        setPath("hot_delete");
    }
}
