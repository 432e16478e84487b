/*
 * Covers ThreadPool's registry of action threads by id, then a DefaultActionThread running queued
 * local packets. Packets are run only while the thread works and only for sessions that
 * SessionManager knows and that are still connected. TestManager.calls records each call, tagged
 * with the name of the thread that made it.
 */
package com.jalrevo.mlf.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevo.mlf.exception.ThreadException;
import com.jalrevo.mlf.manager.SessionManager;
import com.jalrevo.mlf.manager.SuperManager;
import com.jalrevo.mlf.net.packet.Packet;
import com.jalrevo.mlf.util.ConfigUtil;
import com.jalrevo.test.TestManager;
import com.jalrevo.test.TestSession;
import com.jalrevo.test.TestSupport;

import org.junit.jupiter.api.Test;

class ThreadPoolTest {

	@Test
	void threadsRegisterOncePerIdAndKeepTheirId() {
		DefaultActionThread first = new DefaultActionThread();
		// Registering under 11 renames the thread to DefaultActionThread-11, and
		// selectThread(null) gives null instead of throwing.
		assertTrue(ThreadPool.registerThread(11L, first));
		assertEquals("DefaultActionThread-11", first.getName());
		assertSame(first, ThreadPool.selectThread(11L));
		assertNull(ThreadPool.selectThread(null));

		// A negative id, an id already taken, a thread already registered, and the overload
		// without an id for a fresh thread all throw ThreadException, and the count stays at 1.
		assertThrows(ThreadException.class, () -> ThreadPool.registerThread(-1L, new DefaultActionThread()));
		assertThrows(ThreadException.class, () -> ThreadPool.registerThread(11L, new DefaultActionThread()));
		assertThrows(ThreadException.class, () -> ThreadPool.registerThread(12L, first));
		assertThrows(ThreadException.class, () -> ThreadPool.registerThread(new DefaultActionThread()));
		assertEquals(1, ThreadPool.getthreadNum());

		ThreadPool.unRegisterThread(11L);
		assertFalse(ThreadPool.contains(11L));
		assertEquals(0, ThreadPool.getthreadNum());
	}

	@Test
	void actionThreadRunsPacketsOfLiveSessionsOnlyAndNotWhileStopped() throws Exception {
		// The config must be written and read before buildMangers, so that the manager scan covers
		// com.jalrevo.test and builds TestManager.
		TestSupport.writeFile("config/config.properties", "base.package=com.jalrevo.test");
		ConfigUtil.init();
		SuperManager.buildMangers();
		DefaultActionThread thread = new DefaultActionThread();
		// Id 21 is the source of the thread name in the final assertion.
		thread.setThreadId(21);
		thread.start();
		TestSession live = new TestSession(101);
		TestSession gone = new TestSession(102);
		SessionManager.getInstance().onCreateSession(live);
		SessionManager.getInstance().onCreateSession(gone);
		// The session stays in SessionManager but is no longer connected.
		gone.disconnect();

		// While stopped, the thread only queues work, so after 300 ms all three packets wait and
		// no call has run.
		thread.stopWork();
		thread.addProtocol(live, Packet.buildLocalPacket("TestManager", "add", new Object[] { 1, 1L }));
		thread.addProtocol(gone, Packet.buildLocalPacket("TestManager", "add", new Object[] { 2, 2L }));
		// Session 103 is never given to SessionManager.
		thread.addProtocol(new TestSession(103), Packet.buildLocalPacket("TestManager", "add", new Object[] { 3, 3L }));
		Thread.sleep(300);
		assertEquals(3, thread.size());
		assertTrue(TestManager.calls.isEmpty());

		// After startWork the queue drains, but only the live session's packet reaches
		// TestManager. The extra 100 ms lets the last call finish after size drops to 0.
		thread.startWork();
		TestSupport.await(() -> thread.size() == 0, 2000);
		Thread.sleep(100);
		assertEquals(1, TestManager.calls.size());
		assertEquals("add 1 1 on DefaultActionThread-21", TestManager.calls.get(0));
	}
}
