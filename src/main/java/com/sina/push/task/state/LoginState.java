/*
 * Opens the long-lived socket to the aid and port that ConnectionState stored on SocketPushTask,
 * sends a login message and reads one reply. On result 0, the socket stays in
 * SocketPushTask.connection for later states and the task moves to connectedState. A rejected
 * login or any caught error closes the socket, moves the task to idleState and returns a non-zero
 * code.
 */
package com.sina.push.task.state;

import com.sina.push.error.PushException;
import com.sina.push.error.SinaPushException;
import com.sina.push.message.BaseLoginMessage;
import com.sina.push.message.LoginMessage;
import com.sina.push.model.EventRecord;
import com.sina.push.packet.codec.Packet;
import com.sina.push.packet.codec.SocketManager;
import com.sina.push.parse.BinMessageParser;
import com.sina.push.response.BasePacket;
import com.sina.push.response.LoginPacket;
import com.sina.push.task.SocketPushTask;
import com.sina.push.util.Logger;
import com.sina.push.util.PushConfig;
import com.sina.push.util.PushUtils;

import java.io.IOException;
import java.net.UnknownHostException;

public class LoginState implements TaskState {

	private SocketPushTask service;

	private PushConfig config;

	private EventRecord loginInfo;

	public LoginState(SocketPushTask manager) {
		this.service = manager;
		this.config = SocketPushTask.getConfig();
		this.loginInfo = new EventRecord();
	}

	private void disconnect() {
		if (service.connection != null) {
			service.connection.shutDownConnection();
		}
	}

	@SuppressWarnings("all")
	@Override
	public final int execute() {
		Logger.info("PushTask.LoginState");
		int result;
		loginInfo.name = "5";
		long lTimeInNanos = System.nanoTime();
		try {
			// The socket is stored on the shared task so it outlives this call and the following
			// states can use it.
			service.connection = new SocketManager(service.aid, service.port,
					service.service, SocketPushTask.isProxy());
			String lGdid = config.getGdid();
			PushConfig lConfig = config;
			// The app version is read from preferences once, with "" as the default, and then
			// cached in settings.
			if (lConfig.settings.appVersion == null) {
				lConfig.settings.appVersion = lConfig.preferences.getString("key.app.version", "");
			}
			String lAppVersion = lConfig.settings.appVersion;
			BaseLoginMessage lLoginMsg;
			// create an UID pushRequest
			if (PushUtils.isInUidRange(service.service)){
                lLoginMsg = new BaseLoginMessage(lGdid, Integer.parseInt(config.getAppId()), config.getAid());
            // common pushRequest
			}else {
                lLoginMsg = new LoginMessage(lGdid,
                        Integer.parseInt(config.getAppId()), config.getAid(),
                        lAppVersion);
            }

			Logger.info("發出登錄消息::" + lLoginMsg);

			Packet reqPackage = lLoginMsg.encode();
			loginInfo.up = reqPackage.getLength();
			Packet respPackage = service.connection.sendMessage(reqPackage);
			loginInfo.down = respPackage.getLength();
			BasePacket lBasePacket = BinMessageParser.parse(respPackage);
			Logger.debug("接收登錄消息::" + respPackage);

			// The reply is cast to LoginPacket. Only result 0 counts as success, and any other
			// result closes the socket and returns 33.
			if (((LoginPacket) lBasePacket).result == 0) {
				service.state = service.connectedState;
				result = 0;

				// 记录登录成功的时间
				loginInfo.duration = (System.nanoTime() - lTimeInNanos) / 1000000;
				// The login duration in milliseconds and the request and reply sizes are logged,
				// but only on success.
				service.reporter
						.writeLogAsync(loginInfo.name, config.getAid(),
								PushConfig.getInstance(service.service)
										.getNetworkType().toString(),
								String.valueOf(loginInfo.duration),
								String.valueOf(loginInfo.up),
								String.valueOf(loginInfo.down));

			} else {
				disconnect();
				service.state = service.idleState;
				result = 33;
			}
		} catch (UnknownHostException e) {
			// UnknownHostException is caught before IOException because it is a subclass; this
			// order makes a host lookup failure return 49 rather than 48.
			disconnect();
			service.reporter.logException(e, "LoginState");
			service.state = service.idleState;
			result = 49;
		} catch (PushException e) {
			// Message parse errors, I/O errors and data errors all close the socket, move the task
			// to idle and return 48.
			disconnect();
			Logger.errorWithStack("LoginState: msg purse Error", e);
			service.reporter.writeLogAsync("14",
					LoginState.class.getName(), "request", e.getMessage());
			service.state = service.idleState;
			result = 48;

		} catch (IOException e) {
			disconnect();
			Logger.errorWithStack("LoginState: io Error", e);
			service.reporter.logException(e, "LoginState");
			service.state = service.idleState;
			result = 48;

		} catch (SinaPushException e) {
			disconnect();
			Logger.errorWithStack("LoginState: Data Error", e);
			service.state = service.idleState;
			result = 48;
		}
		return result;
	}

}
