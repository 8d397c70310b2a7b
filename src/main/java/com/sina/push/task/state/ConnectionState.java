/*
 * Opens a short-lived socket to a gateway host, sends one connect request built from the stored
 * config, and reads the single reply to learn where the client should log in. Hosts are tried in
 * array order, and the first one that opens is used. The socket is shut down as soon as the reply
 * arrives. An accepted reply may update the stored aid and tells the app by broadcast or through
 * GdidRegistrar, then copies the reply's aid and port onto the shared SocketPushTask and moves it
 * to connectingState. A rejected reply, an unexpected packet or an error after the socket opened
 * moves the task to idleState and returns a non-zero code.
 */
package com.sina.push.task.state;

import android.content.Intent;

import com.sina.push.message.ConnectMessage;
import com.sina.push.model.EventRecord;
import com.sina.push.packet.codec.ByteEncoder;
import com.sina.push.packet.codec.Packet;
import com.sina.push.packet.codec.PacketBuilder;
import com.sina.push.packet.codec.SocketManager;
import com.sina.push.packet.state.GdidRegistrar;
import com.sina.push.error.PushException;
import com.sina.push.error.SinaPushException;
import com.sina.push.parse.BinMessageParser;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.BasePacket;
import com.sina.push.service.request.DeviceIdRequest;
import com.sina.push.service.request.PushTokenRequest;
import com.sina.push.task.SocketPushTask;
import com.sina.push.util.LogWriter;
import com.sina.push.util.Logger;
import com.sina.push.util.PushConfig;
import com.sina.push.util.PushUtils;

import java.io.IOException;
import java.util.Arrays;

public class ConnectionState implements TaskState{

	private int hostCount;
	private String hosts[];
	private EventRecord statusInfo;
	private SocketPushTask manager;
	private PushConfig config ;
	private LogWriter reporter;
	private int port;
	
	public ConnectionState(SocketPushTask manager){
		this.hostCount = 3;
		// The default list repeats one host, so the loop below makes up to three attempts on the
		// same address.
		this.hosts = new String[]{"gateway.example","gateway.example","gateway.example"};
		this.port = 4828;
		this.manager = manager;
		// The config comes from the static SocketPushTask config, so every state reads and writes
		// the same settings.
		config = SocketPushTask.getConfig();
		reporter = manager.reporter;
		hostCount = hosts.length;
		// statusInfo is reused across calls; each run sets name, up, down and duration again
		// before they are logged, so no values carry over.
		statusInfo = new EventRecord();
	}
	
	@SuppressWarnings("all")
	@Override
	public final int execute() {
		Logger.info("PushTask.ConnectionState");
		int result = 0;
		SocketManager lConn = null;
		statusInfo.name = "3";
		// Start time for the connect duration logged once the reply has been handled.
		long lTimeInNanos = System.nanoTime();
		
		// In the uid range the host list is replaced with a fixed address before connecting; the
		// replacement stays in this instance for later calls.
		if (PushUtils.isInUidRange(manager.service)){
			this.hosts = new String[]{"203.0.113.10","203.0.113.10","203.0.113.10"};
			this.port = 4828;
		}

		Logger.info("mConnDNS:"+Arrays.toString(this.hosts));
		Logger.info("mConnPort:"+this.port);
		// 连接到长连接服务器
		for (int i = 0; i < this.hostCount; i++) {
			// A failed attempt is logged and the loop moves to the next host; only a failure at
			// the last index returns 48. With three hosts, failures at 0 and 1 fall through, and a
			// failure at 2 ends the call.
			try{
				lConn = new SocketManager(this.hosts[i],this.port,manager.service,SocketPushTask.isProxy());
				break;
			}catch(IOException e){
				Logger.error("Conn IOException:"+e.getMessage());
				reporter.logException(e, "ConnectionState");
				if (i >= hostCount - 1) {
					Logger.errorWithStack("ConnectionState: io Error", e);
					return 48;
				}
			}catch (SinaPushException e) {
				Logger.error("Conn IOException:"+e.getMessage());
				if (i >= hostCount - 1) {
					Logger.errorWithStack("ConnectionState: Data Error", e);
					return 48;
				}
			}
		}

		try {
			String lGdid = config.getGdid();
			String lAppId = config.getAppId();
			String lAid = config.getAid();
			String lClientUa = config.getUserAgent();
			int lAppIdI = Integer.parseInt(lAppId);
			PushConfig lConfig = config;
			// gsid is read from preferences once, with "" as the default, and then cached in
			// settings so later connects skip the preference read.
			if (lConfig.settings.gsid == null) {
				lConfig.settings.gsid = lConfig.preferences.getString("key.gsid", "");
			}
			String lGsid = lConfig.settings.gsid;
			long lUid = Long.parseLong(config.getUid());
			ConnectMessage lConnectMsg = new ConnectMessage(lAid, lGdid, lClientUa,
					lAppIdI, lGsid, lUid,"");
			// encryptFlag and the sequence counter are static on SocketManager and shared with the
			// other states. The post-increment is cast to a byte, so a counter of 255 goes out as
			// -1 and 256 as 0.
			byte encryptFlag = (byte) SocketManager.encryptFlag;
			byte sequenceNo = (byte) SocketManager.sequenceNo++;
			PacketBuilder packetBuilder = new PacketBuilder(encryptFlag,(byte) 21, sequenceNo);
			// The fields follow the type-21 header in this exact order: appid takes 2 bytes, uid
			// goes as raw encoded long bytes, and master takes 1 byte. Reordering them changes the
			// wire layout.
			packetBuilder.writeString(lConnectMsg.aid)
						 .writeString(lConnectMsg.gdid)
						 .writeString(lConnectMsg.clientUa)
						 .writeInt(lConnectMsg.appid,2)
						 .writeString(lConnectMsg.gsid)
						 .writeRaw(ByteEncoder.encodeLong(lConnectMsg.uid));
			packetBuilder.writeString(lConnectMsg.tokenid)
						 .writeInt(lConnectMsg.master, 1);
			
			Packet reqPackage = packetBuilder.build();
			statusInfo.up = reqPackage.getLength();
			Logger.info("发送连接信息::"+lConnectMsg);
			// This socket serves only this one exchange; later connections use the aid and port
			// copied from the reply.
			Packet respPackage = lConn.sendMessage(reqPackage);
			lConn.shutDownConnection();
			statusInfo.down = respPackage.getLength();
			BasePacket lBasePacket = BinMessageParser.parse(respPackage);
			Logger.info("接收到连接信息::"+lBasePacket);
			if (lBasePacket instanceof AuthPacket) {
				SocketPushTask task = manager;
				AuthPacket lAuthPacket = (AuthPacket) lBasePacket;
				int lResult = lAuthPacket.result;
				// Only result 0 is treated as success.
				if (lResult == 0) {
					String lId = lAuthPacket.deviceId;
					// In the uid range, the returned id replaces the stored aid only if checkAid
					// accepts it, and the app then gets a 10006 broadcast carrying the new aid.
					if (PushUtils.isInUidRange(task.service)) {
						if (SocketPushTask.checkAid(lId)) {
							SocketPushTask.config.setAid(lId);
							new PushTokenRequest(lId).appId = SocketPushTask.config.getAppId();
							Logger.info("ServiceReceiver GET_AID: " + SocketPushTask.config.getAid());
							Intent intent = new Intent();
							intent.putExtra("action", 10006);
							intent.putExtra("KEY_MSG_SAE_DATA", SocketPushTask.config.getAid());
							intent.setAction("com.sina.push.msg.broadcast." + SocketPushTask.config.getAppId());
							task.service.sendBroadcast(intent);
						}
					} else {
						// The old aid and gdid are read before setAid so that GdidRegistrar
						// receives the previous values.
						String lOldAid = SocketPushTask.config.getAid();
						String lOldGdid = SocketPushTask.config.getGdid();
						Logger.debug("oaid = " + lOldAid + ",ogdid = " + lOldGdid);
						if (SocketPushTask.checkGdid(lId)) {
							SocketPushTask.config.setAid(lId);
							Logger.debug("gdid has changed~" + SocketPushTask.config.getGdid());
							new GdidRegistrar(task.service, lId, SocketPushTask.config.getAppId(),
									lOldAid, lOldGdid).register();
						} else {
							// When checkGdid rejects the id, nothing stored changes, and the app
							// gets a 10003 broadcast with the app id and the current gdid.
							DeviceIdRequest lRequest = new DeviceIdRequest();
							lRequest.appId = SocketPushTask.config.getAppId();
							lRequest.gdid = SocketPushTask.config.getGdid();
							Intent intent = new Intent("com.sina.push.msg.broadcast." + SocketPushTask.config.getAppId());
							intent.putExtra("action", 10003);
							intent.putExtra("KEY_MSG_GDID", lRequest.toBundle());
							task.service.sendBroadcast(intent);
							Logger.debug("gdid has not changed~" + SocketPushTask.config.getGdid());
						}
					}
					// LoginState opens its socket to exactly this aid and port.
					task.aid = lAuthPacket.aid;
					task.port = lAuthPacket.port;
					task.state = task.connectingState;
					result = 0;
				} else {
					task.reporter.writeLogAsync("10", "deal AuthPacket", String.valueOf(lResult), lAuthPacket.toString());
					task.state = task.idleState;
					// A rejected reply returns 17 when the server result is 17 and 33 for any
					// other non-zero value; for example, result 5 gives 33.
					result = lResult == 17 ? 17 : 33;
				}
				// Nanoseconds become milliseconds: 1_500_000_000 ns gives 1500. This event is
				// logged only when the reply was an AuthPacket.
				statusInfo.duration = (System.nanoTime() - lTimeInNanos) / 1000000;
				reporter.writeLogAsync(statusInfo.name,config.getAid(),
						PushConfig.getInstance(manager.service).getNetworkType().toString(),
						String.valueOf(statusInfo.duration),
						String.valueOf(statusInfo.up),
						String.valueOf(statusInfo.down));
			} else {
				// Any reply other than an AuthPacket closes the socket and returns 49.
				closeConnection(lConn);
				manager.state = manager.idleState;
				result = 49;
			}
		} catch (PushException e) {
			closeConnection(lConn);
			Logger.errorWithStack("CoonnetionState: msg purse Error", e);
			reporter.writeLogAsync("14",ConnectionState.class.getName(),"request",e.getMessage());
			manager.state = manager.idleState;
			return 48;
		} catch (IOException e) {
			closeConnection(lConn);
			Logger.errorWithStack("CoonnetionState: io Error:", e);
			reporter.logException(e, "ConnectionState");
			manager.state = manager.idleState;
			return 48;
		} catch (SinaPushException e) {
			closeConnection(lConn);
			Logger.errorWithStack("ConnetionState: Data Error:", e);
			manager.state = manager.idleState;
			return 48;
		}
		return result;
	}

	/**
	 * The null check covers the case where no socket was ever opened.
	 */
	private static void closeConnection(SocketManager conn) {
		if (conn != null) {
			conn.shutDownConnection();
		}
	}

}
