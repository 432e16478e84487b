/*
 * Tracks when a session last received data and reports when it has been silent longer than a
 * configured limit. It is active only when init reads session.hearbeat.auto as true; otherwise
 * refreshes are ignored and the session never counts as idle.
 */
package com.jalrevo.mlf.net.netty.session;

import com.jalrevo.mlf.util.ConfigUtil;

import io.netty.channel.Channel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionHearBeat{
	
	protected final Logger log = LoggerFactory.getLogger(SessionHearBeat.class);
	
	private boolean auto = false;
	
	private long maxIntervalTime = 1 * 60 * 1000;//判定出问题的时间间隔
	/**
	 * -1 means no receive time yet; isOutOfIdleTime replaces it with the current time on its first
	 * check.
	 */
	private long lastHearBeatTime = -1;
	
	private long sessionId;
	
	public void init(long sessionId, Channel channel){
		this.sessionId = sessionId;
		auto = ConfigUtil.getBoolean("session.hearbeat.auto", false);
		if(auto){//开启自动心跳
			int intervalDelayTime = ConfigUtil.getInt("session.hearbeat.interval.time", 60 * 1000);
			int intervalDelayNum = ConfigUtil.getInt("session.hearbeat.interval.num", 1);
			// The limit is the interval time times the count, e.g. the default 60000 ms with a
			// count of 3 gives 180000 ms.
			maxIntervalTime = intervalDelayTime * intervalDelayNum;
			lastHearBeatTime = System.currentTimeMillis();
		}
		if(log.isInfoEnabled()){
			log.info("初始Session["+sessionId+"]的心跳监听," + " 自动监听:" + auto + ", maxIntervalTime=" + maxIntervalTime + ", 初始心跳时间:" + lastHearBeatTime);
		}

	}

	public void clear(){
		
	}

	public long getLastHearBeatTime() {
		return lastHearBeatTime;
	}

	public long getMaxIntervalTime() {
		return maxIntervalTime;
	}

	/**
	 * 刷新最后一次的接收时间
	 */
	public void refreshLastHeatTime() {
		if(!auto){
			return;
		}
		lastHearBeatTime = System.currentTimeMillis();
	}

	/**
	 * 是否超过了空闲时间
	 * 
	 * @return
	 */
	public boolean isOutOfIdleTime() {
		if(!auto){
			return false;
		}
		if (lastHearBeatTime < 0) {// 连接没接收到任何数据时,需将它赋值
			lastHearBeatTime = System.currentTimeMillis();
			return false;
		}
		long disTime = System.currentTimeMillis() - lastHearBeatTime;
		// The comparison is strictly greater, so a gap exactly equal to the limit still counts as
		// alive.
		if (disTime > maxIntervalTime) { //超过时间范围
			log.error("Session[{}]的心跳检测超时,时间间隔达到了{},心跳间隔:{}, 最后心跳时间:{}",sessionId , disTime,maxIntervalTime,lastHearBeatTime);
			return true;
		}
		return false;
	}

}
