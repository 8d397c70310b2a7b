/*
 * Request for the API's search path; parameters are added by callers, the rest is done by
 * BaseRequest.
 */
package com.weibo.e.mark.api;

import com.android.volley.RequestQueue;

/** The API's search call. */
public class SearchKeywordRequest extends BaseRequest {
    public SearchKeywordRequest(ApiCallback callback, RequestQueue queue, String accessToken) throws AccessTokenException {
        super(callback, queue, accessToken);
        setPath("search");
    }
}
