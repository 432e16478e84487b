/*
 * Starts the server with the send cache on, two send threads and NioDecoder_Netty as the message
 * decoder. Two accounts log in one after the other, each sends 20 echoes and expects the answers
 * back in send order. The server-side sessions are then counted and each is checked for that
 * decoder.
 */
package com.jalrevo.mlf.net.netty.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevo.mlf.manager.SessionManager;
import com.jalrevo.mlf.net.netty.client.NioClientNetty;
import com.jalrevo.mlf.net.netty.codec.NioDecoder_Netty;
import com.jalrevo.mlf.net.netty.session.NettyIOSession;
import com.jalrevo.mlf.net.session.Session;
import com.jalrevo.mlf.net.thread.PacketSendCache;
import com.jalrevo.test.TestSupport;

import org.junit.jupiter.api.Test;

/**
 * The server started by main with packet.sendsyn.isopen on and NioDecoder_Netty named in
 * net.message.decoder.
 */
class SendCacheAndDecoderConfigTest {

	@Test
	void responsesGoThroughTheSendCacheInOrderOnConnectionsDecodedByTheNamedDecoder() throws Exception {
		int port = TestSupport.startServer("packet.sendsyn.isopen=true", "packet.sendsyn.thrednum=2",
				"net.message.decoder=com.jalrevo.mlf.net.netty.codec.NioDecoder_Netty");
		assertTrue(PacketSendCache.isOpen);
		for (int account = 1; account <= 2; account++) {
			NioClientNetty client = ServerTest.connect(port);
			ServerTest.login(client, account);
			// ServerTest.next() returns the next answer received, in arrival order.
			assertEquals("login " + account, ServerTest.next());
			for (int i = 0; i < 20; i++) {
				ServerTest.echo(client, "m" + i);
			}
			for (int i = 0; i < 20; i++) {
				// Answers must keep send order even with two send threads, and each is handled on
				// DefaultActionThread-1.
				assertEquals("m" + i + " on DefaultActionThread-1", ServerTest.next());
			}
		}
		int serverSide = 0;
		for (Session session : SessionManager.getInstance().getAllSession()) {
			NettyIOSession s = (NettyIOSession) session;
			// Only channels accepted by the server have a parent; client sessions in the same
			// process are skipped.
			if (s.getChannel().parent() != null) {
				serverSide++;
				assertTrue(s.getChannel().pipeline().get("decoder") instanceof NioDecoder_Netty);
			}
		}
		// One accepted session is expected per logged-in client.
		assertEquals(2, serverSide);
	}
}
