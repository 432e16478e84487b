package com.jalrevo.mlf.net.packet;

/**
 * 系统通信内部协议
 * 
 */
public class HOpCode {
	
	/** 心跳消息 */
	public static final short HEARTBEAT = 0X0001;
	
	/** 连接成功 */
	public static final short CONNECT_OK = 0X0002;
	
	/** 没有登录消息*/
	public static final short GCError = 900;
	/** 服务消息*/
	public static final short GCServerMsg = 903;
}
