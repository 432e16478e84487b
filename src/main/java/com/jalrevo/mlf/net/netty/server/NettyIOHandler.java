/*
 * Takes decoded messages from each server channel and passes packets, along with the Session bound
 * to that channel, to a PacketDispatcher. channelRead filters packets in a fixed order. It drops
 * non-Packet objects, ids with no registered ActionHandler, heartbeats and CONNECT_OK packets, and
 * lets channels without a session attribute send only the login ids. An inactive channel or a
 * caught exception ends with SessionManager closing the channel's session, or with the bare
 * channel being closed when no session is found. Idle events from the IdleStateHandler placed
 * earlier in the pipeline close sessions that are past their idle time.
 */
package com.jalrevo.mlf.net.netty.server;

import com.jalrevo.mlf.action.handler.ActionHandler;
import com.jalrevo.mlf.action.handler.ActionHandlerPool;
import com.jalrevo.mlf.manager.SessionManager;
import com.jalrevo.mlf.net.packet.HOpCode;
import com.jalrevo.mlf.net.packet.Packet;
import com.jalrevo.mlf.net.packet.dispatcher.PacketDispatcher;
import com.jalrevo.mlf.net.server.IOHandler;
import com.jalrevo.mlf.net.session.Session;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.Attribute;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyIOHandler extends ChannelInboundHandlerAdapter implements IOHandler {
	protected final Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Packet ids accepted from a channel that has no session attribute yet; channelRead checks
	 * them together with HOpCode.GCServerMsg.
	 */
	private static int LOGIN_CODE = 1000;
	private static int LOGIN_PLAYER_CODE = 1007;
	/**
	 * Receives every packet that passes the checks in channelRead; the no-argument constructor
	 * leaves it null, so setPacketDispatcher must be called before any packet reaches the dispatch
	 * step.
	 */
	private PacketDispatcher dispatcher;
	
	public NettyIOHandler(PacketDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}
	
	public NettyIOHandler() {
	}
	
	@Override
	public void setPacketDispatcher(PacketDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}
	
	@Override
	public PacketDispatcher getPacketDispatcher() {
		return dispatcher;
	}
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		// Here and in exceptionCaught closeSession gets true, while the idle path in
		// userEventTriggered passes false.
		Session session = SessionManager.getInstance().getSession(ctx.channel()); 
		if(session == null) {
			ctx.channel().close();
		} else {
			SessionManager.getInstance().closeSession(session, true);
		}
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// The message is forwarded to the next inbound handler first, so later handlers see every
		// message, including the ones this method drops below.
		super.channelRead(ctx, msg);
		if(msg == null || !(msg instanceof Packet)) {
			return;
		}
		Packet packet = (Packet)msg;
		
		// 校验
		// 检查包id是否注册
		ActionHandler actionHandler = ActionHandlerPool.getHandlerNoCheck(packet.getPacketId());
		// The registry check runs before the heartbeat and CONNECT_OK checks, so a heartbeat whose
		// id is not registered is logged as an error instead of being silently skipped.
		if(actionHandler == null) {
			log.error("消息未注册。---，消息id={}", packet.getPacketId());
			return;
		}
		// 心跳消息
		if(packet.isHeartBeat()) {
			// 不处理
			return;
		}
		// 包id为2的消息不处理
		if(packet.getPacketId() == HOpCode.CONNECT_OK) {
			return;
		}
		
		Attribute<Session> sessionAttr = ctx.channel().attr(Session.SESSION);
		
		Session session = null;
		// With no session attribute, only ids 1000 (LOGIN_CODE), 1007 (LOGIN_PLAYER_CODE) and 903
		// (HOpCode.GCServerMsg) go through. Any other id gets NO_LOGIN_ERR on a newly obtained
		// session and is dropped.
		if(sessionAttr.get() == null) {
			session = SessionManager.getInstance().getOrCreateSession(ctx.channel());
			if(packet.getPacketId() != LOGIN_CODE && packet.getPacketId() != LOGIN_PLAYER_CODE 
					&& packet.getPacketId() != HOpCode.GCServerMsg) {
				// 没有登录
				session.response(Packet.NO_LOGIN_ERR);
				log.warn("来自[{}]的消息包非法{}", session, msg);
				return;
			}
		} else {
			// Once the attribute is set, every registered, non-heartbeat packet goes to the
			// dispatcher with no login id check.
			session = sessionAttr.get();
		}
		if(log.isDebugEnabled()) {
			log.debug("收到来自[{}]的消息包{}",session,msg);
		}
		// Called on this channel's event loop thread; the session and packet are handed over as
		// they are.
		dispatcher.onMessageReceived(session, packet);
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		super.channelReadComplete(ctx);
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		// Idle events close the channel when no session exists or it is not an IO session, and
		// close the session once it is out of its idle time. Errors here are logged, and the event
		// is always passed on.
		if(evt instanceof IdleStateEvent) {
			//获取session
			Session session = SessionManager.getInstance().getOrCreateSession(ctx.channel());
			try {
				if(session == null) {
					if(ctx.channel().isActive()) {
						log.error("UserSession[sessionid=" + ctx.channel().remoteAddress() + "]为null,NettySession关闭...", new RuntimeException());
						for (Session s : SessionManager.getInstance().getAllSession()) {
							log.error("当前的Session : " + s);
						}
						ctx.channel().close();
					}
					return;
				}
				
				if(session.getType() != Session.TYPE_IO_SESSION) {
					log.error("UserSession[sessionid=" + ctx.channel().remoteAddress() + "]不是IOSession,NettySession关闭...", new RuntimeException());
					ctx.channel().close();
					return;
				}
				// A session that is idle but still within its limit is left open.
				if(session.isOutOfIdleTime()) {
					log.info("连接空闲 超过最大设限，session将被强制关闭!， session={}", session);
					SessionManager.getInstance().closeSession(session, false);
				}
			} catch (Exception e) {
				log.error("关闭Netty会话时出错", e);
			}
			
			
		}
		super.userEventTriggered(ctx, evt);
	}

	@Override
	public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
		super.channelWritabilityChanged(ctx);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// The exception is forwarded to the next handler before the channel's session is closed.
		super.exceptionCaught(ctx, cause);
		log.error("\n客户端异常， 断开连接:" + ctx.channel() + " \n断开原因:", cause);
		Session session = SessionManager.getInstance().getSession(ctx.channel()); 
		if(session == null) {
			ctx.channel().close();
		} else {
			SessionManager.getInstance().closeSession(session, true);
		}
	}

}
