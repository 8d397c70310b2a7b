/*
 * Decoded server action carrying an integer type and an integer value.
 */
package com.sina.push.response;

public final class ActionPacket extends BasePacket {
    public int type;
    public int value;
}
