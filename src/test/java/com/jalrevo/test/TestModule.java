/*
 * Holds both ends of the test protocol in one JVM. The server-side handlers register the account
 * on login and echo text back tagged with the running thread's name. The client-side handlers put
 * each reply's text into received, which the tests read in arrival order.
 */
package com.jalrevo.test;

import com.jalrevo.common.message.BaseMessage.GCErrorBack;
import com.jalrevo.mlf.annotation.Module;
import com.jalrevo.mlf.annotation.RequestModule;
import com.jalrevo.mlf.manager.SessionManager;
import com.jalrevo.mlf.net.session.Session;
import com.jalrevo.test.message.TestMessage.CGEcho;
import com.jalrevo.test.message.TestMessage.CGLogin;
import com.jalrevo.test.message.TestMessage.GCEcho;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.stereotype.Component;

/**
 * Stands in for a game's module: the server side answers login (1000) and echo (2001); the client
 * side (1001, 2002, 900) keeps what the server sent in received.
 */
@Component
@Module(1)
public class TestModule {

	/**
	 * Static and unbounded, so tests must clear or drain it between cases.
	 */
	public static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	@RequestModule(1000)
	public void login(Session session, CGLogin msg) {
		// When registerAccount returns false, for example past the online limit, the client gets
		// "refused" instead of "login <id>".
		boolean ok = SessionManager.getInstance().registerAccount(session, msg.getAccountId());
		session.response((short) 1001, GCEcho.newBuilder().setText(ok ? "login " + msg.getAccountId() : "refused").build());
	}

	@RequestModule(2001)
	public void echo(Session session, CGEcho msg) {
		// The thread name in the reply lets tests check which action thread ran the handler.
		session.response((short) 2002, GCEcho.newBuilder().setText(msg.getText() + " on " + Thread.currentThread().getName()).build());
	}

	@RequestModule(1001)
	public void onLogin(GCEcho msg) {
		received.add(msg.getText());
	}

	@RequestModule(2002)
	public void onEcho(GCEcho msg) {
		received.add(msg.getText());
	}

	@RequestModule(900)
	public void onError(GCErrorBack msg) {
		received.add("900 " + msg.getParm());
	}
}
