/*
 * Runs a TCP server on Netty. main prepares configuration, beans, handlers, caches and threads,
 * then builds the server with a DefaultPacketDispatcher and calls init and start in that order.
 * init reads the address and idle limits from ConfigUtil. start binds with a boss group of one
 * thread and a worker group sized from the CPU count, and gives each accepted channel its own
 * decoder, encoder, IdleStateHandler and a NettyIOHandler that shares the server's dispatcher.
 * Thread pools start and the dispatcher becomes ready only after the bind succeeds; a failed start
 * and restart both go through stop, which shuts down both event loop groups.
 */
package com.jalrevo.mlf.net.netty.server;

import com.jalrevo.mlf.annotation.action.ActionClassRegister;
import com.jalrevo.mlf.dao.ServerDataCache;
import com.jalrevo.mlf.dao.dbsyn.DBSynCache;
import com.jalrevo.mlf.manager.SuperManager;
import com.jalrevo.mlf.manager.TemplateManager;
import com.jalrevo.mlf.net.netty.codec.NioDecoder_Netty2;
import com.jalrevo.mlf.net.netty.codec.NioEncoder_Netty;
import com.jalrevo.mlf.net.packet.dispatcher.DefaultPacketDispatcher;
import com.jalrevo.mlf.net.server.NioServer;
import com.jalrevo.mlf.net.thread.PacketSendCache;
import com.jalrevo.mlf.spring.SpringBeanFactory;
import com.jalrevo.mlf.thread.DefaultActionThread;
import com.jalrevo.mlf.thread.ThreadPool;
import com.jalrevo.mlf.timer.SceduleTimerPool;
import com.jalrevo.mlf.util.ConfigUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.AdaptiveRecvByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>netty网络服务</b>
 */
public class NioServerNetty extends NioServer {
	private static final Logger log = LoggerFactory.getLogger(NioServerNetty.class);
	//线程数量
	private static int BIZGROUPSIZE = 1;
	//业务出来线程数量
	private static int BIZTHREADSIZE =  Runtime.getRuntime().availableProcessors() * 2;
	/**
	 * Idle limits in seconds, passed to each channel's IdleStateHandler; Netty turns off any kind
	 * of idle check whose value is 0.
	 */
	private int readerIdleSecond = 60;//读操作空闲60秒
	private int writerIdleSecond = 60;//写操作空闲60秒
	private int bothIdleSecond = 60;//读写全部空闲60秒
	
	private ServerBootstrap bootstrap = null;
	private EventLoopGroup bossGroup = null;
	private EventLoopGroup workerGroup = null;
	
	private void initByConfig() {
		serverInfo.setId(ConfigUtil.getInt("server.id", 0));
		serverInfo.setType(ConfigUtil.getInt("server.type", -1));
		serverInfo.setHost(ConfigUtil.getString("server.host", "127.0.0.1"));
		serverInfo.setPort(ConfigUtil.getInt("server.port", 9000));
		readerIdleSecond = ConfigUtil.getInt("idle.time.reader", 60);
		writerIdleSecond = ConfigUtil.getInt("idle.time.writer", 60);
		bothIdleSecond = ConfigUtil.getInt("idle.time.both", 60);
	}
	
	@Override
	public void init() {
		// init must run before start, because start binds to the host and port and uses the idle
		// limits set here.
		setStatus(NioServer.Status.INIT);
		initByConfig();
		initBean();
	}
	
	private void initBean() {
	}
	
	//读取decoder
	private ByteToMessageDecoder newDecoder() {
		// The configured class is loaded and built through its no-argument constructor; an empty
		// key, a load or construction failure, or a class that is not a ByteToMessageDecoder all
		// fall back to NioDecoder_Netty2.
		String decoder = ConfigUtil.getString("net.message.decoder");
		if(decoder != null && !decoder.isEmpty()) {
			try {
				Class<?> decoderClass = Class.forName(decoder);
				if(decoderClass != null) {
					Object decoderObj = decoderClass.newInstance();
					if(decoderObj instanceof ByteToMessageDecoder) {
						return (ByteToMessageDecoder) decoderObj;
					}
				}
			} catch (Exception e) {
				log.error("获取decoder实例失败, decoder=" + decoder, e);
			}
		}
		return new NioDecoder_Netty2();
	}
	
	//读取encoder
	private MessageToByteEncoder<?> newEncoder() {
		// Same lookup as newDecoder, falling back to NioEncoder_Netty when the key is empty,
		// loading fails or the object is not a MessageToByteEncoder.
		String encoder = ConfigUtil.getString("net.message.encoder");
		if(encoder != null && !encoder.isEmpty()) {
			try {
				Class<?> encoderClass = Class.forName(encoder);
				if(encoderClass != null) {
					Object encoderObj = encoderClass.newInstance();
					if(encoderObj instanceof MessageToByteEncoder<?>) {
						return (MessageToByteEncoder<?>) encoderObj;
					}
				}
			} catch (Exception e) {
				log.error("获取encoder实例失败, encoder=" + encoder, e);
			}
		}
		return new NioEncoder_Netty();
	}
	
	@Override
	public void start() {
		if(log.isInfoEnabled()) { 
			log.info("服务器开始启动...serverInfo:{}", serverInfo);
		}
		
		try {
			//NioEventLoopGroup 是用来处理I/O操作的多线程事件循环器，
			//Netty提供了许多不同的EventLoopGroup的实现用来处理不同传输协议。
			bossGroup = new NioEventLoopGroup(BIZGROUPSIZE);
			workerGroup = new NioEventLoopGroup(BIZTHREADSIZE);
			bootstrap = new ServerBootstrap();
			
			/**
			 *  这一步是必须的，如果没有设置 group 将会报 java.lang.IllegalStateException: group not set 异常
			 *  ServerBootstrap的Group（EventLoopGroup对象）可以分为两类，一类是主“线程组Boss Group”；一类是工作“线程组Worker Group”。
			 *  Boss Group负责接收应用程序的连接数据，而Work Group负责获取到Boss Group接收到的连接，并且处理这个连接中的数据交换。
			 */
			bootstrap.group(bossGroup, workerGroup);
			
			/**
			 * 用来构造server channel的工厂,配置服务通道为NIO,这里的Channel可以简单理解为用来绑定端口并且进行接收客户端与请求的地方。如果是基于NIO的服务端就用NioServerSocketChannel.class
			 */
			bootstrap.channel(NioServerSocketChannel.class)
					.option(ChannelOption.TCP_NODELAY, true)
					.option(ChannelOption.SO_KEEPALIVE, true)
					//netty4加入可以自适应调节该选项，对于所有类型的 ChannelInboundBuffer 的传输均有效
					.option(ChannelOption.RCVBUF_ALLOCATOR, AdaptiveRecvByteBufAllocator.DEFAULT)
					//用户关闭端口后，直接绑定ip重启的问题排除
					.option(ChannelOption.SO_REUSEADDR, true)
					//ByteBuf 实现有两种：Pooled引用计数 和 Unpooled非计数
					.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
			
			/**
			 * Channel初始化器这里主要是为通道添加了处理客户端请求的处理器,一般是一个或者一组(ChannelHandler)叫做handler（业务逻辑的handler：业务类需要继承ChannelInboundHandlerAdapter）。
			 */
			bootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
				@Override
				public void initChannel(SocketChannel ch) throws Exception {
					// Runs once per accepted channel, so every channel gets fresh handler
					// instances. Inbound data passes through the decoder, the idle handler and
					// then NettyIOHandler, which therefore receives decoded objects and the
					// IdleStateEvent it handles in userEventTriggered. Writes travel back through
					// the idle handler and the encoder.
					final ChannelPipeline pipeline = ch.pipeline();
					//添加一组handler
					
					/**
					 * netty管道中编解码器
					 * TCP协议没有消息边界的定义，需要由解码器在应用层识别完整消息；解码器可由配置指定。
					 */
					pipeline.addLast("decoder" , newDecoder());
					/**
					 * 编码器把要发送的消息转成ByteBuf；编码器可由配置指定。
					 */
					pipeline.addLast("encoder", newEncoder());
					//超时
					pipeline.addLast("idleTimeoutHandler" , new IdleStateHandler(readerIdleSecond, writerIdleSecond, bothIdleSecond, TimeUnit.SECONDS));
					
					/**
					 * NettyIOHandler为处理请求逻辑代码,一个请求过来后从这里进入,我们的逻辑就写在这里,在进入之前我们需要告诉程序如何把数据转换成对象,把对象转换成数据。
					 */
					pipeline.addLast("logic", new NettyIOHandler(dispatcher));
				}
			});
  
			//绑定本地地址并等待绑定完成
			ChannelFuture future = bootstrap.bind(serverInfo.getHost(), serverInfo.getPort()).sync();
			
			// sync() waits for the bind and throws if it failed, so a failed bind ends in the
			// catch below, which calls stop.
			if(future.isDone()) {
				startSuccess();
			}
			
			if(log.isInfoEnabled()) {
				log.info("服务器开始监听[{}:{}]", serverInfo.getHost(), serverInfo.getPort());
			}
			
		} catch (Exception e) {
			log.error("服务器启动失败：\n", e);
			stop();
		} 
	}
	
	private void startSuccess() {
		// Thread pools start and the dispatcher accepts packets only after the port is bound.
		setStatus(NioServer.Status.STARTED);
		/**
		 * 启动线程池
		 */
		ThreadPool.startAll();
		/**
		 * 服务器启动完毕，通知服务器将接收消息包
		 */
		dispatcher.setReady(true);
		
		log.error("服务器[{}-{}:{}]启动完毕!", getClass().getSimpleName(), serverInfo.getHost(), serverInfo.getPort());
	}
	
	@Override
	public void stop() {
		// The worker group shuts down before the boss group, and each call waits for its group to
		// finish; groups that are still null are skipped.
		setStatus(Status.STOP);
		
		if(workerGroup != null) {
			workerGroup.shutdownGracefully().syncUninterruptibly();
		}
		
		if(bossGroup != null) {
			bossGroup.shutdownGracefully().syncUninterruptibly();
		}
		if(bootstrap != null) {
		}
	}
	
	@Override
	public void restart() {
		// start creates new groups and a new bootstrap, but init does not run again, so the
		// configuration read earlier is kept.
		stop();
		start();
	}
	
	/**
	 * 主方法
	 * @param args
	 */
	public static void main(String[] args) {
		// Configuration loads first because the next line reads the Spring base package from it,
		// with com.jalrevo as the default.
		ConfigUtil.init();
		SpringBeanFactory.init(ConfigUtil.getString("base.package", "com.jalrevo"));
		ActionClassRegister.registerHandler();
		SuperManager.buildMangers();
		SuperManager.initMangers();
		TemplateManager.init();
		SceduleTimerPool.init();
		ServerDataCache.init();
		DBSynCache.init();
		PacketSendCache.init();
		ThreadPool.registerThread(1L, new DefaultActionThread());
		// When the JVM shuts down, the hook calls DBSynCache.stop.
		Runtime.getRuntime().addShutdownHook(new Thread(DBSynCache::stop));
		NioServerNetty server = new NioServerNetty();
		// The dispatcher must be set before start, because initChannel hands it to each
		// NettyIOHandler and startSuccess marks it ready.
		server.setPacketDispatcher(new DefaultPacketDispatcher());
		server.init();
		server.start();
	}
	
}
