/*
 * Connects to one server as a Netty TCP client and keeps a session for that connection.
 * excuteConnection builds a new event loop group and a Bootstrap whose pipeline runs
 * NioDecoder_Netty2, NioEncoder_Netty, a 10-second writer-idle detector and a ClientHandler_Netty,
 * then blocks until the connect attempt finishes. On success it registers the channel's session
 * with SessionManager, marks the client connected and calls afterConnection. response sends only
 * while connected. stopConnection and stopAndMonitor tear the connection down, and checkConnected
 * recomputes the connected flag from the session and channel state.
 */
package com.jalrevo.mlf.net.netty.client;

import com.jalrevo.mlf.exception.ServerConnectionException;
import com.jalrevo.mlf.manager.SessionManager;
import com.jalrevo.mlf.net.client.ClientHandler;
import com.jalrevo.mlf.net.client.NioClient;
import com.jalrevo.mlf.net.client.NioClientMonitor;
import com.jalrevo.mlf.net.netty.codec.NioDecoder_Netty2;
import com.jalrevo.mlf.net.netty.codec.NioEncoder_Netty;
import com.jalrevo.mlf.net.packet.Packet;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.AdaptiveRecvByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于Netty4实现的Tcp客户端类
 */
public class NioClientNetty extends NioClient {

	private static final Logger log = LoggerFactory.getLogger(NioClientNetty.class);

	/** 连接成功后得到的channel */
	private Channel channel = null;
	/** netty4 提供的连接工具类 */
	private Bootstrap bootstrap = null;
	/** netty4 提供的EventLoopGroup */
	private EventLoopGroup eventGroup = null;
	/** 消息处理器 */
	private ClientHandler_Netty handler = null;
	/** 处理器是否启动的标识 */
	private AtomicBoolean started = new AtomicBoolean(false);

	/** 客户端连接监视器 */
	private NioClientMonitor clientMonitor;

	public NioClientNetty() {

	}

	public NioClientNetty(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	protected void initBean() {
		// The monitor is created and initialised on every call, but the handler only when none
		// exists yet.
		clientMonitor = new NioClientMonitor(this);
		clientMonitor.init();
		if (handler == null) {
			dispatcher = getDispatcher();
			handler = new ClientHandler_Netty(getPacketDispatcher());
		}
	}

	@Override
	public void excuteConnection() {
		// Returning early keeps a second call from building another event loop group and channel
		// on top of a live connection.
		if (isConnected()) {
			return;
		}
		if (!started.compareAndSet(false, true)) {
			started.set(true);
		}
		// beforeConnection runs on every attempt that gets past the connected check, whether or
		// not the connect later succeeds.
		beforeConnection();
		if (log.isInfoEnabled()) {
			log.info("开始建立客户端连接 , host=[{}:{}]...", getHost(), getPort());
		}
		try {
			// A fresh group is made on each attempt; it is shut down at the failure branch below,
			// or through stopConnection if setup throws.
			eventGroup = new NioEventLoopGroup();
			bootstrap = new Bootstrap();
			/** 初始化连接参数 */
			bootstrap.group(eventGroup).channel(NioSocketChannel.class).option(ChannelOption.TCP_NODELAY, true)
					.option(ChannelOption.SO_KEEPALIVE, true)
					.option(ChannelOption.RCVBUF_ALLOCATOR, AdaptiveRecvByteBufAllocator.DEFAULT)
					.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
			// Storing the address here lets the argument-free connect() call below use it.
			bootstrap.remoteAddress(getHost(), getPort());

			/** 设置封包及拆包处理器和逻辑处理器等 */
			bootstrap.handler(new ChannelInitializer<SocketChannel>() {

				// Runs once for each new channel. Inbound bytes pass through the decoder before
				// the logic handler, and outbound Packets go through the encoder. The idle
				// handler's arguments (0, 10, 0) mean that only 10 seconds without writes raise an
				// event. The logic handler is a new ClientHandler_Netty made from getDispatcher(),
				// not the handler field.
				@Override
				public void initChannel(SocketChannel ch) throws Exception {
					ChannelPipeline pipeline = ch.pipeline();
					// 解码器
					pipeline.addLast("decoder", new NioDecoder_Netty2());
					// 编码器
					pipeline.addLast("encoder", new NioEncoder_Netty());
					// 空闲检测
					pipeline.addLast("idleTimeoutHandler", new IdleStateHandler(0, 10, 0, TimeUnit.SECONDS));
					// 逻辑处理器
					pipeline.addLast("logic", new ClientHandler_Netty(getDispatcher()));
				}
			});
			// 开始连接
			ChannelFuture future = bootstrap.connect();
			// Blocks the calling thread until the connect succeeds or fails; an interrupt does not
			// cut the wait short.
			future.awaitUninterruptibly();
			/** 对连接状态进行判断，如果成功，则保存session */
			channel = future.channel();
			if (future.isSuccess()) {
				// This is the same session ClientHandler_Netty finds through the channel, since
				// both look it up by the channel in SessionManager.
				session = SessionManager.getInstance().getOrCreateSession(channel);
				conected = true;
				log.error("与服务器[{}:{}]成功创建连接， session：{}", getHost(), getPort(), session);
				// afterConnection is called only after the session and the connected flag are set.
				afterConnection();
			} else {
				conected = false;
				log.error("与服务器[{}:{}]创建连接失败", getHost(), getPort());
				eventGroup.shutdownGracefully();
			}
		} catch (Exception e) {
			log.error("nettyclient create connection error:", e);
			// Any exception while setting up or connecting goes through the same teardown as an
			// explicit stop.
			stopConnection();
		}
		
	}

	@Override
	public void stopConnection() {
		started.set(false);
		// The session is closed first, then the channel, then the event loop group; the null
		// checks cover a connect that never produced a channel or group.
		SessionManager.getInstance().closeSession(session, false);
		if (channel != null) {
			channel.close();
		}
		if (eventGroup != null) {
			eventGroup.shutdownGracefully();
		}
	}

	@Override
	public void stopAndMonitor() {
		/** 停止连接监视器 */
		clientMonitor.stop();
		// The monitor is stopped before the connection is torn down.
		stopConnection();
	}

	@Override
	public void response(Packet packet) throws Exception {
		// Throws ServerConnectionException, which carries the host and port, instead of sending
		// while disconnected, so the caller sees the failure.
		if (isConnected()) {
			session.response(packet);
		} else {
			throw new ServerConnectionException(getHost(), getPort());
		}
	}

	public ClientHandler getHandler() {
		return handler;
	}

	public NioClientMonitor getNioClientMonitor() {
		return clientMonitor;
	}

	/**
	 * 检测客户端状况
	 * @return
	 */
	@Override
	public boolean checkConnected() {
		// The client counts as connected only when both the session reports connected and the
		// channel is active; for example, a connected session whose channel has closed gives
		// false.
		if (session != null && session.isConnected()) {
			if (channel != null && channel.isActive()) {
				log.debug("Connected ok");
				conected = true;
			} else {
				log.warn("channel == null or channel is not active");
				conected = false;
			}
		} else {
			log.warn("session == null or session is disConnected");
			conected = false;
		}
		return conected;
	}
}
