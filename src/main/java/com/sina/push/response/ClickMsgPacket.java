/*
 * Decoded reply to click feedback: the message id and a result.
 */
package com.sina.push.response;

public final class ClickMsgPacket extends BasePacket {
    public String msgId;
    public int result;
}
