/*
 * Adds an app version string to the base login packet. encode rebuilds the type-14 packet itself
 * instead of calling super, and it takes a sequence number the same way.
 */
package com.sina.push.message;

import com.sina.push.packet.codec.Packet;
import com.sina.push.packet.codec.PacketBuilder;
import com.sina.push.packet.codec.SocketManager;

public final class LoginMessage extends BaseLoginMessage {

	private String appVersion;

	public LoginMessage(String gdid, int appid, String aid, String appVersion) {
		super(gdid, appid, aid);
		this.appVersion = appVersion;
	}

	@Override
	public final Packet encode() {
		PacketBuilder builder = new PacketBuilder((byte) SocketManager.encryptFlag,
				(byte) 14,
				(byte) SocketManager.sequenceNo++);

		// appVersion is written after master, so the leading bytes keep the same layout as
		// BaseLoginMessage.
		builder.writeString(gdid).writeInt(appid, 2).writeString(aid)
				.writeInt(master, 1).writeString(appVersion);
		return builder.build();
	}

	@Override
	public final String toString() {
		return "LoginMessage [gdid=" + gdid + ", appid=" + appid + ", aid="
				+ aid + ", master=" + master + ", appVersion = "+appVersion+"]";
	}

}
