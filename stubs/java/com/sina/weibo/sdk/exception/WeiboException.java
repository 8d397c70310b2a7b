// Stand-in for the sign-in SDK's exception type (the SDK is not served).
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
