/*
 * Request for the API's delete path; the token check, parameters, address and answer routing come
 * from BaseRequest.
 */
package com.weibo.e.mark.api;

import com.android.volley.RequestQueue;

/** The API's delete call. */
public class DeleteRequest extends BaseRequest {
    public DeleteRequest(ApiCallback callback, RequestQueue queue, String accessToken) throws AccessTokenException {
        super(callback, queue, accessToken);
        setPath("delete");
    }
}
