/*
 * Builds a type-16 heartbeat packet from aid and appid. encode returns only the length of the
 * built packet, not the packet itself.
 */
package com.sina.push.message;

import com.sina.push.packet.codec.PacketBuilder;
import com.sina.push.packet.codec.SocketManager;

public final class HeartBeatMessage {

    public HeartBeatMessage(String aid, int appid) {
        this.aid = aid;
        this.appid = appid;
    }

    public String aid;
    public int appid;

    public final int encode() {
        PacketBuilder builder = new PacketBuilder(
                (byte) SocketManager.encryptFlag, (byte) 16,
                (byte) SocketManager.sequenceNo);

        builder.writeString(aid).writeInt(appid, 2);
        return builder.build().getLength();
    }

    @Override
    public final String toString() {
        // The counter is read live here, so it may differ from the value seen at encode time.
        return "HeartBeatMessage [aid=" + aid + ", appid=" + appid
                + ",serialNO =  " + SocketManager.sequenceNo + "]";
    }

}
