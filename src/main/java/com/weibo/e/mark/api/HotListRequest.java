/*
 * Request aimed at the API's hot_list path; BaseRequest adds the token, builds the query and
 * routes answers.
 */
package com.weibo.e.mark.api;

import com.android.volley.RequestQueue;

/** The API's hot_list call. */
public class HotListRequest extends BaseRequest {
    public HotListRequest(ApiCallback callback, RequestQueue queue, String accessToken) throws AccessTokenException {
        super(callback, queue, accessToken);
        setPath("hot_list");
    }
}
