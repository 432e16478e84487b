package com.jalrevo.mlf.net.netty.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevo.mlf.net.netty.client.NioClientNetty;
import com.jalrevo.test.TestModule;
import com.jalrevo.test.TestSupport;

import org.junit.jupiter.api.Test;

/**
 * SessionMonitorTask, scheduled by main's SceduleTimerPool.init, with session.monitor.open on.
 */
class SessionMonitorTest {

	@Test
	void idleSessionIsClosedAndBusyOneKept() throws Exception {
		int port = TestSupport.startServer("session.monitor.open=true", "session.monitor.receive.interval.min=6000");
		NioClientNetty idle = ServerTest.connect(port);
		NioClientNetty busy = ServerTest.connect(port);
		ServerTest.login(busy, 1);
		long end = System.currentTimeMillis() + 20000;
		while (idle.checkConnected() && System.currentTimeMillis() < end) {
			ServerTest.echo(busy, "ping");
			Thread.sleep(500);
			TestModule.received.clear();
		}
		assertTrue(!idle.checkConnected(), "idle session closed");
		assertTrue(busy.checkConnected(), "busy session kept");
	}
}
