/*
 * Request holding a token given at construction, with type code 1005.
 */
package com.sina.push.service.request;

public final class PushTokenRequest extends BaseRequest {

    public PushTokenRequest(String token) {
        this.token = token;
        type = 1005;
    }

    private String token;
}
