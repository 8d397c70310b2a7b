/*
 * A mutable holder for a protocol version number, starting at 0, with a toString for logging.
 */
package com.sina.push.message;

public final class VersionMessage {

    public int protocolVersion = 0;

    public VersionMessage() {

    }

    @Override
    public final String toString() {
        return "VersionMessage [protocolversion=" + protocolVersion + "]";
    }

}
