/*
 * Starts a server with the session monitor on and a 6000 ms receive interval, then checks the two
 * ways an idle session gets closed. In the first test one client stays silent while a logged-in
 * client echoes every 500 ms until the silent one is dropped or 20 s pass. In the second test a
 * separate server uses a 1-unit reader idle time and automatic heartbeats, so the idle event
 * closes the session before the monitor would.
 */
package com.jalrevo.mlf.net.netty.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevo.mlf.net.netty.client.NioClientNetty;
import com.jalrevo.mlf.util.ConfigUtil;
import com.jalrevo.test.TestModule;
import com.jalrevo.test.TestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Idle sessions closed: by SessionMonitorTask, scheduled by main's SceduleTimerPool.init, with
 * session.monitor.open on, and by NettyIOHandler at an idle event.
 */
class SessionMonitorTest {

	static int port;

	@BeforeAll
	static void start() {
		// These extra lines are appended after the four base lines that startServer writes to the
		// main config.
		port = TestSupport.startServer("session.monitor.open=true", "session.monitor.receive.interval.min=6000");
	}

	@Test
	void idleSessionIsClosedAndBusyOneKept() throws Exception {
		NioClientNetty idle = ServerTest.connect(port);
		NioClientNetty busy = ServerTest.connect(port);
		ServerTest.login(busy, 1);
		// The 20 s bound leaves room past the 6000 ms interval for the scheduled monitor to run.
		long end = System.currentTimeMillis() + 20000;
		while (idle.checkConnected() && System.currentTimeMillis() < end) {
			ServerTest.echo(busy, "ping");
			Thread.sleep(500);
			// The echo replies are never read, so clearing them keeps the shared queue from
			// growing.
			TestModule.received.clear();
		}
		assertTrue(!idle.checkConnected(), "idle session closed");
		assertTrue(busy.checkConnected(), "busy session kept");
	}

	/** Before the monitor's 6 s: the reader idle event closes a session past its heartbeat time */
	@Test
	void sessionOutOfItsIdleTimeIsClosedAtTheIdleEvent() {
		// These are set before startServerOn, so the second server is built while the short reader
		// idle time and auto heartbeat are in effect.
		ConfigUtil.setProperties("idle.time.reader", "1");
		ConfigUtil.setProperties("session.hearbeat.auto", "true");
		ConfigUtil.setProperties("session.hearbeat.interval.time", "300");
		int otherPort = TestSupport.freePort();
		NioServerNetty server = TestSupport.startServerOn(otherPort);
		NioClientNetty client = ServerTest.connect(otherPort);
		// The 4000 ms limit is shorter than the monitor's 6000 ms, so it must be the idle event
		// that closes the session.
		TestSupport.await(() -> !client.checkConnected(), 4000);
		// The values are restored so that the other test in this class sees the normal idle and
		// heartbeat settings.
		ConfigUtil.setProperties("idle.time.reader", "60");
		ConfigUtil.setProperties("session.hearbeat.auto", "false");
		server.stop();
	}
}
