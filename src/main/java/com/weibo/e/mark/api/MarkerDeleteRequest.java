/*
 * Request for the API's marker_delete path; token check, query building and answer routing are all
 * inherited from BaseRequest.
 */
package com.weibo.e.mark.api;

import com.android.volley.RequestQueue;

/** The API's marker_delete call. */
public class MarkerDeleteRequest extends BaseRequest {
    public MarkerDeleteRequest(ApiCallback callback, RequestQueue queue, String accessToken) throws AccessTokenException {
        super(callback, queue, accessToken);
        setPath("marker_delete");
    }
}
