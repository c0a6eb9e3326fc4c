/*
 * Checks that MessageDecoder, run in a Netty EmbeddedChannel, rebuilds frames of header, int
 * length and body from bytes that arrive cut at arbitrary points, and emits each complete frame as
 * a single byte array.
 */
package com.bravovex.camerserver.debug_tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.bravovex.camerserver.debug_tools.entity.PacketHeader;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.Test;

public class MessageDecoderTest {

    private static ByteBuf frame(byte... body) {
        // Each frame is PacketHeader.head, the body length written by writeInt, then the body.
        return Unpooled.buffer().writeBytes(PacketHeader.head).writeInt(body.length).writeBytes(body);
    }

    @Test
    public void oneFramePerCompleteHeaderLengthAndBody() {
        EmbeddedChannel channel = new EmbeddedChannel(new MessageDecoder(1024, 8, 4));
        ByteBuf bytes = Unpooled.wrappedBuffer(frame((byte) 1, (byte) 2, (byte) 3), frame((byte) 9));

        // readRetainedSlice advances the buffer, so the three slices follow each other and cut
        // through the first frame; the decoder must hold bytes until the frame is complete.
        channel.writeInbound(bytes.readRetainedSlice(10));
        channel.writeInbound(bytes.readRetainedSlice(4));
        assertNull(channel.readInbound());
        channel.writeInbound(bytes.readRetainedSlice(10));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFE, (byte) 0xFD, (byte) 0xFC, 3, 0, 0, 0, 1, 2, 3},
                (byte[]) channel.readInbound());
        assertNull(channel.readInbound());

        // The rest of the buffer holds the whole second frame.
        channel.writeInbound(bytes);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFE, (byte) 0xFD, (byte) 0xFC, 1, 0, 0, 0, 9},
                (byte[]) channel.readInbound());
        assertNull(channel.readInbound());
        // finish returning false means nothing was left unread in the channel.
        assertFalse(channel.finish());
    }
}
