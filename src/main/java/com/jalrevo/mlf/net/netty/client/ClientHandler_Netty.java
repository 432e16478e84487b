/*
 * Connects Netty channel events to the session layer and passes decoded packets on to a
 * PacketDispatcher. When a channel becomes active, or when it reads a message, the channel is
 * looked up in or added to SessionManager, and each read Packet goes to the dispatcher. When the
 * channel goes inactive or throws, its session is closed through SessionManager, or the channel
 * itself is closed if it has no session. An IdleStateEvent makes it send a heartbeat packet
 * through the session.
 */
package com.jalrevo.mlf.net.netty.client;

import com.jalrevo.mlf.manager.SessionManager;
import com.jalrevo.mlf.net.client.ClientHandler;
import com.jalrevo.mlf.net.packet.HOpCode;
import com.jalrevo.mlf.net.packet.Packet;
import com.jalrevo.mlf.net.packet.dispatcher.PacketDispatcher;
import com.jalrevo.mlf.net.session.Session;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientHandler_Netty extends ChannelInboundHandlerAdapter implements ClientHandler {

	private static final Logger log = LoggerFactory.getLogger(ClientHandler_Netty.class);

	/**
	 * Set by the one-argument constructor or by setPacketDispatcher; it must be non-null before
	 * the first read, because channelRead calls it without a check.
	 */
	private PacketDispatcher dispatcher;

	public ClientHandler_Netty() {

	}

	public ClientHandler_Netty(PacketDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	@Override
	public void setPacketDispatcher(PacketDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		super.channelRegistered(ctx);
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
		// getOrCreateSession ties a session to the channel as soon as it connects, so later reads
		// on this channel get the same session back.
		Session session = SessionManager.getInstance().getOrCreateSession(ctx.channel());
		if (log.isDebugEnabled()) {
			log.info("创建会话[{}]", session);
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		log.error("客户端连接关闭: sessionClosed:" + ctx.channel().remoteAddress());
		// getSession rather than getOrCreateSession, so a closing channel is never given a new
		// session; with no session there is nothing for SessionManager to close, so only the
		// channel is closed.
		Session session = SessionManager.getInstance().getSession(ctx.channel());
		if (session == null) {
			ctx.channel().close();
		} else {
			SessionManager.getInstance().closeSession(session, true);
		}
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		super.channelRead(ctx, msg);
		// getOrCreateSession also covers a read that arrives before any session was registered for
		// this channel.
		Session session = SessionManager.getInstance().getOrCreateSession(ctx.channel());
		if (log.isDebugEnabled()) {
			log.info("收到来自[{}]的消息包{}", session, msg);
		}
		// The cast relies on a decoder earlier in the pipeline turning bytes into Packet objects;
		// any other message type throws ClassCastException here.
		dispatcher.onMessageReceived(session, (Packet) msg);
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		// In the pipeline NioClientNetty builds, the IdleStateHandler fires this after 10 seconds
		// with no writes, so the heartbeat keeps traffic flowing.
		if (evt instanceof IdleStateEvent) {
			if (log.isDebugEnabled()) {
				log.info("空闲" + ((IdleStateEvent) evt).state().name() + "," + ctx.channel().remoteAddress());
			}
			Session session = SessionManager.getInstance().getSession(ctx.channel());
			if (session != null) {
				// The heartbeat sets only the packet id; the encoder writes a header-only frame
				// with length 0 when a packet has no data.
				Packet packet = Packet.newPacket();
				packet.setPacketId(HOpCode.HEARTBEAT);
				session.response(packet);
				log.debug("客户端发送心跳包...");
			}
		}
		// Passed on for every event type, so handlers later in the pipeline still see idle and
		// other user events.
		super.userEventTriggered(ctx, evt);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		super.exceptionCaught(ctx, cause);
		try {
			Session session = SessionManager.getInstance().getSession(ctx.channel());
			log.error("\n客户端异常， 断开连接:" + session + " \n断开原因:", cause);
		} catch (Exception e) {
			log.error("连接异常断开:", e);
		} finally {
			// The finally block closes the channel even if the session lookup or the logging
			// throws.
			ctx.channel().close();
		}
	}

}
