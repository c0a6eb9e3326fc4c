/*
 * Netty decoder that cuts a stream of header, 4-byte big-endian length and payload into frames,
 * and emits each as one byte array of header then payload, with the header's last four bytes
 * replaced by the intToBytesQiPa form of the length.
 */
package com.bravovex.camerserver.debug_tools;

import com.bravovex.camerserver.debug_tools.handler.CosLogger;
import com.bravovex.camerserver.debug_tools.handler.NetDataTypeTransform;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

public class MessageDecoder extends LengthFieldBasedFrameDecoder {


    /**
     * Header width, taken from lengthFieldOffset; it must be at least 4, because the last four
     * header bytes are overwritten with the length.
     */
    private int HEADER_SIZE;

    public MessageDecoder(int maxFrameLength, int lengthFieldOffset,
                          int lengthFieldLength) {
        super(maxFrameLength, lengthFieldOffset, lengthFieldLength);
        this.HEADER_SIZE = lengthFieldOffset;
    }

    @Override
    protected byte[] decode(ChannelHandlerContext ctx, ByteBuf in)
            throws Exception {
        byte[] frame = null;
        if (in == null) {
            return null;
        }

        // Returning null tells Netty that no frame is ready yet, and decode runs again once more
        // bytes arrive.
        if (in.readableBytes() <= HEADER_SIZE) {
            return null;
        }

        // We have to read frame length first!
        // So we mark to reset if there is not enough buffer
        in.markReaderIndex();

        try {
            byte[] identifier = new byte[HEADER_SIZE];
            in.readBytes(identifier);

            int frameLength = in.readInt();
            byte[] length = NetDataTypeTransform.intToBytesQiPa(frameLength);
            if (in.readableBytes() < frameLength) {

                in.resetReaderIndex();
                return null;
            }

            frame = new byte[frameLength];
            in.readBytes(frame);

            // Example: an 8-byte header and a length of 10 consume 22 bytes and return 18, with
            // header bytes 0-3, length bytes 4-7 and payload 8-17.
            byte[] arrayByte = new byte[HEADER_SIZE + frameLength];

            System.arraycopy(identifier, 0, arrayByte, 0, HEADER_SIZE - 4);
            System.arraycopy(length, 0, arrayByte, HEADER_SIZE - 4, 4);
            System.arraycopy(frame, 0, arrayByte, HEADER_SIZE, frameLength);
            frame = arrayByte;

        } catch (IndexOutOfBoundsException e) {
            // Reached when fewer than four bytes follow the header for readInt; the reset leaves
            // those bytes in place for the next call.
            CosLogger.error("IndexOutOfBoundsException");
            in.resetReaderIndex();
            frame = null;
        }

        return frame;
    }

}
