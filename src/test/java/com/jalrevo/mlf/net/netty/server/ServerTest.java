/*
 * Runs real NioClientNetty clients over loopback against a server that TestSupport.startServer
 * starts once for the whole class. Each client gets a DefaultPacketDispatcher, so the server's
 * replies reach TestModule's client-side handlers, which push their texts into the shared received
 * queue. next() reads that queue, and clear() empties it before each test so leftovers from one
 * test cannot satisfy another's assertions. The tests cover login gating, the online limit and
 * duplicate logins, local packets run on the action thread, and reconnection by the client
 * monitor.
 */
package com.jalrevo.mlf.net.netty.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevo.mlf.manager.SessionManager;
import com.jalrevo.mlf.net.netty.client.NioClientNetty;
import com.jalrevo.mlf.net.packet.Packet;
import com.jalrevo.mlf.net.packet.dispatcher.DefaultPacketDispatcher;
import com.jalrevo.mlf.util.ConfigUtil;
import com.jalrevo.test.TestManager;
import com.jalrevo.test.TestModule;
import com.jalrevo.test.TestSupport;
import com.jalrevo.test.message.TestMessage.CGEcho;
import com.jalrevo.test.message.TestMessage.CGLogin;

import io.netty.channel.EventLoopGroup;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The server started as NioServerNetty.main starts it, with TestModule as the game's module.
 */
class ServerTest {

	static int port;

	@BeforeAll
	static void start() {
		port = TestSupport.startServer();
	}

	@BeforeEach
	void clear() {
		TestModule.received.clear();
	}

	/**
	 * The isConnected assertion comes straight after startConnection, so the tests rely on
	 * startConnection finishing the connect before it returns.
	 */
	static NioClientNetty connect(int port) {
		NioClientNetty client = new NioClientNetty("127.0.0.1", port);
		client.setPacketDispatcher(new DefaultPacketDispatcher());
		client.startConnection();
		assertTrue(client.isConnected());
		return client;
	}

	static void login(NioClientNetty client, long accountId) throws Exception {
		// Packet id 1000 is the one TestModule.login handles on the server side.
		client.response(Packet.newPacket(1000, CGLogin.newBuilder().setAccountId(accountId).build().toByteArray()));
	}

	static void echo(NioClientNetty client, String text) throws Exception {
		// Packet id 2001 reaches TestModule.echo, which replies with id 2002.
		client.response(Packet.newPacket(2001, CGEcho.newBuilder().setText(text).build().toByteArray()));
	}

	/**
	 * Returns null after 5 seconds with no message, so a missing reply fails the following
	 * assertEquals instead of hanging the test.
	 */
	static String next() throws InterruptedException {
		return TestModule.received.poll(5, TimeUnit.SECONDS);
	}

	@Test
	void loginGatesActionsAndResponsesComeBack() throws Exception {
		NioClientNetty client = connect(port);
		// An echo sent before login gets no echo back; the server answers with the 900 error
		// reply, whose parm text is what the assertion expects.
		echo(client, "early");
		assertEquals("900 请重新登陆", next());

		// No module handles id 3333; the 300 ms empty poll after the echo shows that nothing extra
		// reached received for it.
		client.response(Packet.newPacket(3333, new byte[] { 1 }));
		login(client, 1);
		assertEquals("login 1", next());
		echo(client, "hello");
		// The reply text names the thread that ran the handler, which shows the echo ran on the
		// action thread with id 1.
		assertEquals("hello on DefaultActionThread-1", next());
		assertNull(TestModule.received.poll(300, TimeUnit.MILLISECONDS));
		client.stopConnection();
	}

	@Test
	void accountsPastMaxNumOnlineAreRefusedAndASecondLoginClosesTheFirst() throws Exception {
		SessionManager manager = SessionManager.getInstance();
		// Test order is not fixed, so the test first waits until the count left by other tests'
		// sessions drains to 0.
		TestSupport.await(() -> manager.getCurrNum() == 0, 5000);
		// With a limit of 1, account 12 takes the only slot and account 11's login gets the
		// "refused" reply.
		manager.setMaxNum(1);
		NioClientNetty leaving = connect(port);
		login(leaving, 12);
		assertEquals("login 12", next());
		NioClientNetty refused = connect(port);
		login(refused, 11);
		assertEquals("refused", next());
		// Closing the first client frees the slot, but only once the count is back to 0 can
		// account 10 log in.
		leaving.stopConnection();
		TestSupport.await(() -> manager.getCurrNum() == 0, 5000);
		NioClientNetty first = connect(port);
		login(first, 10);
		assertEquals("login 10", next());

		// The limit is raised so that the second login of account 10 can only be affected by the
		// duplicate-account rule, not by the cap.
		manager.setMaxNum(1000);
		NioClientNetty second = connect(port);
		login(second, 10);
		assertEquals("login 10", next());
		// Logging account 10 in again closes the first client's connection, while the newer
		// session keeps answering echoes.
		TestSupport.await(() -> !first.checkConnected(), 5000);
		echo(second, "still");
		assertEquals("still on DefaultActionThread-1", next());
		refused.stopConnection();
		second.stopConnection();
	}

	@Test
	void localPacketRunsTheManagerMethodOnTheActionThread() throws Exception {
		NioClientNetty client = connect(port);
		// Dispatches the local packet directly on the client's session in this JVM. The recorded
		// call name shows that TestManager.add(4, 5L) ran on the action thread.
		new DefaultPacketDispatcher().onMessageReceived(client.getSession(), Packet.buildLocalPacket("TestManager", "add", new Object[] { 4, 5L }));
		TestSupport.await(() -> TestManager.calls.contains("add 4 5 on DefaultActionThread-1"), 5000);
		client.stopConnection();
	}

	@Test
	void clientMonitorReconnectsAfterTheServerRestarts() throws Exception {
		// freePort returns a port whose socket was just closed, so nothing listens there and the
		// connect fails.
		NioClientNetty refused = new NioClientNetty("127.0.0.1", TestSupport.freePort());
		refused.setPacketDispatcher(new DefaultPacketDispatcher());
		refused.startConnection();
		assertFalse(refused.isConnected());
		// Reflection reads the private eventGroup to check that a failed connect shuts its event
		// loop down.
		Field group = NioClientNetty.class.getDeclaredField("eventGroup");
		group.setAccessible(true);
		assertTrue(((EventLoopGroup) group.get(refused)).isShuttingDown(), "a failed connect releases its event loop");

		int otherPort = TestSupport.freePort();
		NioServerNetty server = TestSupport.startServerOn(otherPort);

		// These monitor settings are set before this client connects: reconnect is on, with a 100
		// delay and 200 between checks.
		ConfigUtil.setProperties("client.monitor.thread.open", "true");
		ConfigUtil.setProperties("client.monitor.thread.reconnect", "true");
		ConfigUtil.setProperties("client.monitor.thread.delayTime", "100");
		ConfigUtil.setProperties("client.monitor.thread.sleepTime", "200");
		NioClientNetty client = connect(otherPort);
		// The same server stops and starts again on the same port, so the client must first see
		// the drop and then reconnect on its own.
		server.stop();
		TestSupport.await(() -> !client.isConnected(), 10000);
		server.start();
		TestSupport.await(client::isConnected, 10000);
		login(client, 20);
		assertEquals("login 20", next());
		// Once stopAndMonitor is called, no thread named client-monitor-... may remain, which
		// shows that the monitor thread ends.
		client.stopAndMonitor();
		TestSupport.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("client-monitor-")), 5000);
		server.stop();
	}
}
