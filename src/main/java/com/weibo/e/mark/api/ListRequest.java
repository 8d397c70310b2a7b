/*
 * Request for the API's list path; the token, query and answer routing are inherited from
 * BaseRequest.
 */
package com.weibo.e.mark.api;

import com.android.volley.RequestQueue;

/** The API's list call. */
public class ListRequest extends BaseRequest {
    public ListRequest(ApiCallback callback, RequestQueue queue, String accessToken) throws AccessTokenException {
        super(callback, queue, accessToken);
        setPath("list");
    }
}
