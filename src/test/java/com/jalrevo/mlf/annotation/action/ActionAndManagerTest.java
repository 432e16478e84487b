/*
 * Starts the framework pieces in their required order, with com.jalrevo.test as the base package:
 * the config file is written, ConfigUtil reads it, the Spring factory scans the package, action
 * handlers are registered, then managers are built and initialized. The tests check the manager
 * lifecycle, the action bound to packet 2001, and dispatch of a local packet to a manager method.
 */
package com.jalrevo.mlf.annotation.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevo.mlf.action.handler.ActionHandler;
import com.jalrevo.mlf.action.handler.ActionHandlerPool;
import com.jalrevo.mlf.manager.SuperManager;
import com.jalrevo.mlf.net.packet.Packet;
import com.jalrevo.mlf.spring.SpringBeanFactory;
import com.jalrevo.mlf.util.ConfigUtil;
import com.jalrevo.test.TestManager;
import com.jalrevo.test.TestModule;
import com.jalrevo.test.TestSession;
import com.jalrevo.test.TestSupport;
import com.jalrevo.test.message.TestMessage.CGEcho;
import com.jalrevo.test.message.TestMessage.GCEcho;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ActionAndManagerTest {

	@BeforeAll
	static void init() {
		// Written before ConfigUtil.init(), which reads this file.
		TestSupport.writeFile("config/config.properties", "base.package=com.jalrevo.test");
		ConfigUtil.init();
		SpringBeanFactory.init(ConfigUtil.getString("base.package"));
		ActionClassRegister.registerHandler();
		// Building must come before initMangers, which runs the lifecycle calls that TestManager
		// records.
		SuperManager.buildMangers();
		SuperManager.initMangers();
	}

	@Test
	void managersAreBuiltAndInitializedInOrder() {
		assertTrue(SuperManager.getManager("TestManager") instanceof TestManager);
		// Only the first three calls are compared, because the local packet test appends entries
		// such as "add 2 3".
		assertEquals(List.of("baseInit", "init", "afterInit"), TestManager.calls.subList(0, 3));
	}

	@Test
	void registeredActionParsesAndRunsWithItsMessage() throws Exception {
		// Packet id 2001 is bound to TestModule; parse fills the packet's message with a CGEcho
		// built from the bytes.
		ActionHandler handler = ActionHandlerPool.getHandlerNoCheck(2001);
		assertSame(TestModule.class, handler.getAction().getClass());
		assertEquals("DEFAULT_WORK_THREAD", handler.getExcuteThreadType());

		Packet packet = Packet.newPacket(2001);
		handler.parse(packet, CGEcho.newBuilder().setText("hi").build().toByteArray());
		assertEquals("hi", ((CGEcho) packet.getMsg()).getText());

		TestSession session = new TestSession(77);
		ActionHandlerPool.runAction(session, packet);
		// The reply is packet 2002, and its text is the sent text followed by " on " and more
		// text.
		assertEquals(2002, session.sent.get(0).getPacketId());
		assertTrue(GCEcho.parseFrom(session.sent.get(0).getData()).getText().startsWith("hi on "));
	}

	@Test
	void localPacketRunsItsManagerMethod() {
		// A local packet names the manager and method and carries the arguments, here an int 2 and
		// a long 3.
		ActionHandlerPool.runAction(new TestSession(77), Packet.buildLocalPacket("TestManager", "add", new Object[] { 2, 3L }));
		assertTrue(TestManager.calls.get(TestManager.calls.size() - 1).startsWith("add 2 3"));
	}
}
