/*
 * Decoded push: message id, data string and an integer needAck flag.
 */
package com.sina.push.response;

public final class PushMsgPacket extends BasePacket {
    public String msgId;
    public String data;
    public int needAck;
}
