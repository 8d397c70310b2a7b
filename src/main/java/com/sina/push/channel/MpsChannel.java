/*
 * Runs the socket push channel for a SinaPushService. start() registers a receiver for
 * notification-delete broadcasts, two alarm actions and an alarm of type 5, creates the
 * PushTaskController and starts its runner thread, then registers a screen-on receiver.
 * onCommand() takes each Command with channelCode 0 and dispatches it by cmdCode. The cases handle
 * heartbeat timing, runner checks, logging and id changes, and proxy switching, and they build and
 * send upload, business and click-feedback packets over the task's connection. stop() interrupts
 * the runner, drops the controller, unregisters both receivers and cancels all alarms, and it
 * reports uptime since start() as stat "19".
 */
package com.sina.push.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.sina.push.message.BusinessMessage;
import com.sina.push.message.ClickFeedbackMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.Command;
import com.sina.push.packet.codec.Packet;
import com.sina.push.packet.codec.PacketBuilder;
import com.sina.push.packet.codec.SocketManager;
import com.sina.push.packet.state.NetworkType;
import com.sina.push.receiver.ScreenMonitorReceiver;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.task.PushTaskController;
import com.sina.push.task.SocketPushRunner;
import com.sina.push.task.SocketPushTask;
import com.sina.push.util.LogWriter;
import com.sina.push.util.Logger;
import com.sina.push.util.PushConfig;
import com.sina.push.util.PushUtils;

import java.io.IOException;

public final class MpsChannel implements ChannelInterface {

	private NotifyDeleteReceiver deleteReceiver;
	/**
	 * This flag and screenReceiverRegistered let stop() unregister a receiver only after start()
	 * has registered it. Android throws if you unregister a receiver that was never registered.
	 */
	private boolean deleteReceiverRegistered = false;
	private BroadcastReceiver screenReceiver;
	private boolean screenReceiverRegistered = false;
	/**
	 * Package-visible so NotifyDeleteReceiver can reach the socket task. It is null before start()
	 * and after stop().
	 */
	PushTaskController taskHolder = null;
	PushConfig config;
	private SinaPushService service;
	private LogWriter statistics;
	private PushAlarmManager alarms;
	private volatile boolean debugPaused = false;
	/**
	 * Holds System.nanoTime() from start(), and is the basis of the uptime stat written by
	 * checkTaskState and stop.
	 */
	private long startTime;

	/**
	 * ctx must be the SinaPushService itself, or the cast fails. The config, stats writer and
	 * alarm manager are read from it once, here.
	 */
	MpsChannel(Context ctx) {
		service = ((SinaPushService) ctx);
		config = service.pushConfig;
		statistics = service.statsReporter;
		alarms = service.alarmManager;
	}

	/**
	 * 检查channel状态， <br> - 如果socket推送未运行，启动之 <br> - 已运行，按需中断或广播通道状态
	 * 
	 * @param resetCounter
	 *            是否需要重置失败计数
	 * @param mayBroadcast
	 *            是否需要broadcast
	 */
	private void checkTaskState(boolean resetCounter, boolean mayBroadcast) {

		// An existing runner has three outcomes. If it is not running, it is started. If it is
		// running and retrying, the connected state is optionally broadcast and then the runner is
		// interrupted. If it is running and not retrying, the state is only optionally broadcast.
		if (taskHolder != null && taskHolder.task != null) {
			SocketPushRunner taskRunner = taskHolder.task.runner;
			if (taskRunner != null) {
				// Attempts are reset before any start or interrupt, so the next connect cycle
				// counts from zero.
				if (resetCounter)
					taskRunner.attempts = 0;
				if (taskRunner.running) {

					if (taskRunner != null && taskRunner.retrying) {
						Logger.info("Check PushTaskRunner. status: running. action: interrupt");
						if (mayBroadcast && taskHolder.task.state != null) {
							Logger.info("Check PushTaskRunner. status: running. state"+taskHolder.task.state);
							if (taskHolder.task.state.equals(taskHolder.task.connectedState)) {
								taskHolder.task.broadcastChannelState();
								Logger.info("Check PushTaskRunner. status: running. action: interrupt in datastate");
							} else {
								Logger.info("Check PushTaskRunner. status: running. action: interrupt in non-datastate");
							}
						}
						taskRunner.interrupt();

					} else {
						if (mayBroadcast) {
							if (taskHolder.task.state.equals(taskHolder.task.connectedState)) {
								taskHolder.task.broadcastChannelState();
								Logger.info("Check PushTaskRunner. status: running. action: nothing in datastate");
							} else {
								Logger.info("Check PushTaskRunner. status: running. action: nothing in non-datastate");
							}

						}
					}
				} else {
					Logger.info("Check PushTaskRunner. status: not running. action: start");
					taskRunner.start();
				}
			}
		}

		// Converts nanoseconds to milliseconds. For example, 5,000,000,000 ns gives 5000 ms, which
		// lies inside (1000, 3600000) and is reported. Spans of one second or less, or one hour or
		// more, are not reported.
		long duration = (System.nanoTime() - startTime) / 1000000;
		if (duration > 1000 && duration < 3600000) {
			String uptime = String.valueOf(duration);
			Logger.info("MPS running, duration= " + duration + "ms");
			statistics.writeLogAsync(
					"19", uptime);
		}
	}

	// 初始化/开启MPS通道
	@Override
	public void start() {

		Logger.info("初始化MPS通道...");

		if (Logger.enabled) {
			debugPaused = false;
		}

		// Taken first, so the uptime covers the whole channel setup.
		startTime = System.nanoTime();

		// 监听deleteReceiver
		deleteReceiver = new NotifyDeleteReceiver(this);
		IntentFilter notiFilter = new IntentFilter();
		// The action carries the app id as a suffix, so each app's channel gets only its own
		// delete broadcasts. NotifyDeleteReceiver rebuilds the same string to match it.
		notiFilter.addAction("com.sina.notification.delete.action."
				+ config.getAppId());
		service.registerReceiver(deleteReceiver, notiFilter);
		deleteReceiverRegistered = true;

		// 注册闹钟Action
		String actionHeartBeat = "com.sina.heartbeat.action."
				+ config.getAppId();
		String actionPushTaskIsRuning = "com.sina.pushtask.isruning.action."
				+ config.getAppId();
		alarms.registerAction(actionHeartBeat);
		alarms.registerAction(actionPushTaskIsRuning);

		// 注册定时器: 设置闹钟10分钟的，
		long channelElapsedTime = 600000L;
		// The first fire of alarm type 5 is 600000 ms (ten minutes) from now on the
		// elapsed-realtime clock. The same value is passed as its interval.
		long realTime = SystemClock.elapsedRealtime()
				+ channelElapsedTime;
		alarms.registerAlarm(5,
		channelElapsedTime, realTime);

		// 创建"socket推送任务"
		taskHolder = new PushTaskController(service);

		// 记录通道统计数据
		statistics.writeLogAsync(
				"4", config.getAppId(),
				config.getDeviceId());
		Logger.info("MPS通道缓存Gdid值:" + config.getGdid());

		// 监听广播开屏消息
		screenReceiver = new ScreenMonitorReceiver();
		service.registerReceiver(screenReceiver, new IntentFilter(
				Intent.ACTION_SCREEN_ON));
		screenReceiverRegistered = true;

		// 直接初始化&连接
		if (taskHolder != null && taskHolder.task != null) {
			SocketPushRunner taskRunner = taskHolder.task
					.runner;
			if (taskRunner != null) {
				taskHolder.task.runner.attempts = 0;
				if (!taskHolder.task.runner.running) {
					// 启动Runner线程
					Logger.info("PushTaskRunner isnot running: start");
					taskHolder.task.runner.start();
				}
			}
		}
	}

	@Override
	public void onCommand(Command command) {
		
		 //////// 1. 检查 ChannelCode

		// 不处理 channelCode 不对的消息.
		if (command != null) {

			int cmdChannelCode = command.channelCode;
			Logger.debug("mpschannel.operate:cmdChannelCode="
					+ cmdChannelCode);
			boolean taskRun = false;
			// Only channel code 0 is handled. Any other code is logged, and the command is
			// dropped.
			if (cmdChannelCode != 0) {
				Logger.error("cmdChannelCode invalid, current channel= 0");
			} else {
				taskRun = true;
			}

			if (taskRun) {
				////////// 2. 检查 cmdCode

				int cmdCode = command.cmdCode;
				Logger.debug("mpschannel.operate:cmdCode="
						+ cmdCode);
				switch (cmdCode) {

				// 心跳闹钟
				case 600:
					// The heartbeat alarm compares now against lastHeartBeatTime +
					// heartBeatInterval. Example: interval 240000, last 1,000,000, now 1,250,000.
					// Then 1,240,000 <= now, so a heartbeat is sent. At now 1,100,000 the alarm is
					// instead moved to 1,240,000 and logged as delayed 140000ms.
					long interval = taskHolder.getTask().heartBeatInterval;
					Logger.info("Alarm HB: interval "+interval);
					long lastActive = taskHolder.getTask().lastHeartBeatTime;
					Logger.info("Alarm HB: lastActive "+lastActive);
					Logger.info("Alarm HB: current1 "+SystemClock.elapsedRealtime());
					Logger.info("Alarm HB: current2 "+System.currentTimeMillis());
					long curElapsedRealTime = SystemClock.elapsedRealtime();
					Logger.info("Alarm HB: curElapsedRealTime "+curElapsedRealTime);
					Logger.info("current-lastActive= "
							+ (curElapsedRealTime - lastActive) + "ms");
					
		
					// 如果距离上次活动已经超过一个心跳周期.
					if (lastActive + interval <= curElapsedRealTime) {

						if (taskHolder != null) {
							Logger.info("Alarm HB: sent!");
							if(taskHolder.task != null){
								taskHolder.task.sendHeartBeat();
							}
							statistics
									.writeLogInBackground("Alarm HB: sent!");
							// Alarm 2 is cancelled and then checked. It is re-registered one
							// interval from now only if containsAlarm no longer reports it.
							alarms.cancelAlarm(2);
							boolean containsHB = alarms.containsAlarm(2);
							if(!containsHB){
								long realTime = SystemClock.elapsedRealtime()
										+ interval;
								alarms.registerAlarm(2,
										interval, realTime);
								Logger.info("no ALARM_TYPE_HEARTBEAT, add it! heartBeatActiveInteval:"+ interval);
							}
						}

					} else {

						// 延时发送
						alarms.cancelAlarm(2);
						// The delayed path re-arms alarm 2 for the moment one interval since the
						// last activity ends, not a full interval from now.
						long realTime = lastActive + interval;
						alarms.registerAlarm(2,
								interval, realTime);
						statistics.writeLogInBackground("Alarm HB: delayed "
								+ (realTime - curElapsedRealTime) + "ms");
						Logger.info("Alarm HB: delayed "
								+ (realTime - curElapsedRealTime) + "ms");
					}
					
					  
					  long attemptTime = taskHolder.getTask().attemptTime;
					  
				  long currentTime = System.nanoTime();	  
				  // Stat "15" holds the ms since attemptTime. It is reported with the network type
				  // only when it lies between 269000 and 3600000. attemptTime is then reset, so
				  // the next report measures a fresh span.
				  long duration =  (currentTime - attemptTime) / 1000000;
				  
				  if(duration>269000&&duration<3600000){
				  Logger.debug("socket keep online, duration= "+ duration+"ms");
				  statistics.writeLogAsync("15", PushConfig.getInstance(service).getNetworkType().toString(), String.valueOf(duration)); 
				  
				  taskHolder.getTask().attemptTime = currentTime;
				  }
					 

					break;

				// 检查Runner状态
				case 602:
					// Checks the runner without resetting attempts and without broadcasting.
					checkTaskState(false, false);

					break;

				case 601:

					// 不支持短连接
					Logger.info("短连接暂不支持");
					break;

				// 检查Runner状态
				case 605:
					checkTaskState(false, false);
					break;

				// 设置日志开关
				case 604:
					try {
						// parseBoolean is false for anything but "true" (ignoring case), so a null
						// or other param turns normal logging off. Preferences are written only
						// when the value changes.
						boolean loggable = Boolean.parseBoolean(command.param);
						int loggableValue = 1;
						if (!loggable) {
							loggableValue = 0;
						}
						if (config.settings.normalLoggable != loggableValue) {
							config.settings.normalLoggable = loggableValue;
							config.preferences.edit().putInt("key.normal.loggable", loggableValue).commit();
						}
					} catch (Exception e) {
					}
					break;

				// 重置参数,重启socketpush
				case 603:
					String[] params = command.params;
					Logger.debug("mpschannel.operate:cmdParams="
							+ PushUtils.arrayToJson(params));
					// App id and device id are replaced only when exactly two params arrive. The
					// socket push is restarted either way.
					if (params != null && params.length == 2) {
						config.setAppId(params[0]);
						config.setDeviceId(params[1]);
					}

					if (taskHolder != null && taskHolder.task != null) {
						taskHolder.task.restartSocketPush();
					}
					break;

				case 606:
					String messageID = command.param;
					// Whole seconds since the epoch, narrowed to int.
					int timeStamp = (int) (System.currentTimeMillis() / 1000);
					ClickFeedbackMessage feedbackMessage = new ClickFeedbackMessage(
							messageID, config.getClientType(), timeStamp);
					if (taskHolder.task != null) {
						taskHolder.task.sendClickFeedback(feedbackMessage);
					}
					Logger.info("已经发送点击反馈");

					break;

				// 切换代理
				case 607:
					Logger.info("MPSChannel CMD_CHANGE_PROXY_ACTION");
					String isproxy = command.param;
					boolean proxy = false;
					// Only the exact string "1" turns the proxy on. The connection is restarted
					// only when the flag actually changes.
					if (("1").equals(isproxy))
						proxy = true;
					if (taskHolder.task != null) {
						SocketPushTask proxyTask = taskHolder.task;
						Logger.info("SocketPushTask restartSocketPushByProxy old:"
								+ SocketPushTask.isProxy());
						Logger.info("SocketPushTask restartSocketPushByProxy new:" + proxy);
						if (SocketPushTask.isProxy() != proxy) {
							SocketPushTask.setProxy(proxy);
							proxyTask.restartSocketPush();
						}
					}
					break;

				case 608:

					// 向MPS上传wesync数据
					UploadMessage message = (UploadMessage) command
							.extra;

					if (message != null && taskHolder.task != null) {
						SocketPushTask uploadTask = taskHolder.task;
						// Packet type 25 uses the shared encrypt flag and the next sequence
						// number. sequenceNo advances even when the packet is then dropped because
						// the task is not connected.
						PacketBuilder uploadBuilder = new PacketBuilder((byte) SocketManager.encryptFlag,
								(byte) 25, (byte) SocketManager.sequenceNo++);
						uploadBuilder.writeString(message.logid).writeBytes(message.block);
						Packet uploadPacket = uploadBuilder.build();
						// Sends only while the task's state equals connectedState. Otherwise the
						// packet is dropped with a warning.
						if (!uploadTask.state.equals(uploadTask.connectedState)) {
							Logger.warn("MPS not ready! cannot send messages!");
						} else {
							try {
								uploadTask.connection.sendPacket(uploadPacket);
								Logger.info("SocketPushTask.DataState.sendUploadMessage");
								uploadTask.reporter.writeLogAsync("16", "UploadMessage",
										String.valueOf(uploadPacket.getSequence()), "0");
								String uploadUrl = "weibo://" + uploadTask.aid + "/" + uploadPacket.getSequence();
								Logger.info("uploadWesync-->" + uploadUrl);
								uploadTask.reporter.writeLogAsync(uploadUrl);
								// Passes the send time to updateHeartBeatAlarm, which the
								// business-data case 613 does not do.
								uploadTask.updateHeartBeatAlarm(SystemClock.elapsedRealtime());
							} catch (IOException e) {
								Logger.error("sendBusinessUploadMessage failed:" + e.getMessage());
								// On failure the app is told through a broadcast with action code
								// 10007 and the exception as an extra, on the app-id-suffixed
								// message action.
								Intent intent = new Intent();
								intent.putExtra("action", 10007);
								intent.putExtra("KEY_MSG_WESYNC_ERROR", e);
								intent.setAction("com.sina.push.msg.broadcast." + SocketPushTask.config.getAppId());
								uploadTask.service.sendBroadcast(intent);
							}
						}
					}
					Logger.info("Wesync上传数据:" + message);

					break;

				// 查询socketPushTask Runner的状态,存放于当前的cmd中
				case 611:
					Logger.info("MPSChannel CMD_CHANNEL_STATE!");
					if (taskHolder != null) {
						// The result is returned by writing into the command itself: param "1"
						// when getPushStatus is 1, else "0". The command is left as it was when
						// taskHolder is null.
						int pushStatus = taskHolder.getPushStatus();
						if (pushStatus == 1) {
							command.param = "1";
						} else {
							command.param = "0";
						}
					}
					break;

				case 612:
					Logger.info("MPSChannel CMD_CHANNEL_HB");
					boolean isRunning;
					try {
						// Any param other than "true" (ignoring case) sets the task's running flag
						// to false.
						isRunning = Boolean.parseBoolean(command.param);
						if (taskHolder != null
								&& taskHolder.task != null) {
							taskHolder.task.running = isRunning;
						}
					} catch (Exception e) {
					}
					break;

				// 通道连接成功
				case 610:
					Logger.info("MPSChannel CMD_CHANNEL_CONNECTED!");
					// On the connected notice, attempts are reset and the channel state is
					// broadcast if the task is in connectedState.
					checkTaskState(true, true);
					break;

				case 613:
					Logger.info("MPSChannel CMD_SEND_BUSINESS_DATA");

					BusinessMessage businessMessage = (BusinessMessage) command
							.extra;

					if (businessMessage != null) {
						SocketPushTask businessTask = taskHolder.task;
						// Packet type 31 carries the raw business bytes, with no log id.
						PacketBuilder businessBuilder = new PacketBuilder((byte) SocketManager.encryptFlag,
								(byte) 31, (byte) SocketManager.sequenceNo++);
						businessBuilder.writeBytes(businessMessage.data);
						Packet businessPacket = businessBuilder.build();
						if (!businessTask.state.equals(businessTask.connectedState)) {
							Logger.warn("MPS not ready! cannot send messages!");
							break;
						}
						try {
							businessTask.connection.sendPacket(businessPacket);
							Logger.info("SocketPushTask.DataState.sendUploadBusinessMessage");
							businessTask.reporter.writeLogAsync("16", "BusinessMessage",
									String.valueOf(businessPacket.getSequence()), "0");
							String businessUrl = "weibo://" + businessTask.aid + "/" + businessPacket.getSequence();
							Logger.info("uploadBusinessData-->" + businessUrl);
							businessTask.reporter.writeLogAsync(businessUrl);
						} catch (IOException e) {
							Logger.error("sendBusinessUploadMessage failed:" + e.getMessage());
							Intent intent = new Intent();
							// A send failure is broadcast with action code 10010.
							intent.putExtra("action", 10010);
							intent.putExtra("KEY_MSG_UPLOAD_BUSINESS_ERROR", e);
							intent.setAction("com.sina.push.msg.broadcast." + SocketPushTask.config.getAppId());
							businessTask.service.sendBroadcast(intent);
						}
					}

					break;
				default:

					// 不在关闭网络状态下！
					if (PushConfig.getInstance(service).getNetworkType() != NetworkType.UNKNOW) {
						// 检查Runner状态
						checkTaskState(true, false);
					}

					break;
				}
			}
		}
	}

	@Override
	public void stop() {

		// 关闭"socket推送任务"
		if (taskHolder != null) {
			if (taskHolder.task != null) {
				SocketPushRunner taskRunner = taskHolder.task
						.runner;
				// running is cleared before the thread is interrupted and the owner's connection
				// reset.
				if (taskRunner != null && taskRunner.running) {
					taskRunner.running = false;
					if (taskRunner.thread != null) {
						taskRunner.thread.interrupt();
						if (taskRunner.owner != null)
							taskRunner.owner.resetConnection();
					}
				}
			}
			// Dropping the controller makes a later start() build a fresh one.
			taskHolder = null;
		}

		// 取消监听deleteReceiver
		if (deleteReceiver != null && deleteReceiverRegistered) {
			// The flag is cleared before unregistering, so a second stop() skips this step.
			deleteReceiverRegistered = false;
			service.unregisterReceiver(deleteReceiver);
		}

		// 闹钟全消
		if (alarms != null) {
			alarms.cancelAllAlarms();
		}

		// 取消监听开屏消息
		if (screenReceiver != null && screenReceiverRegistered) {
			screenReceiverRegistered = false;
			service.unregisterReceiver(screenReceiver);
		}

		// The same uptime report as in checkTaskState, measured from start().
		long duration = (System.nanoTime() - startTime) / 1000000;
		if (duration > 1000 && duration < 3600000) {
			String uptime = String.valueOf(duration);
			Logger.info("MPS quit, duration= " + duration + "ms");

			statistics.writeLogAsync(
					"19", uptime);
		}
		if (Logger.enabled) {
			debugPaused = true;
		}
	}
}
