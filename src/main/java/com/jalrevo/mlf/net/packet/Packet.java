/*
 * Carries one message between client and server: a packet id, header fields, a target session id,
 * a free-form attribute map, receive/dispatch/execute/finish timestamps, and a body held either as
 * raw bytes or as an object in msg. Static factories build packets from an id and bytes, from a
 * protobuf Message whose handler supplies the id, or as a local call whose msg is a
 * MethodUtil.LocalMethod, which also marks the packet local. getTotalRate estimates wire size from
 * the byte body plus a fixed header length.
 */
package com.jalrevo.mlf.net.packet;

import com.google.protobuf.Message;
import com.jalrevo.common.message.BaseMessage;
import com.jalrevo.mlf.action.handler.ActionHandler;
import com.jalrevo.mlf.action.handler.ActionHandlerPool;
import com.jalrevo.mlf.util.MethodUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据包包装对象
 */
public class Packet {
	
	/**
	 * 未登录时返回的错误包
	 */
	public static final Packet NO_LOGIN_ERR = newPacket(HOpCode.GCError, BaseMessage.GCErrorBack.newBuilder().setParm("请重新登陆").build().toByteArray());
	
	/**
	 * Header size in bytes: 6 + 4 + 4 + 4 + 4 + 2 = 24.
	 */
	public static final int PACKET_HEARD_LENGTH = 6/*packetLen+packetId*/ + 4/*timestamp*/ + 4/*retCode*/
			+ 4/*flag*/+ 4/*skipLen*/  + 2/*msgCoderId*/;

	/**
	 * Keys for the attribute map; setAttribute takes a String, so callers pass getValue(), e.g.
	 * "PacketType".
	 */
	public enum Attribute{
		PACKET_TYPE("PacketType"),
		FORWARD_SESSION_ID("ForwardSessionId"),
		;
		
		private String val;
		
		public String getValue() {
			return val;
		}

		private Attribute (String value) {
			this.val = value;
		}
	}
	
	/**
	 * Session of the client this packet is addressed to.
	 */
	private long sessionId;//协议发到哪个客户端的
	/** 属性列表 */
	private Map<String, Object> attributeMap = new HashMap<>();

	

	/** 消息唯一ID */
	private int packetId = 0;
	/** 消息时间戳 */
	private long timestamp=0;
	/** 返回码 */
	private int retCode = 0;

	/** 消息标示 */
	private int flag=0;
	
	
	/** 该消息是否允许被丢弃 */
	private boolean discarded = false;
	
	/** 消息内容  */
	@Deprecated
	private byte[] data;
	
	/**
	 * Timing stamps are only stored and printed here; callers set them as the packet moves through
	 * processing.
	 */
	private long receiveTime;
	private long dispatchTime;
	private long excuteTime;
	private long finishTime;
	
	private Object msg;

	private boolean local;
	
	/**
	 * Resets only id, msg and data; header fields, attributes, timestamps and the local flag keep
	 * their values.
	 */
	public void clear() {
		this.packetId = 0;
		this.msg = null;
		this.data = null; // 清掉数据
	}

	public static Packet newPacket() {
		return new Packet();
	}

	public static Packet newPacket(int packetId) {
		Packet p = new Packet();
		p.setPacketId(packetId);
		return p;
	}

	public static Packet newPacket(int packetId,byte[] data) {
		Packet p = new Packet();
		p.setPacketId(packetId);
		p.setData(data);
		return p;
	}

	public byte[] getData() {
		return data;
	}
	
	public void setData(byte[] data) {
		this.data=data;
	}

	public int getPacketId() {
		return packetId;
	}

	public void setPacketId(int packetId) {
		this.packetId = packetId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	

	public int getRetCode() {
		return retCode;
	}

	public void setRetCode(int retCode) {
		this.retCode = retCode;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public boolean isDiscarded() {
		return discarded;
	}

	public void setDiscarded(boolean discarded) {
		this.discarded = discarded;
	}

	public void setAttribute(String key, Object value) {
		attributeMap.put(key, value);
	}
	
	public Object getAttribute(String key) {
		return attributeMap.get(key);
	}

	public boolean isHeartBeat(){
		return HOpCode.HEARTBEAT == packetId;
	}

	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * 获取包大小
	 * @return
	 */
	public long getTotalRate() {
		// A 100-byte body gives 124; a packet with no byte body, such as one carrying only msg,
		// counts as 0.
		if(getData() != null){
			try {
				return getData().length + PACKET_HEARD_LENGTH;
			} catch (Exception e) {
				System.err.println("获取流量大小错误，包内容：" + this.toString());
				e.printStackTrace();
				return 0;
			}
		}
		return 0;
	}
	
	
	@Override
	public String toString() {
		return "Packet [sessionId=" + sessionId + ", attributeMap=" + attributeMap + ", packetId=" + packetId
				+ ", timestamp=" + timestamp + ", retCode=" + retCode + ", flag=" + flag + ", discarded=" + discarded
				+ ", data=" + Arrays.toString(data) + ", receiveTime=" + receiveTime + ", dispatchTime=" + dispatchTime
				+ ", excuteTime=" + excuteTime + ", finishTime=" + finishTime + "]";
	}
	

	public long getReceiveTime() {
		return receiveTime;
	}
	public void setReceiveTime(long receiveTime) {
		this.receiveTime = receiveTime;
	}
	public long getExcuteTime() {
		return excuteTime;
	}
	public void setExcuteTime(long excuteTime) {
		this.excuteTime = excuteTime;
	}
	public long getFinishTime() {
		return finishTime;
	}
	public void setFinishTime(long finishTime) {
		this.finishTime = finishTime;
	}

	public long getDispatchTime() {
		return dispatchTime;
	}

	public void setDispatchTime(long dispatchTime) {
		this.dispatchTime = dispatchTime;
	}
	
	public Object getMsg() {
		return msg;
	}
	public void setMsg(Object msg) {
		this.msg = msg;
		// Setting a msg that is not a LocalMethod does not clear local; only setLocal(false) does.
		if(msg instanceof MethodUtil.LocalMethod){
			this.local = true;
		}
	}
	public boolean isLocal() {
		return local;
	}
	public void setLocal(boolean local) {
		this.local = local;
	}

	public static Packet builPacketByMessage(Message message) {
		ActionHandler action = ActionHandlerPool.getHandler(message);
		// Fails fast when no handler is registered for the message, since the packet id comes from
		// that handler's action id.
		if(action == null) throw new RuntimeException(message.getClass().getName() + "  不存在");
		
		return Packet.newPacket(action.getActionId(),message.toByteArray());
	}

	/**
	 * The packet keeps id 0 and has no byte body; the target is named by manager, method and
	 * arguments.
	 */
	public static Packet buildLocalPacket(String managerName,String methodName,Object[] params){
		Packet packet = Packet.newPacket();
		MethodUtil.LocalMethod localMethod = new MethodUtil.LocalMethod(managerName, methodName, params);
		packet.setMsg(localMethod);
		return packet;
	}

}
