/*
 * Request for the API's add path; BaseRequest supplies the token check, parameters, address and
 * answer routing.
 */
package com.weibo.e.mark.api;

import com.android.volley.RequestQueue;

/** The API's add call. */
public class AddRequest extends BaseRequest {
    public AddRequest(ApiCallback callback, RequestQueue queue, String accessToken) throws AccessTokenException {
        super(callback, queue, accessToken);
        setPath("add");
    }
}
