/*
 * Contract for a packet that serializes itself to a byte array and builds a packet back from one.
 */
package com.bravovex.camerserver.debug_tools.entity;

public interface NetPacket {

    byte[] encodeBytes();

    NetPacket decodeBytes(byte[] data);
}
