/*
 * Encodes integers as big-endian byte arrays for the packet codec. encodeVarInt writes a
 * length-prefixed varint whose first byte's top two bits give the byte count, and encodeLong
 * writes a fixed eight-byte long.
 */
package com.sina.push.packet.codec;

/**
 * Varint and Long 转二进制
 */
public final class ByteEncoder {
    /**
     * varint转二进制，varint规则，小于 64，1字节；小于16384，2字节；小于4194304，3字节；步骤：
     * <p>
     *
     * <pre>
     * 1.根据规则判断当前包书以多少字节存储的
     * 2.然后对int型数值做位操作，转化为varint格式
     * </pre>
     *
     * @param value
     *            int型数值
     * @return varint格式的二进制
     */
    public static byte[] encodeVarInt(int value) {
        int byteLength = 0;
        // The top two bits of the first byte are 11, 10, 01 or 00 for 4, 3, 2 or 1 bytes, which
        // Packet.getLength masks off with 0x3F. For example, 300 exceeds 0x3F, so it becomes
        // 0x412C, giving bytes 0x41 and 0x2C.
        if (value > 0x3FFFFF) {
            byteLength = 4;
            value |= 0xC0000000;
        } else if (value > 0x3FFF) {
            byteLength = 3;
            value |= 0x800000;
        } else if (value > 0x3F) {
            byteLength = 2;
            value |= 0x4000;
        } else {
            byteLength = 1;
        }
        byte[] destArray = new byte[byteLength];

        // The last index gets the lowest byte, so the result is big-endian.
        for (int i = destArray.length - 1; i >= 0; i--) {
            destArray[i] = (byte) ((value >> (destArray.length - 1 - i) * 8) & 0xFF);
        }

        return destArray;
    }

    /**
     * long转二进制
     *
     * @param value
     *            long型数值
     * @return 对应的二进制，网络字节序
     */
    public static byte[] encodeLong(long value) {
        byte bs[] = new byte[8];
        for (int i = 0; i < 8; i++) {
            // The first byte takes bits 56 to 63 and the last byte takes bits 0 to 7.
            int offset = 64 - (i + 1) * 8;
            bs[i] = (byte) ((value >>> offset));
        }

        return bs;
    }

}
