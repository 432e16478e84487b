package com.jalrevo.mlf.net.client;

import com.jalrevo.mlf.net.packet.Packet;
import com.jalrevo.mlf.net.packet.dispatcher.PacketDispatcher;
import com.jalrevo.mlf.net.session.Session;
import com.jalrevo.mlf.util.ConfigUtil;

public abstract class NioClient {

	/**连接超时时间
	 */
	private long connectTimeoutInMillis = 1000L;
	
	/**对应的host
	 */
	protected String host;
	/**对应的port
	 */
	protected int port;
	/**session
	 */
	protected Session session = null;
	/**是否已连接
	 */
	protected volatile boolean conected = false;
	
	//dispatcher
	protected PacketDispatcher dispatcher;
	
	/**session建立后的监听函数，主要解决连接建立后即行回调
	 * 
	 */
	protected NioClientListener clientListener;

	
	/**
	 * @return the clientListener
	 */
	public NioClientListener getClientListener() {
		return clientListener;
	}

	/**
	 * @param clientListener the clientListener to set
	 */
	public void setClientListener(NioClientListener clientListener) {
		this.clientListener = clientListener;
	}
 
	/**
	 * 设置Dispatcher
	 * @param dispatcher
	 */
	public void setPacketDispatcher(PacketDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}
	
	/**
	 * @return the dispatcher
	 */
	public PacketDispatcher getPacketDispatcher() {
		return dispatcher;
	}

	/**
	 * 初始化
	 */
	public void init() {
		beforeInit();
		initByConfig();
		initBean();
	}

	/**
	 * 之行前的init函数
	 */
	protected void beforeInit(){
	}

	/**
	 * 调用配置文件中的参数初始化
	 */
	protected void initByConfig() {
		if ((host == null || host.isEmpty()) || (port <= 0)) {
			host = ConfigUtil.getString("client.server.host", "127.0.0.1");
			port = ConfigUtil.getInt("client.server.port", 9000);
		}
		connectTimeoutInMillis = ConfigUtil.getInt("client.connect.timeout",10000);
	}

	/**
	 * 初始化bean
	 */
	protected abstract void initBean();

	/**服务连接
	 */
	public void startConnection(){
		init();
		excuteConnection();
	}
	
	/**重新连接
	 */
	public void reConnection(){
		stopConnection();
		excuteConnection();
	}
	
	/**连接前调用的函数
	 */
	protected void beforeConnection(){
	}
	
	
	
	/**具体连接服务器
	 * 
	 */
	protected abstract void excuteConnection();
	
	/**暂停连接
	 */
	public abstract void stopConnection();
		
	/**连接之后调用函数
	 */
	protected void afterConnection(){
		dispatcher.setReady(true);
		if (clientListener!=null) clientListener.afterConnection();   
	}
	
	/**暂停后停止连接监控，主要用于monitor之行的stop
	 */
	public abstract void stopAndMonitor();
	
	/**连接中断
	 */
	public void interruptConnection(){
		getPacketDispatcher().setReady(false);
	}
	
	
	/**向服务器发送数据
	 * @param packet
	 * @throws Exception 
	 */
	public abstract void response(final Packet packet) throws Exception;
	
	/**连接检测
	 * @return
	 */
	public abstract boolean checkConnected();
	
	/**是否已经连接
	 * @return the conected
	 */
	public boolean isConnected() {
		return conected;
	}

	/**获取对应的session
	 * @return the session
	 */
	public Session getSession() {
		return session;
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
	 * @return the dispatcher
	 */
	public PacketDispatcher getDispatcher() {
		return dispatcher;
	}

	/**
	 * @param dispatcher the dispatcher to set
	 */
	public void setDispatcher(PacketDispatcher dispatcher) {
		this.dispatcher = dispatcher;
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
}
