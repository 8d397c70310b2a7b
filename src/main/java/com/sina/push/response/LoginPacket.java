/*
 * Decoded login reply that holds only an integer result code.
 */
package com.sina.push.response;

public final class LoginPacket extends BasePacket {
    public int result;
}
