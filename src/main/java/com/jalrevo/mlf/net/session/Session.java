/*
 * Base server-side state of one connection. It holds identity fields (session id, account, player,
 * platform), a string-keyed attribute map, per-packet-id request locks, a message queue, a login
 * queue, timestamps, and type and source bytes. create runs onCreate and then init; close runs
 * onClose, which calls clear. clear drops the attributes, locks, thread id and message queue, but
 * not the login queue. Subclasses supply the remote address and the two response methods. The
 * protobuf overload of response wraps a message into a Packet and hands it to response(Packet).
 */
package com.jalrevo.mlf.net.session;

import com.google.protobuf.GeneratedMessage;
import com.jalrevo.mlf.net.packet.Packet;

import io.netty.util.AttributeKey;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Session implements Serializable{
	/**
	 * Netty channel attribute key under which a Session can be stored on a channel. It is created
	 * once when the class loads, and newInstance throws if the name is already registered.
	 */
	public static AttributeKey<Session> SESSION = AttributeKey.newInstance("SESSION");

	/** IO session **/
	public final static byte TYPE_IO_SESSION = 0;
	/** Forward session */
	public final static byte TYPE_FORWARD_SESSION = 1;
	/** 客户端连接 */
	public static final byte SOURCE_CLIENT = 0;
	/** 本地服务器 */
	public static final byte SOURCE_GAME_SERVER = 1;
	/** 登录服务器 */
	public static final byte SOURCE_LOGIN_SERVER = 2;
	/** 转换服务器 */
	public static final byte SOURCE_GATE_SERVER = 3;
	/** 重铸服务器 */
	public static final byte SOURCE_RECAST_SERVER = 4;
	/** 充值 web*/
	public static final byte SOURCE_PAYWEB_SERVER = 8;
	
	/**
	 * Keys for the attribute map. getAttribute(AttributesKey) looks up each constant's string
	 * value, so a value stored with setAttribute under that same string is found either way.
	 */
	public enum AttributesKey{
		SESSION_TYPE("SESSION_TYPE"),
		USER_ID("USER_ID"),
		SERER_ID("SERER_ID"),
		ACCOUNT_ID("ACCOUNT_ID"),
		PLAYER_ID("PLAYER_ID");
		private String value;
		public String getValue() {return value;}
		private AttributesKey(String value) {this.value = value;}
	}

	private static final long serialVersionUID = -6527268800964731898L;
	private static final Logger log = LoggerFactory.getLogger(Session.class);

	// 连接的唯一ID
	protected long sessionId;
	
	private long accountId;

	private long playerId;
	
	private String vilidCode;

	private String platformId;
	
	private String  platForm ;

	// 属性
	private Map<String, Object> attributes = new HashMap<String, Object>();
	// 加锁中的请求消息ID
	private transient Set<Integer> requestLocker = new ConcurrentSkipListSet<Integer>();
	// 在请求列表中的消息, 在返回结果之前是否忽略.
	private boolean dropLockPacket = false;
	// 处理线程Id
	private Long handleThreadId = null;

	/**
	 * Concurrent queue filled by addMessage and emptied as a whole by clear or removeMessage.
	 * Nothing in this class takes messages out one at a time; getMsgQueue exposes it.
	 */
	private ConcurrentLinkedQueue<Packet> msgQueue = new ConcurrentLinkedQueue<Packet>();
	
	/**
	 * Plain ArrayDeque with initial capacity 6 that grows as needed. Unlike msgQueue it is not
	 * concurrent, and clear leaves it untouched.
	 */
	private ArrayDeque<Packet> loginQueue = new ArrayDeque<Packet>(6);
	

	// 创建时间
	private long createTime;
	// 最后接收消息的时间
	private long lastReceivePacketTime;
	// session类别(默认为：TYPE_IO_SESSION)
	private byte type = TYPE_IO_SESSION;
	// 来源 (相对于服务端来说)
	private byte source = SOURCE_CLIENT;
	
	/**
	 * Leaves sessionId and createTime at 0 until onCreate sets the time.
	 */
	public Session() {

	}

	public Session(long sessionId) {
		this.sessionId = sessionId;
		// Overwritten when create later runs onCreate.
		createTime = System.currentTimeMillis();
	}


	public void init() {// 预准备
	}

	public void clear() {
		log.error("清理Session="+this);
		handleThreadId = null;
		attributes.clear();
		requestLocker.clear();
		msgQueue.clear();
	}

	protected void onCreate() {
		createTime = System.currentTimeMillis();
	}

	/**
	 * onCreate runs before init, so an init override already sees createTime set.
	 */
	public void create() {
		onCreate();
		init();
	}

	protected void onClose() {
		clear();
	}

	/**
	 * The default close only runs onClose, which clears the session; subclasses hook in by
	 * overriding onClose.
	 */
	public void close(boolean isPassive) {
		onClose();
	}
	
	public ConcurrentLinkedQueue<Packet> getMsgQueue() {
		return msgQueue;
	}

	public void addMessage(Packet packet) {
		msgQueue.add(packet);
	}
	
	/**
	 * 请求登录的队列
	 * 
	 * @param packet
	 */
	public void addLoginMessage(Packet packet) {
		this.loginQueue.add(packet);
		if(log.isInfoEnabled()){
			log.info("Session[{}]收到新消息[{}],当前队列消息数量：[{}]", 
					new Object[] {this.sessionId, packet.getPacketId(), msgQueue.size() });
		}
	}

	public void removeMessage() {
		if(log.isInfoEnabled()){
			log.info("清除msgQueue中所有消息,当前长度Size:[{}]!", msgQueue.size());
		}
		msgQueue.clear();
	}
	
	public ArrayDeque<Packet> getLoginQueue() {
		return loginQueue;
	}
	
	public long getSessionId() {
		return sessionId;
	}

	public Long getHandleThreadId() {
		return handleThreadId;
	}

	public void setHandleThreadId(Long newHandleThreadId) {
		// Moving from a real id (non-null, non-zero) to null logs at error level, e.g. 5 to null.
		// Every other change, such as 0 to null or null to 7, logs at info. The field is updated
		// in every case.
		if (newHandleThreadId == null && handleThreadId != null && handleThreadId != 0) {
			log.error("设置session[{" + sessionId + "}]不被任何线程中处理, handleThreadId由[" + handleThreadId + "]变成null");
		} else {
			if(log.isInfoEnabled()){
				log.info("设置session[{" + sessionId + "}]被线程[" + handleThreadId + "]中处理, handleThreadId由[" + handleThreadId
						+ "]变成" + newHandleThreadId);
			}
		}
		handleThreadId = newHandleThreadId;
	}

	public long getCreateTime() {
		return createTime;
	}

	public long getLastReceivePacketTime() {
		return lastReceivePacketTime;
	}

	public abstract String getRemoteAddress();

	/**
	 * 给当前Session加锁，用在一般请求命令形式的包加锁，表示这些包在没有返回前不再执行第二次请求。
	 * 
	 * @param packetId
	 * @return 若加锁成功则返回return true, 若已经被锁住，则return false.
	 */
	public boolean lock(int packetId) {
		// requestLocker is transient, so it is null after deserialization. Its lazy creation here
		// and the null checks in unlock, isLocked and clearLocks cover that case.
		if (requestLocker == null) {
			requestLocker = new ConcurrentSkipListSet<Integer>();
		}
		// Set.add returns false when the id is already present, so a second lock(1001) before
		// unlock(1001) returns false.
		return requestLocker.add(packetId);
	}

	public void unlock(int packetId) {
		if (requestLocker != null) {
			requestLocker.remove(packetId);
		}
	}

	public boolean isLocked(int packetId) {
		if (requestLocker == null) {
			return false;
		}
		return requestLocker.contains(packetId);
	}

	public void clearLocks() {
		if (requestLocker != null) {
			requestLocker.clear();
		}
	}

	public boolean isDropLockPacket() {
		return dropLockPacket;
	}

	public void setDropLockPacket(boolean dropLockPacket) {
		this.dropLockPacket = dropLockPacket;
	}

	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}


	public Object getAttribute(AttributesKey key) {
		// A null key yields null instead of a NullPointerException from getValue.
		if(null == key) return null;
		return getAttribute(key.getValue());
	}
	
	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public void onReceivePacket(Packet packet) {
		this.lastReceivePacketTime = System.currentTimeMillis();
	}

	public abstract void response(Packet packet);

	public abstract void responseReal(Packet packet);
	

	
	public long getLastHearBeatTime() {
		return Long.MAX_VALUE;// 正无穷大
	}

	/**
	 * 最大有效空闲时长（单位：ms）
	 * 
	 * @return long
	 */
	public long getMaxIntervalTime() {
		return -1;
	}

	/**
	 * 该session是否已经长时间没有操作处于空闲状态了
	 * 
	 * @return
	 */
	public boolean isOutOfIdleTime() {
		return false;
	}

	public boolean isConnected() {
		return true;// 虚拟连接认为是连上的
	}


	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public byte getSource() {
		return source;
	}

	public void setSource(byte source) {
		this.source = source;
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public long getPlayerId() {
		return playerId;
	}

	public void setPlayerId(long playerId) {
		this.playerId = playerId;
	}
	
	
	
	
	public String getVilidCode() {
		return vilidCode;
	}

	public void setVilidCode(String vilidCode) {
		this.vilidCode = vilidCode;
	}
	
	

	public String getPlatformId() {
		return platformId;
	}

	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}
	

	public String getPlatForm() {
		return platForm;
	}

	public void setPlatForm(String platForm) {
		this.platForm = platForm;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append(" sessionId:").append(getSessionId());
		buff.append(", source:").append(source).append(", type:").append(type);
		buff.append(", threadId:").append(handleThreadId);
		buff.append(", attributes:").append(attributes);
		return buff.toString();
	}

	public void response(short hOpCode, GeneratedMessage generatedMessage) {
		// getAllFields lists only fields that are present, so a message with nothing set counts as
		// empty and is not sent. A null or empty message only logs a warning naming hOpCode.
		if (null != generatedMessage &&  !generatedMessage.getAllFields().isEmpty()) {
			// The serialized bytes go through the abstract response(Packet), so an IOSession
			// timestamps the packet and applies its cache choice.
			response(Packet.newPacket(hOpCode, generatedMessage.toByteArray()));
		}else{
			log.warn("{} 空包，快去查", hOpCode);
		}
		
		
	}
	
}
