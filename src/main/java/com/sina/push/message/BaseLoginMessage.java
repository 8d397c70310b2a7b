/*
 * Encodes a login request as a packet of type 14. The constructor stores the identifiers and fixes
 * master at 0. encode then writes them in a fixed order through a PacketBuilder and consumes the
 * next shared sequence number.
 */
package com.sina.push.message;

import com.sina.push.packet.codec.Packet;
import com.sina.push.packet.codec.PacketBuilder;
import com.sina.push.packet.codec.SocketManager;

public class BaseLoginMessage {

    protected String gdid;
    protected int appid;
    protected String aid;
    protected int master;

    public BaseLoginMessage(String gdid, int appid, String aid) {
        this.aid = aid;
        this.gdid = gdid;
        this.appid = appid;
        this.master = 0;
    }

    public Packet encode() {
        // The post-increment gives this packet the current SocketManager.sequenceNo and advances
        // the shared counter, so every encode call uses up one number.
        PacketBuilder builder = new PacketBuilder((byte) SocketManager.encryptFlag,
                (byte) 14,
                (byte) SocketManager.sequenceNo++);

        // These fields form the wire layout: gdid, appid in 2 bytes, aid, then master in 1 byte.
        // LoginMessage repeats this prefix before it appends its own field.
        builder.writeString(gdid).writeInt(appid, 2).writeString(aid)
                .writeInt(master, 1);
        return builder.build();
    }

    public String toString() {
        return "LoginMessage [gdid=" + gdid + ", appid=" + appid + ", aid="
                + aid + ", master=" + master + "]";
    }

}
