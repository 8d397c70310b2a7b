/*
 * Builds an outgoing frame. The constructor writes three header bytes, the write methods append
 * fields to an in-memory buffer, and build() puts the buffered length in front as a varint and
 * wraps the frame in a Packet. writeString and writeBytes give each field its own varint length
 * prefix, while writeInt and writeRaw append bare bytes.
 */
package com.sina.push.packet.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.sina.push.util.Logger;

// 1,Packet size,as varint format;
// 2,reserved flag 3 bytes;

public final class PacketBuilder {

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private int byteCount = 0;

    /**
     * This order is what Packet expects: type lands where getFlag reads and sequence where
     * getSequence reads.
     */
    public PacketBuilder(byte encryptFlag, byte type, byte sequence) {
        writeByte(encryptFlag);
        writeByte(type);
        writeByte(sequence);
    }

    private void writeByte(byte ch) {
        buffer.write(ch);
        byteCount++;
    }

    public final Packet build() {
        byte[] content = buffer.toByteArray();
        // The length counts the three header bytes and all fields but not the prefix itself. For
        // example, 100 content bytes give a 2-byte prefix and a 102-byte frame.
        int dataLength = content.length;

        /**
         * first 1,2,3,or 4 byte,store the data-length size,
         **/
        byte[] packetLengthArray = ByteEncoder.encodeVarInt(dataLength);

        byte[] frame = new byte[dataLength + packetLengthArray.length];
        System.arraycopy(packetLengthArray, 0, frame, 0, packetLengthArray.length);
        System.arraycopy(content, 0, frame, packetLengthArray.length, content.length);
        try {
            buffer.close();
        } catch (IOException e) {
            Logger.error(e.getMessage());
        }
        // The extra byte argument selects Packet's package constructor, which takes the body
        // length to be the frame minus the prefix minus three header bytes.
        return new Packet(packetLengthArray.length, frame, (byte) 0);
    }

    public final PacketBuilder writeInt(int num, int needByteCount) {
        byte[] numArray = new byte[needByteCount];

        // Only the low needByteCount bytes are kept, highest first. For example, num 258 with
        // needByteCount 2 gives 0x01, 0x02.
        for (int i = numArray.length - 1; i >= 0; i--) {
            numArray[i] = (byte) ((num >> (numArray.length - 1 - i) * 8) & 0xFF);
        }
        writeRaw(numArray);

        return this;
    }

    /**
     * Writes a varint length and the string's bytes, or a single zero byte for a null or empty
     * string.
     */
    public final PacketBuilder writeString(String s) {
        // Null and empty both become a zero-length varint, so a reader cannot tell them apart.
        if (s == null || s.length() == 0) {
            writeByte((byte) 0);
        } else {
            // Uses the platform default charset, and the prefix counts encoded bytes, not
            // characters.
            byte[] strArray = s.getBytes();
            byte[] lnd = ByteEncoder.encodeVarInt(strArray.length);
            writeRaw(lnd);
            writeRaw(strArray);

        }
        return this;
    }

    public final PacketBuilder writeBytes(byte[] data) {
        // Null writes nothing at all, not even a length byte. An empty array writes a single zero
        // prefix.
        if (data == null) {
            return this;
        }

        byte[] lnd = ByteEncoder.encodeVarInt(data.length);
        writeRaw(lnd);
        writeRaw(data);

        return this;
    }

    public final void writeRaw(byte[] data) {
        int len = data.length;
        try {
            buffer.write(data);
            byteCount += len;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
