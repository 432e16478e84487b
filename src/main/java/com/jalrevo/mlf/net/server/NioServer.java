/*
 * Abstract server shell. Subclasses implement the init, start, stop and restart lifecycle. This
 * class keeps the current Status, one ServerInfo created per instance, and the PacketDispatcher
 * handed to it.
 */
package com.jalrevo.mlf.net.server;

import com.jalrevo.mlf.domain.ServerInfo;
import com.jalrevo.mlf.net.packet.dispatcher.PacketDispatcher;

public abstract class NioServer {

	/**
	 * Starts at NONE and changes only through setStatus, so the lifecycle methods must set it
	 * themselves.
	 */
	private Status status = Status.NONE;

	protected final ServerInfo serverInfo = new ServerInfo();
	protected PacketDispatcher dispatcher;

	public abstract void init();

	public abstract void start();

	public abstract void stop();

	public abstract void restart();

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setPacketDispatcher(PacketDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public PacketDispatcher getPacketDispatcher() {
		return dispatcher;
	}

	public static enum Status {
		/** 默认初始化 */
		NONE,
		/** 准备服务器 */
		INIT,
		/** 服务器启动 */
		STARTED,
		/** 停机 */
		STOP;
	}

}
