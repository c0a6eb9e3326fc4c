package com.bravovex.camerserver.debug_tools.handler;

/**
 * Conversions between Java numbers and the bytes of the debug tools' packets.
 */
public class NetDataTypeTransform {

    /**
     * The four bytes of an int, low byte first: the reverse of the network (big-endian) order.
     */
    public static byte[] intToBytesQiPa(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value & 0xFF);
        bytes[1] = (byte) ((value >> 8) & 0xFF);
        bytes[2] = (byte) ((value >> 16) & 0xFF);
        bytes[3] = (byte) ((value >> 24) & 0xFF);
        return bytes;
    }
}
