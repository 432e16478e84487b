/*
 * Contract for objects that hold a PacketDispatcher: one setter and one getter.
 */
package com.jalrevo.mlf.net.server;

import com.jalrevo.mlf.net.packet.dispatcher.PacketDispatcher;

public interface IOHandler {
	void setPacketDispatcher(PacketDispatcher packetDispatcher);

	PacketDispatcher getPacketDispatcher();
}
