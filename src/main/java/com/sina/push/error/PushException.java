/*
 * Signals a push failure, with or without a message; adds no state.
 */
package com.sina.push.error;

public final class PushException extends SinaPushException
{
	public PushException()
	{
		super();
	}

	public PushException(String message)
	{
		super(message);
	}
}
