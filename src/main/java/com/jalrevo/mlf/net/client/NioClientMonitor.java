/*
 * Watches an NioClient from a background thread. After an initial delay it polls checkConnected at
 * a fixed interval, calls interruptConnection once when the connection drops, and may call
 * reConnection on every failed poll. All settings are read from ConfigUtil in init, which creates
 * the thread only when the config flag is on. stop only clears the shared volatile flag, so the
 * loop ends after its current sleep.
 */
package com.jalrevo.mlf.net.client;

import com.jalrevo.mlf.util.ConfigUtil;

/**
 * Client的监控
 */
public class NioClientMonitor {
	// NioClient
	private NioClient nioClient;

	// 是否开启监控线程
	private volatile boolean threadOpened = false;
	// 监控延迟时间
	private long monitorDelayTime = 5000;
	// 监控睡眠时间
	private long monitorSleepTime =  5000;
	// 断开时重连
	private boolean reConnectWhenClosed = false;
	
	// 监控线程
	private MonitorThread monitorThread = null;

	/**
	 * 建造函数
	 * 
	 * @param nioClient
	 */
	public NioClientMonitor(NioClient nioClient) {
		this.nioClient = nioClient;
	}

	/**
	 * 启动
	 */
	public void init() {
		// These config reads replace the 5000 ms field defaults; when a key is missing the
		// fallback is 1000 ms.
		threadOpened = ConfigUtil.getBoolean("client.monitor.thread.open", false);
		monitorDelayTime = ConfigUtil.getInt("client.monitor.thread.delayTime", 1000);
		monitorSleepTime = ConfigUtil.getInt("client.monitor.thread.sleepTime", 1000);
		reConnectWhenClosed = ConfigUtil.getBoolean("client.monitor.thread.reconnect", false);
		if (threadOpened) {
			monitorThread = new MonitorThread();
			monitorThread.setName("client-monitor-" );
			monitorThread.start();
		}
	}

	/**
	 * 开启新的连接
	 */
	private void startReConnected() {
		//这里一定要停止后，再启动
		nioClient.reConnection();
	}

	/**
	 * 停止
	 */
	public void stop() {
		threadOpened = false;
	}

	/**
	 * 监控线程
	 */
	class MonitorThread extends Thread {
		@Override
		public void run() {
			boolean connected= false;
			// Starting as true makes the first failed check count as a drop, so
			// interruptConnection runs even if the client was never connected.
			boolean lastConnected = true;
			
			// 首次睡眠一定时间
			if (monitorDelayTime > 0) {
				try {
					Thread.sleep(monitorDelayTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// stop() ends the loop; init() starts a new monitor thread
			while(threadOpened) {
				if(threadOpened){//未停止
					//设置当前状态
					connected = nioClient.checkConnected();
					//检测是否需要重连
					if(!connected) {
						if(lastConnected){//结束
							// Runs only on the change from connected to disconnected, so the
							// dispatcher is marked not ready once per outage rather than on every
							// poll.
							nioClient.interruptConnection();
						}
						if (reConnectWhenClosed) {
							// Repeats on each failed poll while still down. With a 1000 ms sleep,
							// a server down for 5 s sees about five reconnect attempts.
							startReConnected();
						}
					}
					
					//检测结束后将当前状态变为上一次状态，供下一次监控检测
					lastConnected = connected;
				}
				
				try {
					// Interruptions are ignored; the loop condition is checked again after the
					// sleep.
					sleep(monitorSleepTime);
				} catch (Exception e) { }
			}
		}
	}
}
