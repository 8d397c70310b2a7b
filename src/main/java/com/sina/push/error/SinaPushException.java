package com.sina.push.error;

/**
 * Base of the SDK's checked errors (a malformed packet, a failed handshake, a server error).
 */
public class SinaPushException extends Exception {

	public SinaPushException() {
		super();
	}

	public SinaPushException(String message) {
		super(message);
	}
}
