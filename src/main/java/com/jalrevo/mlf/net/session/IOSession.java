/*
 * Session backed by a connection. It adds a connected flag, a statistics recorder fed on create,
 * receive, response and close, and a queue of packets waiting to go out. response stamps the
 * packet and first writes out every waiting packet directly. It then either caches the new packet
 * in PacketSendCache or writes it at once, depending on PacketSendCache.isOpen. Subclasses supply
 * the actual write in responseImmediately.
 */
package com.jalrevo.mlf.net.session;

import com.jalrevo.mlf.net.packet.Packet;
import com.jalrevo.mlf.net.thread.PacketSendCache;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 带有读写操作的Session<br>
 * 
 */
public abstract class IOSession extends Session {

	private static final long serialVersionUID = -4305462747825493364L;

	// 是否连接
	protected boolean connected = true;
	// 是否压缩
	protected boolean compressed = false;

	private SessionStatistics sessionStatistics = new SessionStatistics();
	
	protected ConcurrentLinkedQueue<Packet> waitMessageQueue = new ConcurrentLinkedQueue<Packet>();

	protected transient Packet lastResponseMessage = null;


	public IOSession() {
		super();
	}

	public IOSession(long sessionId) {
		super(sessionId);
	}

	@Override
	public byte getType() {
		return TYPE_IO_SESSION;
	}
	@Override
	public void init() {
		super.init();
		sessionStatistics.init();
	}

	@Override
	public void clear() {
		super.clear();
		lastResponseMessage = null;
		waitMessageQueue.clear();
		sessionStatistics.clear();
	}

	@Override
	public void create() {
		// A session created while disconnected skips onCreate and init, so its create time and
		// statistics start time are never set.
		if (connected) {
			super.create();
		}
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		sessionStatistics.onSessionCreate(this);
	}

	@Override
	protected void onClose() {
		// Statistics are recorded before super.onClose, because that calls clear, which empties
		// the statistics maps.
		sessionStatistics.onSessionClosed(this);
		super.onClose();
	}

	@Override
	public boolean isConnected() {
		return this.connected;
	}

	@Override
	public void onReceivePacket(Packet packet) {
		super.onReceivePacket(packet);
		sessionStatistics.onReceivePacket(packet);
	}

	@Override
	public void response(Packet packet) {
		beforeResponse(packet);
		// Waiting packets bypass the send cache and are written before the current packet in
		// either mode.
		while (!waitMessageQueue.isEmpty()) {
			Packet p = waitMessageQueue.poll();
			responseImmediately(p);
		}
		if (PacketSendCache.isOpen) {
			responseAsync(packet);
		} else {
			responseReal(packet);
		}
	}

	@Override
	public void responseReal(Packet packet) {
		responseImmediately(packet);
	}

	protected void responseAsync(Packet packet) {
		PacketSendCache.addPacket(this, packet);// 缓存队列
	}

	protected abstract void responseImmediately(Packet packet);

	/**
	 * A timestamp of zero or less counts as unset; one the caller already set is kept.
	 */
	protected void beforeResponse(Packet packet) {
		if (packet.getTimestamp() <= 0) {
			packet.setTimestamp(System.currentTimeMillis());
		}
	}

	protected void afterResponse(Packet packet) {
		sessionStatistics.onResponsePacket(packet);
	}

	public String getIOStatistics() {
		return sessionStatistics.getIOStatistics();
	}

}
