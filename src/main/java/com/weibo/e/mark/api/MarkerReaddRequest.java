/*
 * Request for the API's marker_readd path; callers add parameters, and BaseRequest checks the
 * token, sends and routes answers.
 */
package com.weibo.e.mark.api;

import com.android.volley.RequestQueue;

/** The API's marker_readd call. */
public class MarkerReaddRequest extends BaseRequest {
    public MarkerReaddRequest(ApiCallback callback, RequestQueue queue, String accessToken) throws AccessTokenException {
        super(callback, queue, accessToken);
        setPath("marker_readd");
    }
}
