/*
 * Request for the API's explore path; BaseRequest holds the token, builds the address and routes
 * the answer.
 */
package com.weibo.e.mark.api;

import com.android.volley.RequestQueue;

/** The API's explore call. */
public class ExploreRequest extends BaseRequest {
    public ExploreRequest(ApiCallback callback, RequestQueue queue, String accessToken) throws AccessTokenException {
        super(callback, queue, accessToken);
        setPath("explore");
    }
}
