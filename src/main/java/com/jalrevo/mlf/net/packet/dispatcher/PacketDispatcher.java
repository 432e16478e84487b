/*
 * Base for routing incoming packets: onMessageReceived stamps each packet with its receive time
 * and session id, lets the session record the receipt, then passes it to the subclass's dispatch.
 * The ready flag starts true and is only read or set here.
 */
package com.jalrevo.mlf.net.packet.dispatcher;

import com.jalrevo.mlf.net.packet.Packet;
import com.jalrevo.mlf.net.session.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PacketDispatcher {
	protected Logger logger = LoggerFactory.getLogger(this.getClass());
	// 派发器是否准备好
	private boolean ready = true;
	
	public boolean isReady(){
		return ready;
	}
	
	public void setReady(boolean flag){
		ready = flag;
	}
	
	/**
	 * 消息处理
	 */
	public void onMessageReceived(Session session, Packet p){
		p.setReceiveTime(System.currentTimeMillis());
		p.setSessionId(session.getSessionId());
		session.onReceivePacket(p);
		
		// Dispatch runs last, so handlers see the packet already stamped and the session's receive
		// time already updated.
		dispatch(session, p);
	}
	
	protected abstract void dispatch(Session session, Packet p);
	
	/**
	 * 在数据加载的过程中处理接收到的消息
	 * @param session
	 * @param p
	 */
	protected abstract void receivedMessageOnLoadding(Session session,Packet p);
	
	
}
