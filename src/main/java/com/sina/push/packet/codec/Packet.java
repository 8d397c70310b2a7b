package com.sina.push.packet.codec;

public final class Packet {

    // packet data
    byte[] data;
    // packet data-length size
    private int lengthSize = 1;
    // packet header size(exclude data-length size)
    private final int headerSize = 1;
    // packet flag(one byte)
    private final int flagSize = 1;
    private final int reservedSize = 1;
    // packet body-char size(bytes)
    private int msgBodyLength = 0;
    private int totalLength = 3;

    /**
     * Everything after the varint prefix is totalLength, and the body follows the three fixed
     * bytes. E.g. a 14-byte frame with a one-byte prefix gives totalLength 13 and body 10.
     */
    private Packet(int packetLengNeedBytes, byte[] src) {
        lengthSize = packetLengNeedBytes;
        totalLength = src.length - packetLengNeedBytes;
        msgBodyLength = totalLength - headerSize - flagSize - reservedSize;
        data = src;
    }

    // used by PacketBuilder
    Packet(int packetLengNeedBytes, byte[] src, byte unused) {
        this(packetLengNeedBytes, src);
    }

    /**
     * @param d
     *            data
     * @param lenFieldSize
     *            length field size needed bytes
     * @param msgBodyLength
     *            body store size(bytes)
     */
    public Packet(byte[] d, int lenFieldSize, int msgBodyLength) {
        this.data = d;
        this.lengthSize = lenFieldSize;
        this.totalLength = msgBodyLength;
        // The body length comes from the array length, not from the third argument.
        this.msgBodyLength = this.data.length - lengthSize - headerSize - flagSize - reservedSize;
    }

    public final int getLength() {
        int packetLength = 0;
        for (int i = 0; i < lengthSize; i++) {
            if (i == 0) {
                // The first byte's top two bits encode the prefix size, so they are masked off
                // before its value is added.
                packetLength |= (data[i] & 0x3F) << (lengthSize - 1 - i) * 8;
            } else {
                packetLength |= (data[i] & 0xFF) << (lengthSize - 1 - i) * 8;
            }
        }

        return packetLength;
    }

    // flag byte, right after the header byte
    public final int getFlag() {
        // Bytes are sign-extended, so values of 0x80 and up come back negative.
        return data[lengthSize + 1];
    }

    // sequence byte, right after the flag byte
    public final int getSequence() {
        return data[lengthSize + 2];
    }

    public final int getHeaderSize() {
        return lengthSize + headerSize + flagSize + reservedSize;
    }

    public final byte[] getBody() {
        // This equals lengthSize plus the three fixed bytes, the same offset getHeaderSize
        // returns.
        int offset = data.length - msgBodyLength;
        // Null when that offset is below four, which means lengthSize is below 1.
        if (offset < 4)
            return null;

        byte body[] = new byte[msgBodyLength];
        System.arraycopy(data, offset, body, 0, msgBodyLength);
        return body;
    }

    public final byte[] getPayload() {
        int bodyLength = msgBodyLength;
        // Same bytes as getBody, but without its null check.
        int offset = getHeaderSize();
        byte[] payload = new byte[bodyLength];
        System.arraycopy(data, offset, payload, 0, bodyLength);
        return payload;
    }
}
