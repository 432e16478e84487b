/*
 * Checks three things: that SessionHearBeat only times out when auto heartbeat is on, that
 * SessionStatistics counts bytes and packets in each direction, and that Session's per-id locks
 * work after a serialization round trip. Config values are set through ConfigUtil before each
 * SessionHearBeat is created.
 */
package com.jalrevo.mlf.net.session;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevo.mlf.net.netty.session.SessionHearBeat;
import com.jalrevo.mlf.net.packet.Packet;
import com.jalrevo.mlf.util.ConfigUtil;
import com.jalrevo.mlf.util.SeriUtil;

import org.junit.jupiter.api.Test;

class SessionTest {

	@Test
	void heartbeatTimesOutOnlyWhenAuto() throws Exception {
		// With auto off, even 30 ms of silence never counts as out of idle time.
		ConfigUtil.setProperties("session.hearbeat.auto", "false");
		SessionHearBeat off = new SessionHearBeat();
		off.init(1, null);
		Thread.sleep(30);
		assertFalse(off.isOutOfIdleTime());

		ConfigUtil.setProperties("session.hearbeat.auto", "true");
		// With a 10 ms interval and a count of 3, a fresh init is within time, 50 ms of silence is
		// not, and refreshLastHeatTime brings it back within time.
		ConfigUtil.setProperties("session.hearbeat.interval.time", "10");
		ConfigUtil.setProperties("session.hearbeat.interval.num", "3");
		SessionHearBeat on = new SessionHearBeat();
		on.init(2, null);
		assertFalse(on.isOutOfIdleTime());
		Thread.sleep(50);
		assertTrue(on.isOutOfIdleTime());
		on.refreshLastHeatTime();
		assertFalse(on.isOutOfIdleTime());
	}

	@Test
	void statisticsCountInAndOutPerPacket() {
		SessionStatistics stats = new SessionStatistics();
		stats.onReceivePacket(Packet.newPacket(1, new byte[10]));
		stats.onReceivePacket(Packet.newPacket(1, new byte[10]));
		stats.onReceivePacket(Packet.newPacket(2));
		stats.onResponsePacket(Packet.newPacket(3, new byte[6]));
		String text = stats.getIOStatistics();
		// Inbound is 68 = 34 + 34 + 0, each 10-byte packet counting 24 over its data and the empty
		// one counting nothing. Outbound is 30 = 6 + 24.
		assertTrue(text.contains("流入统计: {流量大小68 包数量 3}"), text);
		assertTrue(text.contains("流出统计: { 流量大小30 包数量 1}"), text);
	}

	/** A session that is only state, as one is after deserialization */
	static class PlainSession extends Session {
		private static final long serialVersionUID = 1L;

		PlainSession() {
			super(5);
		}

		@Override
		public String getRemoteAddress() {
			return "test";
		}

		@Override
		public void response(Packet packet) {
		}

		@Override
		public void responseReal(Packet packet) {
		}
	}

	@Test
	void locksHoldUntilUnlockedAndSurviveSerialization() {
		PlainSession session = new PlainSession();
		// lock returns true only when it takes a free id, and false while that id is still held.
		assertTrue(session.lock(900));
		assertFalse(session.lock(900));
		assertTrue(session.isLocked(900));
		session.unlock(900);
		assertFalse(session.isLocked(900));
		session.lock(901);

		// The lock held on 901 does not carry into the copy, but lock and unlock still work on the
		// deserialized object.
		Session copy = (Session) SeriUtil.unSeriObject(SeriUtil.seriObject(session));
		assertFalse(copy.isLocked(901));
		copy.unlock(901);
		assertTrue(copy.lock(901));
		assertFalse(copy.lock(901));
	}
}
