/*
 * Implements IOHandler's dispatcher accessors with one field, which stays null until
 * setPacketDispatcher is called. The class is abstract, and its logger is named after the concrete
 * subclass.
 */
package com.jalrevo.mlf.net.server;

import com.jalrevo.mlf.net.packet.dispatcher.PacketDispatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseIOHandler implements IOHandler {
	protected final Logger log = LoggerFactory.getLogger(getClass());
	private PacketDispatcher dispatcher;

	@Override
	public void setPacketDispatcher(PacketDispatcher packetDispatcher) {
		this.dispatcher = packetDispatcher;
	}

	@Override
	public PacketDispatcher getPacketDispatcher() {
		return dispatcher;
	}

}
