/*
 * Checks how Packet reports its size, how it keeps the local flag, and how builPacketByMessage
 * finds a packet id for a protobuf message from the handlers that are registered.
 */
package com.jalrevo.mlf.net.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevo.common.message.BaseMessage.GCServerMsg;
import com.jalrevo.mlf.annotation.action.ActionClassRegister;
import com.jalrevo.mlf.spring.SpringBeanFactory;
import com.jalrevo.test.message.TestMessage.CGEcho;

import org.junit.jupiter.api.Test;

class PacketTest {

	@Test
	void totalRateAndLocalFlag() {
		// 100 data bytes give 124, which is 24 over the data, yet a packet with no data counts 0.
		assertEquals(124, Packet.newPacket(5, new byte[100]).getTotalRate());
		assertEquals(0, Packet.newPacket(5).getTotalRate());
		// A local packet carries id 0, and changing its msg does not clear the local flag.
		Packet local = Packet.buildLocalPacket("M", "m", new Object[0]);
		assertTrue(local.isLocal());
		assertEquals(0, local.getPacketId());
		local.setMsg("other");
		assertTrue(local.isLocal());
		assertFalse(Packet.newPacket(5).isLocal());
	}

	@Test
	void packetByMessageTakesTheRegisteredActionId() throws Exception {
		// Scanning com.jalrevo.test and registering handlers maps CGEcho to 2001 through
		// TestModule's @RequestModule(2001). GCServerMsg has no handler taking it, so building a
		// packet from it throws.
		SpringBeanFactory.init("com.jalrevo.test");
		ActionClassRegister.registerHandler();
		CGEcho echo = CGEcho.newBuilder().setText("x").build();
		Packet packet = Packet.builPacketByMessage(echo);
		assertEquals(2001, packet.getPacketId());
		assertEquals(echo, CGEcho.parseFrom(packet.getData()));
		assertThrows(RuntimeException.class, () -> Packet.builPacketByMessage(GCServerMsg.getDefaultInstance()));
	}
}
