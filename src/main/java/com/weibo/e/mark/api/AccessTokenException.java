package com.weibo.e.mark.api;

/** Thrown when a request is built without an access token (the user is not signed in). */
public class AccessTokenException extends Exception {
    /**
     * Thrown by BaseRequest's constructor for a null or empty token.
     */
    public AccessTokenException() {
        super("access token is empty");
    }
}
