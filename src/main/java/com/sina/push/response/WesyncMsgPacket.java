/*
 * Decoded packet carrying raw downstream bytes together with a log id.
 */
package com.sina.push.response;

public final class WesyncMsgPacket extends BasePacket {
    public byte[] downData;
    public String logId;
}
