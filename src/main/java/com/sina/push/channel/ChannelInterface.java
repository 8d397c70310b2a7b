/*
 * A push channel's lifecycle: start, take commands, then stop.
 */
package com.sina.push.channel;

import com.sina.push.model.Command;

public interface ChannelInterface {
	void start();

	void onCommand(Command command);

	void stop();
}
