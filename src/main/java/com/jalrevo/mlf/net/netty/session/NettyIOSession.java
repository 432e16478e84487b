/*
 * Wraps a Netty channel as a session: the two-argument constructor stores the channel and creates
 * a SessionHearBeat, which init then configures with the session id. Each received packet
 * refreshes the heartbeat, so isOutOfIdleTime can report connections that have gone silent.
 * Responses are written and flushed on the channel, and a ResponseListener either runs
 * afterResponse on success or puts a failed, non-discardable packet into the wait queue. The
 * one-argument constructor leaves both channel and heartbeat null, so init, clear, onReceivePacket
 * and isOutOfIdleTime need the two-argument form.
 */
package com.jalrevo.mlf.net.netty.session;

import com.jalrevo.mlf.action.handler.ActionHandler;
import com.jalrevo.mlf.action.handler.ActionHandlerPool;
import com.jalrevo.mlf.net.packet.Packet;
import com.jalrevo.mlf.net.session.IOSession;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyIOSession extends IOSession{

	private static final Logger log = LoggerFactory.getLogger(NettyIOSession.class);
	private static final long serialVersionUID = -9121927509075085354L;

	private Channel channel;
	private SessionHearBeat hearBeat;

	public NettyIOSession(long channelId) {
		super(channelId);
	}

	public NettyIOSession(long channelId, Channel channel) {
		super(channelId);
		hearBeat = new SessionHearBeat();
		this.channel = channel;
	}
	
	@Override
	public void init() {
		hearBeat.init(sessionId, channel);
	}

	/**
	 * 清理连接
	 */
	@Override
	public void clear() {
		super.clear();
		hearBeat.clear();
	}

	/**
	 * 获取channel
	 */
	public final Channel getChannel() {
		return channel;
	}

	/**
	 * 关闭会话，非被动关闭时由服务器主动关闭channel
	 * 
	 * @param isPassive
	 */
	@Override
	public void close(boolean isPassive) {
		// Setting connected to false first means only the first call acts. A passive close means
		// the channel is already going away, so the channel is closed here only on a server-side
		// close. onClose runs even if that close throws.
		if (connected) {
			connected = false;
			if (!isPassive && channel != null && channel.isActive()) {
				try {
					if (log.isDebugEnabled()) {
						log.debug("服务器关闭Session true!");
					}
					channel.close();
				} catch (Exception e) {
					log.warn("关闭Netty会话失败", e);
				}
			}
			super.onClose();
		}
	}

	/**
	 * 是否超过空闲时间
	 * 
	 * @return
	 */
	@Override
	public boolean isOutOfIdleTime() {
		return hearBeat.isOutOfIdleTime();
	}

	/**
	 * 接收到包处理
	 * 
	 * @param packet
	 */
	@Override
	public void onReceivePacket(Packet packet) {
		super.onReceivePacket(packet);
		hearBeat.refreshLastHeatTime();
	}

	@Override
	public String getRemoteAddress() {
		// Returns the host address and port joined by a colon for an IP socket, and otherwise the
		// channel's own string form.
		if (channel == null)
			return "null";
		SocketAddress address = channel.remoteAddress();
		if (address != null && address instanceof InetSocketAddress) {
			InetSocketAddress inetAddress = (InetSocketAddress) address;
			return inetAddress.getAddress().getHostAddress() + ":" + inetAddress.getPort();
		}
		return String.valueOf(channel);
	}

	@Override
	protected void responseImmediately(Packet packet) {
		if(packet == null){
			return;
		}
		// The packet is recorded as the last response even when the channel is inactive; in that
		// case nothing is written and no listener is added, so the packet is not queued for a
		// retry.
		this.lastResponseMessage = packet;//备份上次发送的消息
		if(channel != null && channel.isActive()){
			ChannelFuture wf = channel.writeAndFlush(lastResponseMessage);
			wf.addListener(new ResponseListener(wf, packet));
		}
		if (log.isDebugEnabled()) {
			ActionHandler actionHandler = ActionHandlerPool.getHandler(packet.getPacketId());
			if (actionHandler != null) {
				actionHandler.print(channel == null ? null : channel.remoteAddress(), packet);
			}
		}
	}

	/**
	 * 写出结果监听，发送失败的消息按是否可丢弃放回等待队列
	 */
	class ResponseListener implements GenericFutureListener {
		ChannelFuture wf;
		Packet packet;
		
		
		public ResponseListener(ChannelFuture wf, Packet packet) {
			this.wf = wf;
			this.packet = packet;
		}

		@Override
		public void operationComplete(Future future) throws Exception {
			// wf is the same future this listener was added to, so checking it is the same as
			// checking the argument.
			if(wf.isSuccess()){
				NettyIOSession.this.afterResponse(packet);//发送完成后的操作
			}else{
				if(!packet.isDiscarded()){
					if(log.isDebugEnabled()){
						log.debug("网络拥堵，消息包[packetId={}]发送失败,存入队列稍后发送!", packet.getPacketId());
					}
					waitMessageQueue.offer(packet);
				}else{
					if(log.isDebugEnabled()){
						log.debug("网络拥堵，消息包[packetId={}]发送失败，已丢弃!", packet.getPacketId());
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("NettyIOSession{").append(super.toString()).append(", channel=").append(channel).append("}");
		return buff.toString();
	}


}
