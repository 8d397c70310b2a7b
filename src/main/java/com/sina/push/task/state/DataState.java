/*
 * Keeps the open push socket in SocketPushTask.connection alive and handles everything the server
 * sends on it until the server closes it or an error occurs. It first sends one heartbeat,
 * schedules the repeating alarm 2 and cancels alarm 5, then loops reading a raw frame, decoding
 * and parsing it, and branching on the packet type. Heartbeats adjust the interval, push messages
 * are de-duplicated, queued to the MessageDispatcher and acknowledged, click results settle
 * pendingMessages, action commands change the log flag or are forwarded, and wesync data is
 * broadcast. However execute ends, the finally block cancels alarm 2, closes the socket and
 * schedules alarm 5 ten minutes ahead.
 */
package com.sina.push.task.state;

import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sina.push.error.PushException;
import com.sina.push.error.SinaPushException;
import com.sina.push.message.ActionMessage;
import com.sina.push.message.ClickFeedbackMessage;
import com.sina.push.message.PushAckMessage;
import com.sina.push.model.ActionResult;
import com.sina.push.model.ControlInfo;
import com.sina.push.model.WesyncData;
import com.sina.push.packet.codec.Packet;
import com.sina.push.packet.codec.PacketBuilder;
import com.sina.push.packet.codec.SocketManager;
import com.sina.push.parse.BinMessageParser;
import com.sina.push.parse.PushDataParser;
import com.sina.push.response.ActionPacket;
import com.sina.push.response.BasePacket;
import com.sina.push.response.ClickMsgPacket;
import com.sina.push.response.CloseWaitPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.response.PushDataPacket;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.response.WesyncMsgPacket;
import com.sina.push.service.MessageDispatcher;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.request.PushDataRequest;
import com.sina.push.task.PushTaskController;
import com.sina.push.task.SocketPushTask;
import com.sina.push.util.LogWriter;
import com.sina.push.util.Logger;
import com.sina.push.util.PushConfig;
import com.sina.push.util.PushUtils;

import java.io.IOException;

public class DataState implements TaskState{
	private SocketPushTask service;
	private PushTaskController controller;
	private PushConfig config;
	private LogWriter reporter;
	private PushAlarmManager alarmManager;
	
	public DataState(SocketPushTask manager){
		this.service = manager;
		this.controller = manager.manager;
		this.config = SocketPushTask.getConfig();
		this.reporter = manager.reporter;
		this.alarmManager = manager.service.alarmManager;
	}
	/**
	 * Called from several catches and again in finally, so shutDownConnection can run twice on the
	 * same socket.
	 */
	private void disconnect() {
		if (service.connection != null) {
			service.connection.shutDownConnection();
		}
	}
	@SuppressWarnings("all")
	@Override
	public final int execute() {
		Logger.info("PushTask.DataState");
		// The value 1 is returned only when the loop ends through InterruptedException; every
		// other exit returns its own code.
		int result = 1;
		// For app id "1004", each run first broadcasts an ActionResult (action 10008, code 1). It
		// names "SwitchUser" once after a user switch, clearing the flag, and "openChannel"
		// otherwise.
		if ("1004".equals(config.getAppId())) {
			ActionResult actionResult = new ActionResult();
			if (service.switchUser) {
				actionResult.action = "SwitchUser";
				service.switchUser = false;
			} else {
				actionResult.action = "openChannel";
			}
			actionResult.resultCode = 1;
			Intent intent = new Intent();
			intent.putExtra("action", 10008);
			intent.putExtra("KEY_MSG_ACTION_SWITCH_CHANNEL",
					actionResult);
			intent.setAction("com.sina.push.msg.broadcast." + config.getAppId());
			service.service.sendBroadcast(intent);
		}
		reporter.writeLogAsync("6",PushConfig.getInstance(service.service).getNetworkType().toString());
		try {
			//发送一个心跳，以便得到心跳间隔
			service.sendHeartBeat();

			// Alarm定时发送心跳包
			long lFirstInterval = SystemClock.elapsedRealtime() ;
			// The repeat period is heartBeatInterval, and the first trigger time is now.
			long lNextAlarm = service.heartBeatInterval;
			service.updateHeartBeatAlarm(lFirstInterval);//update heart beat alarm time
			alarmManager.registerAlarm(2, lNextAlarm, lFirstInterval);
			alarmManager.cancelAlarm(5);
			//cancel check heartbeat alarm
			// 记录请求时刻的时间戳
			service.attemptTime = System.nanoTime();
			// 循环读取长连接数据并进行解析
			while (true) {
				// Reset on every pass so a value from an earlier action packet is not reused.
				int actionData = -1;
				Logger.info("循环读取长连接数据并进行解析");

				SocketManager lConnection = service.connection;
				// An empty frame is turned into an IOException, which ends the loop through the
				// IOException catch and returns 48.
				byte[] binMessage = lConnection.readRawData();
				if (binMessage.length <= 0) {
					IOException lReadError = new IOException("readBinMessage raw is null");
					LogWriter.getInstance(lConnection.context).logException(lReadError, "readBinMessage raw is null");
					throw lReadError;
				}
				PushUtils.logBytes("接收到消息::",binMessage);
				// A parse failure raises PushException, which returns 80 without changing
				// service.state; the finally block still closes the socket.
				Packet respPackage = lConnection.decodeMessage(binMessage);
				BasePacket lBasePacket = BinMessageParser.parse(respPackage);
				Logger.info("接收到數據包::"+lBasePacket);
				// Every packet, whatever its type, is logged with the aid and its length.
				String msg = "weibo://"+service.aid+"/"+respPackage.getLength();
				Logger.info("记录push数据-->" + msg);
				reporter.writeLogAsync(msg);
				if (lBasePacket instanceof HeartBeatPacket){
					Logger.verbose("PushTask.DataState.receiveHeartBeat");
					// The heartbeat alarm time is refreshed from the moment this packet arrived.
					service.updateHeartBeatAlarm(SystemClock.elapsedRealtime());
					if (service != null) {
						SocketPushTask task = service;
						HeartBeatPacket lHeartBeat = (HeartBeatPacket) lBasePacket;
						task.cancelHeartBeatTimer();
						task.reporter.writeLogAsync("17", SocketPushTask.config.getAid(),
								SocketPushTask.config.getAppId(),
								String.valueOf(task.networkState != null ? task.networkState.getType() : 18),
								String.valueOf(lHeartBeat.sequence));
						// The server sends the interval in seconds, so 270 becomes 270000 ms.
						// Alarm 2 is cancelled and re-registered to fire first at now plus the
						// interval only when the value differs from the current one; an equal
						// value leaves the schedule untouched.
						long lInterval = lHeartBeat.interval * 1000;
						if (task.heartBeatInterval != lInterval) {
							Logger.info("previous=" + task.heartBeatInterval + ",server set HB inteval= " + lInterval);
							task.heartBeatInterval = lInterval;
							task.alarmScheduler.cancelAlarm(2);
							long lNow = SystemClock.elapsedRealtime();
							long lNextTime = task.heartBeatInterval + lNow;
							task.alarmScheduler.registerAlarm(2, task.heartBeatInterval, lNextTime);
						}
					}
				}else if (lBasePacket instanceof PushMsgPacket) {
					PushMsgPacket lMsg = (PushMsgPacket)lBasePacket;
					SinaPushService lPushService = service.service;
					Logger.info("---RECV A\u3000PUSH\u3000MSG---");
					try {
						// Parse and queueing errors are caught and printed, so a bad message
						// neither ends the loop nor skips the ack below.
						PushDataPacket packet = PushDataParser.parse(lMsg.msgId, lMsg.data);
						String lMsgId = lMsg.msgId;
						MessageDispatcher dispatcher = lPushService.messageDispatcher;
						boolean exists;
						// A null or empty id is never treated as a duplicate. A new id is recorded
						// in pushIds before queuing, so a resend with the same id, such as "m1"
						// arriving twice, is skipped the second time.
						if (!TextUtils.isEmpty(lMsgId)) {
							if (dispatcher.pushIds.contains(lMsgId)) {
								exists = true;
							} else {
								dispatcher.addPushId(lMsgId);
								exists = false;
							}
						} else {
							exists = false;
						}
						if (exists) {
							Logger.info("Message [id=" + lMsgId + "] exists, No need to insert!");
						} else {
							PushDataRequest request = new PushDataRequest();
							request.msgId = String.valueOf(packet.msgId);
							request.packet = packet;
							Logger.verbose("--SinaPushService-insertMessage---");
							try {
								// The request is queued only if the dispatcher and its queue
								// exist, and the dispatcher is started if it is not already
								// running.
								if (lPushService.messageDispatcher != null) {
									MessageDispatcher lDispatcher = lPushService.messageDispatcher;
									if (lDispatcher.messageQueue != null) {
										Logger.debug("MessageReceiveHandler->insertMessage:[type=" + request.type + "]");
										lDispatcher.messageQueue.add(request);
										if (!lDispatcher.isRunning) {
											lDispatcher.start();
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The ack goes out whenever needAck is 1, even for a duplicate or an
					// unparsable message. It is a type-18 packet carrying msgId and aid, sent with
					// sendMessageOnly rather than the request/reply sendMessage.
					if (1 == lMsg.needAck) {
						PushAckMessage ack = new PushAckMessage(String.valueOf(lMsg.msgId), config.getAid());
						try {
							byte encryptFlag = (byte) SocketManager.encryptFlag;
							byte sequenceNo = (byte) SocketManager.sequenceNo++;
							PacketBuilder ackBuilder = new PacketBuilder(encryptFlag, (byte) 18, sequenceNo);
							ackBuilder.writeString(ack.msgId).writeString(ack.aid);
							Packet ackPacket = ackBuilder.build();
							service.connection.sendMessageOnly(ackPacket);
							Logger.debug("socket->send: " + ack);
							if (lBasePacket != null) {
								reporter.writeLogAsync("7", lMsg.msgId, config.getAid(),
										String.valueOf(ackPacket.getLength()), String.valueOf(lBasePacket.sequence));
							}
						} catch (IOException e) {
							// Rethrown so the outer IOException catch closes the socket and
							// returns 48.
							throw e;
						}
					}
					service.updateHeartBeatAlarm(SystemClock.elapsedRealtime());
				}else if (lBasePacket instanceof CloseWaitPacket){
					Logger.info("接收离线包！");
					// The code from handleOfflinePacket is returned, and the finally block still
					// runs afterwards.
					return handleOfflinePacket(lBasePacket);
				} else if (lBasePacket instanceof ClickMsgPacket) {
					ClickMsgPacket clickFeedBack = (ClickMsgPacket) lBasePacket;
					Logger.debug("ClickFeedBack received result : " + clickFeedBack.result);
					// Result 0 drops the pending entry. Result 1 removes it and resends it through
					// sendClickFeedback. Any other result leaves the map unchanged.
					if (0 == clickFeedBack.result) {
						if (service.pendingMessages.containsKey(clickFeedBack.msgId)) {
							service.pendingMessages.remove(clickFeedBack.msgId);
							Logger.debug("ClickFeedBack received result = 0 and remove msgid from hashMap. ");
						}
					} else if (1 == clickFeedBack.result) {
						if (service.pendingMessages.containsKey(clickFeedBack.msgId)) {
							ClickFeedbackMessage clickFeedbackMessage = (ClickFeedbackMessage) service.pendingMessages.get(clickFeedBack.msgId);
							service.pendingMessages.remove(clickFeedBack.msgId);
							service.sendClickFeedback(clickFeedbackMessage);
						}
					}

				} else if (lBasePacket instanceof ActionPacket) {
					ActionPacket action = (ActionPacket) lBasePacket;
					// Types up to 100 are handled here, but only type 1 is acted on; types above
					// 100 are forwarded to the app as a ControlInfo broadcast with action 10004.
					if (action.type <= 100) {
						//LOG开关控制指令
						if (action.type == 1) {
							actionData = action.value;
							int lFlag = actionData;
							PushConfig lConfig = config;
							// Only 0, 1 and 2 are accepted, and the flag is written to settings
							// and committed to preferences only when it differs from the current
							// value.
							if ((lFlag == 0 || lFlag == 1 || lFlag == 2)
									&& lConfig.settings.commandLoggable != lFlag) {
								lConfig.settings.commandLoggable = lFlag;
								lConfig.preferences.edit().putInt("key.command.loggable", lFlag).commit();
							}
							int res = config.getCommandLoggable();
							Logger.verbose("setCommandLoggableFlag Result = " + res);
							// The stored flag is read back: mismatch is 0 when it equals the
							// request. A request of 5 is rejected, so a stored 1 stays and
							// mismatch is 1.
							int mismatch;
							if (lFlag == res) {
								mismatch = 0;
							} else {
								mismatch = 1;
							}
							//send the ack of the command to push server
							ActionMessage actionAck = new ActionMessage(action.type, actionData, mismatch);
							try {
								byte encryptFlag = (byte) SocketManager.encryptFlag;
								byte sequenceNo = (byte) SocketManager.sequenceNo++;
								// The ack is a type-28 packet with three 2-byte ints in the order
								// type, value, mismatch.
								PacketBuilder packageBuilder = new PacketBuilder(encryptFlag, (byte) 28,sequenceNo);
								packageBuilder.writeInt(actionAck.type,2)
										      .writeInt(actionAck.value,2)
										      .writeInt(actionAck.mismatch,2);
								Packet req = packageBuilder.build();
								service.connection.sendMessageOnly(req);
								Logger.debug("socket->send: " + actionAck);
								//write log for actionMessage
								reporter.writeLogAsync("16","ActionMessage",String.valueOf(req),String.valueOf(action.sequence));

							} catch (IOException e) {
								throw e;
							}
						}
					} else {
						// pass to client
						Logger.debug("控制指令大于100，透传给客户端处理");
						ControlInfo controlInfo = new ControlInfo();
						controlInfo.type = action.type;
						controlInfo.value = action.value;
						Intent intent = new Intent();
						intent.putExtra("action",10004);
						intent.putExtra("KEY_MSG_COMMAND_INFO", controlInfo);
						intent.setAction("com.sina.push.msg.broadcast." + config.getAppId());
						service.service.sendBroadcast(intent);
					}
				} else if (lBasePacket instanceof WesyncMsgPacket) {
					//check message is push from wesync server
					if ("1004".equals(config.getAppId())){
						WesyncMsgPacket lWesyncPacket = (WesyncMsgPacket) lBasePacket;
						SinaPushService mPushService = controller.pushService;
						Logger.debug("PUSH SERVICE---RECV A WESYNC PACKET---");
						WesyncData mWesyncData = new WesyncData();
						mWesyncData.data = lWesyncPacket.downData;
						Intent intent = new Intent();
						intent.putExtra("action",10005);
						intent.putExtra("KEY_MSG_WESYNC_DATA",mWesyncData);
						intent.setAction("com.sina.push.msg.broadcast." + mPushService.pushConfig.getAppId());
						mPushService.sendBroadcast(intent);
						Logger.debug("Wesync packet: data="+mWesyncData.data+", logid="+lWesyncPacket.logId);
					}
				}

			}
		} catch (InterruptedException e) {
			// An interrupted sleep in handleOfflinePacket lands here; the task goes idle and
			// execute returns 1.
			disconnect();
			reporter.writeLogAsync("14",DataState.class.getName(),"request",e.getMessage());
			service.state = service.idleState;
		} catch (PushException e) {
			// Unlike the other catches, this one leaves service.state and the socket as they are;
			// the finally block still closes the socket.
			Logger.errorWithStack("DataState: msg purse Error", e);
			reporter.writeLogAsync("14",DataState.class.getName(),"request",e.getMessage());
			return 80;
		} catch (IOException e) {
			disconnect();
			Logger.errorWithStack("DataState IOExcption : ", e);
			reporter.logException(e, "DataState");
			service.state = service.idleState;
			return 48;
		} catch (SinaPushException e) {
			disconnect();
			Logger.errorWithStack("DataState PushExcption : ", e);
			service.state = service.idleState;
			return 48;
		} finally {
			// 当socket离线的时候，取消心跳请求的Alarm
			alarmManager.cancelAlarm(2);
			service.cancelHeartBeatTimer();
			// Closing here also covers the PushException path, which does not close the socket
			// itself.
			disconnect();
			// Alarm 5, cancelled at the start of the run, is registered again to fire 600000 ms
			// (ten minutes) from now and then every ten minutes.
			long lFirstInterval = SystemClock.elapsedRealtime() + 600000L;
			long lNextAlarm = 600000L;
			alarmManager.registerAlarm(5,lNextAlarm,lFirstInterval);

			long lTimeInNanos = System.nanoTime();
			// Online time is measured from attemptTime in milliseconds. A 300000 ms session is
			// logged, while anything under 1000 ms or from 3600000 ms up is not.
			long lDuration = (lTimeInNanos - service.attemptTime) / 1000000;
			if (lDuration > 1000 && lDuration < 3600000) {
				Logger.info("socket offline, duration= " + lDuration + "ms");

				reporter.writeLogAsync("15",PushConfig.getInstance(service.service).getNetworkType().toString(),String.valueOf(lDuration));
			}
		}
		return result;
	}

	/**
	 * Waits closeWait seconds, closes the socket, cancels alarm 2 and logs the reason. A
	 * reconnectWait of -1 returns 64 with no second wait. Otherwise it sleeps reconnectWait
	 * seconds and returns 0, so closeWait 2 and reconnectWait 30 means 2 s, close, 30 s, then 0.
	 * Both paths set idle, and an interrupted sleep propagates to execute.
	 */
	private int handleOfflinePacket(BasePacket packet) throws InterruptedException{
		int code = 0;
		CloseWaitPacket lCloseWaitPacket = (CloseWaitPacket) packet;
		int lCloseWait = lCloseWaitPacket.closeWait;
		int lReconnectWait = lCloseWaitPacket.reconnectWait;
		if(-1 == lReconnectWait){
			code = 64;
		}

		// Seconds are converted to milliseconds with int arithmetic before sleeping.
		Thread.sleep(lCloseWait * 1000);
		service.connection.shutDownConnection();
		// 当socket离线的时候，取消心跳请求的Alarm
		alarmManager.cancelAlarm(2);
		reporter.writeLogAsync("18", String.valueOf(lCloseWaitPacket.reason), String.valueOf(lCloseWait),String.valueOf(lReconnectWait));
		if (-1 == lReconnectWait) {
			service.state = service.idleState;
		} else {
			Thread.sleep(lReconnectWait * 1000);
			service.state = service.idleState;
		}
		return code;
	}
}
