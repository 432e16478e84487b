/*
 * An IOSession with no network behind it: each response that is sent immediately is recorded in
 * sent, and disconnect lets tests mark the session as no longer connected.
 */
package com.jalrevo.test;

import com.jalrevo.mlf.net.packet.Packet;
import com.jalrevo.mlf.net.session.IOSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A session without a network: it keeps what it is sent.
 */
public class TestSession extends IOSession {
	private static final long serialVersionUID = 1L;

	public final List<Packet> sent = new CopyOnWriteArrayList<>();

	public TestSession(long sessionId) {
		super(sessionId);
	}

	@Override
	public String getRemoteAddress() {
		return "test";
	}

	/**
	 * The packet is recorded and then passed on to afterResponse, just as a sent packet would be.
	 */
	@Override
	protected void responseImmediately(Packet packet) {
		sent.add(packet);
		afterResponse(packet);
	}

	/**
	 * Only the connected flag changes; the session stays wherever it was registered.
	 */
	public void disconnect() {
		connected = false;
	}
}
