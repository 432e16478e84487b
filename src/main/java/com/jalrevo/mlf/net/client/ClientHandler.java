package com.jalrevo.mlf.net.client;

import com.jalrevo.mlf.net.packet.dispatcher.PacketDispatcher;

/**基础的client封装handler类
 *
 */
public interface ClientHandler {
	/**
	 * 设置dispatcher
	 * @param packetDispatcher
	 */
	public void setPacketDispatcher(PacketDispatcher packetDispatcher);
	
	
}
