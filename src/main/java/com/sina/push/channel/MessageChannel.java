package com.sina.push.channel;

import com.sina.push.model.Command;
import com.sina.push.service.SinaPushService;

/**
 * Routes the service's commands to the MPS channel: starts it on the first command, hands each
 * command on in the caller's thread (so answers written into the command are there on return), and
 * stops it on 501.
 */
public final class MessageChannel {

	private final ChannelInterface channel;
	private boolean started = false;

	public MessageChannel(SinaPushService service) {
		channel = new MpsChannel(service);
	}

	/**
	 * Synchronized so the started flag and the start/stop calls stay in step when commands come
	 * from several threads.
	 */
	public synchronized void send(Command command) {
		// A 501 that arrives before any other command is dropped, and start is never called for
		// it.
		if (command.cmdCode == 501) {
			if (started) {
				started = false;
				channel.stop();
			}
			return;
		}
		if (!started) {
			started = true;
			channel.start();
		}
		channel.onCommand(command);
	}
}
