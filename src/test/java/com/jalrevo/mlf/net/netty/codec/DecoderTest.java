/*
 * Frames packets with NioEncoder_Netty inside an EmbeddedChannel and feeds the bytes to the
 * decoders. One test delivers a frame in parts and expects one packet only once the frame is
 * complete; the other sets the length above the limit and expects the channel to close without a
 * packet.
 */
package com.jalrevo.mlf.net.netty.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jalrevo.mlf.net.packet.Packet;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.ByteToMessageDecoder;

import org.junit.jupiter.api.Test;

class DecoderTest {

	/**
	 * The encoder writes the packet outbound, and readOutbound returns the encoded frame buffer.
	 */
	static ByteBuf encode(Packet packet) {
		EmbeddedChannel channel = new EmbeddedChannel(new NioEncoder_Netty());
		channel.writeOutbound(packet);
		return channel.readOutbound();
	}

	@Test
	void frameArrivingInPartsIsDecodedOnceWhole() {
		ByteBuf frame = encode(Packet.newPacket(42, new byte[] { 1, 2, 3, 4, 5 }));
		EmbeddedChannel channel = new EmbeddedChannel(new NioDecoder_Netty2());
		// Slices of 10 and then 16 bytes give no packet, so the test expects those 26 bytes to
		// fall short of the frame; the rest completes it.
		channel.writeInbound(frame.readRetainedSlice(10));
		assertNull(channel.readInbound());
		channel.writeInbound(frame.readRetainedSlice(16));
		assertNull(channel.readInbound());
		channel.writeInbound(frame.readRetainedSlice(frame.readableBytes()));
		Packet packet = channel.readInbound();
		assertEquals(42, packet.getPacketId());
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, packet.getData());
	}

	@Test
	void lengthAboveMaxClosesTheChannel() {
		for (ByteToMessageDecoder decoder : new ByteToMessageDecoder[] { new NioDecoder_Netty2(), new NioDecoder_Netty() }) {
			ByteBuf frame = encode(Packet.newPacket(42, new byte[0]));
			// The int at offset 0 is the length field; setting it one above LEN_MAX makes both
			// decoders close the channel.
			frame.setInt(0, NioDecoder_Netty2.LEN_MAX + 1);
			EmbeddedChannel channel = new EmbeddedChannel(decoder);
			channel.writeInbound(frame);
			assertNull(channel.readInbound());
			assertFalse(channel.isOpen());
		}
	}
}
