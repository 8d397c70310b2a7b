/*
 * Carries a server error pair; its message shows the pair's key as code and value as reason.
 */
package com.sina.push.error;

import com.sina.push.response.StringPair;

public final class ServerErrorException extends SinaPushException
{
	private StringPair response;

	public ServerErrorException()
	{
		super();
	}

	public ServerErrorException(StringPair response)
	{
		super("Error Code:" + response.key + ",Reason:" + response.value);
		this.response = response;
	}
}
