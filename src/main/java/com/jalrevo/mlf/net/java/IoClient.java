/*
 * Netty TCP client that sends serialized SyncMessage objects to a server, wrapped in a GCServerMsg
 * packet. connection() must run first: it builds the event loop and the pipeline, then blocks
 * until the connect attempt ends. On failure it throws ServerConnectionException. Synchronous
 * sends register a TaskFuture under the message's request id in a map stored as a channel
 * attribute. NewClientHandler completes that future through requestCompleted when the reply
 * arrives, while the sending thread waits up to syncRequestTimeout. Asynchronous sends write
 * without registering.
 */
package com.jalrevo.mlf.net.java;

import com.google.protobuf.ByteString;
import com.jalrevo.common.message.BaseMessage;
import com.jalrevo.mlf.exception.ServerConnectionException;
import com.jalrevo.mlf.net.netty.codec.NioDecoder_Netty2;
import com.jalrevo.mlf.net.netty.codec.NioEncoder_Netty;
import com.jalrevo.mlf.net.packet.HOpCode;
import com.jalrevo.mlf.net.packet.Packet;
import com.jalrevo.mlf.util.SeriUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.AdaptiveRecvByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.AttributeKey;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IoClient {
	/**
	 * 每个连接上等待返回的同步请求，按requestId存放
	 */
	public static final AttributeKey<ConcurrentHashMap<Long, TaskFuture<Object>>> REQUEST = AttributeKey.valueOf("request");	
	private static final Logger log = LoggerFactory.getLogger(IoClient.class);  	
	/**连接超时时间
	 */
	private long connectTimeoutInMillis = 1000L;
	
	/**
	 * Maximum wait for a sendSynMsg reply: 15 000 ms.
	 */
	private long syncRequestTimeout = 15*1000;
	
	/**对应的host
	 */
	protected String host;
	/**对应的port
	 */
	protected int port;
	/**session
	 */
	protected Channel session = null;
	/**是否已连接
	 */
	protected boolean conected = false;
	
	NioEventLoopGroup eventGroup;
	Bootstrap bootstrap;

	public  IoClient(String host, int port){
		this.host = host;
		this.port = port;
	}
	
	public void connection(){
		try{
			eventGroup = new NioEventLoopGroup();
			bootstrap = new Bootstrap();//本bootstrap和服务器的ServerBootstrap不一样，这个是客户端的			
			
			bootstrap
				.group(eventGroup)
				.channel(NioSocketChannel.class)
				.option(ChannelOption.TCP_NODELAY, true)
				.option(ChannelOption.SO_KEEPALIVE, true)
				.option(ChannelOption.RCVBUF_ALLOCATOR, AdaptiveRecvByteBufAllocator.DEFAULT)
				.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
			
			bootstrap.remoteAddress(getHost(), getPort());					
			bootstrap.handler(new ChannelInitializer<SocketChannel>(){				
				@Override
				public void initChannel(SocketChannel ch)throws Exception{
					ChannelPipeline pipeline = ch.pipeline();
                    // Handler order matters: inbound bytes are decoded into Packet objects before
                    // reaching the logic handler, which casts to Packet.
                    pipeline.addLast("decoder", new NioDecoder_Netty2());
                    pipeline.addLast("encoder", new NioEncoder_Netty());
                    
                    //10秒钟没有写操作时触发空闲事件
                    pipeline.addLast("idleTimeoutHandler",new IdleStateHandler(0, 10, 0, TimeUnit.SECONDS));
                      
                    //定义逻辑处理类
					pipeline.addLast("logic", new NewClientHandler(IoClient.this));
				}				
			});
										                            
            ChannelFuture future = bootstrap.connect();
            // Blocks the calling thread, ignoring interrupts, until the connect attempt either
            // succeeds or fails.
            future.awaitUninterruptibly();
             
			conected = future.isSuccess();
			session = future.channel();
			if (conected) {
				System.out.println("链接成功");
			}
			
		} catch(Exception e){
			log.error("nettyclient create connection error:",e);
		}
		// 连接失败: 释放线程组, 并告知调用者
		if (!conected) {
			eventGroup.shutdownGracefully();
			throw new ServerConnectionException(host, port);
		}
	}
	
	/**
	 * Expects a prior successful connection(). It closes the channel and releases the event loop
	 * threads.
	 */
	public void stop(){
		session.close();
		eventGroup.shutdownGracefully();
	}
	
	
	/**
	 * Builds the request exactly like sendAynMsg but waits for the matching reply. On timeout or
	 * interruption the pending entry is removed through requestCompleted and the caller gets a
	 * RuntimeException.
	 */
	public <T> T sendSynMsg(Class<T> resultType, SyncMessage msg){
		T res = null;
		BaseMessage.GCServerMsg.Builder builder = BaseMessage.GCServerMsg.newBuilder();
		byte[] data = builder.setInnerPackets(ByteString.copyFrom(SeriUtil.seriObject(msg))).build().toByteArray();
		// The future is registered before the write, so a fast reply cannot arrive before its map
		// entry exists.
		TaskFuture<Object> future = setTaskFuture(this.session, msg.getRequestId());
		session.writeAndFlush(Packet.newPacket(HOpCode.GCServerMsg, data));
		try{
		    // The cast to T is unchecked, so a result of the wrong type fails at the caller's
		    // assignment, not here.
		    res = (T) future.get(this.syncRequestTimeout, TimeUnit.MILLISECONDS);
		 }catch(Exception e){
			 requestCompleted(this.session, msg.getRequestId(),e);
			 throw new RuntimeException(e);
		}
		return res;
	}
	
	
	/**
	 * No future is registered, so any reply carrying a positive request id finds no entry in
	 * requestCompleted and is dropped.
	 */
	public void sendAynMsg(SyncMessage msg){
		BaseMessage.GCServerMsg.Builder builder = BaseMessage.GCServerMsg.newBuilder();
		ByteString bytes = ByteString.copyFrom(SeriUtil.seriObject(msg));
		byte[] data = builder.setInnerPackets(bytes).build().toByteArray();
		session.writeAndFlush(Packet.newPacket(HOpCode.GCServerMsg, data));
	}
	
	/**获取host
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**设置host
	 * @param host the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**获取port
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**设置port
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}



	/**
	 * @return the connectTimeoutInMillis
	 */
	public long getConnectTimeoutInMillis() {
		return connectTimeoutInMillis;
	}

	/**
	 * @param connectTimeoutInMillis the connectTimeoutInMillis to set
	 */
	public void setConnectTimeoutInMillis(long connectTimeoutInMillis) {
		this.connectTimeoutInMillis = connectTimeoutInMillis;
	}
	
	/**
	 * Single-use future backed by a latch of count one. setResult stores the value and setReady
	 * releases the waiters, so the result must be set first for get to see it. Cancellation is not
	 * supported.
	 */
	static class TaskFuture<T> implements Future<T> {
		private final  CountDownLatch latch =new CountDownLatch(1);
		private T result;
		private volatile boolean ready;		
		public void setResult(T result) {
			this.result = result;
		}
		
		public void setReady(boolean ready) {
			this.ready = ready;
			latch.countDown();
		}
	
		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}
	
		@Override
		public T get() throws InterruptedException, ExecutionException {
			try {
				// Waits at most 300 s; on timeout it prints a message and returns null instead of
				// throwing.
				return get(300, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				System.out.println("===========time out============"+e.getMessage());
			}
			return null;
		}
		
		@Override
		public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			// await returns false when the time runs out before setReady has counted the latch
			// down.
			if(!latch.await(timeout, unit)){
				throw new TimeoutException("Timed out waiting for operation");
			}
			return result;
		}
	
		@Override
		public boolean isCancelled() {
			return false;
		}
	
		@Override
		public boolean isDone() {			
			return ready;
		}
		
		
	}

	/**
	 * Creates the per-channel map lazily with double-checked locking on the channel, so concurrent
	 * first requests share one map. A duplicate request id replaces the earlier future, whose
	 * waiter then times out.
	 */
	TaskFuture<Object> setTaskFuture(Channel session, long requestId) {
		TaskFuture<Object> future = new TaskFuture<Object>();
		ConcurrentHashMap<Long, TaskFuture<Object>> result = session.attr(REQUEST).get();
		if (result == null) {
			synchronized (session) {
				result = session.attr(REQUEST).get();
				if(result ==null) {
					result = new ConcurrentHashMap<>(4);
					session.attr(REQUEST).set(result);
				}
			}
		}
		result.put(requestId, future);
		return future;
	}

	/**
	 * The entry is removed before it is completed, so a reply arriving after a timeout, or a
	 * second reply, finds nothing and is ignored.
	 */
	public static void requestCompleted(Channel session, long requestId, Object res) {
		ConcurrentHashMap<Long, TaskFuture<Object>> result = session.attr(REQUEST).get();
		if (result != null) {
			TaskFuture<Object> task = result.remove(requestId);
			if (task != null) {
				task.setResult(res);
				task.setReady(true);
			}
		}
	}
	
}
