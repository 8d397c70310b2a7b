/*
 * Request for the API's marker_list path; callers add parameters, and BaseRequest builds, sends
 * and routes the call.
 */
package com.weibo.e.mark.api;

import com.android.volley.RequestQueue;

/** The API's marker_list call. */
public class MarkerListRequest extends BaseRequest {
    public MarkerListRequest(ApiCallback callback, RequestQueue queue, String accessToken) throws AccessTokenException {
        super(callback, queue, accessToken);
        setPath("marker_list");
    }
}
