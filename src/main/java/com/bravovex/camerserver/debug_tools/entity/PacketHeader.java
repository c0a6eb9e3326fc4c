/*
 * Holds a packet's header bytes, which default to the shared static head array; the data
 * constructor keeps the caller's array itself rather than a copy.
 */
package com.bravovex.camerserver.debug_tools.entity;

public class PacketHeader {

    public static byte[] head = new byte[]{(byte) 0xFF, (byte) 0xFE, (byte) 0xFD, (byte) 0xFC,
            (byte) 0xFB, (byte) 0xFA, (byte) 0xD8, (byte) 0x00};

    private byte[] headerByte = head;

    public PacketHeader() {
    }

    public PacketHeader(byte[] data) {
        headerByte = data;
    }

    public byte[] getHeaderByte() {
        return headerByte;
    }

}
