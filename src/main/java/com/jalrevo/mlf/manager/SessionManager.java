/*
 * Singleton registry of client connections for a Netty server. Each channel gets a session whose
 * id is stored on the channel as the CHANNEL_ID attribute, so getOrCreateSession maps a channel to
 * one session in sessionMap. registerAccount later binds that session to an account, caps the
 * online count and stores the session on the channel under Session.SESSION. closeSession runs the
 * listeners, closes the session and drops it from both maps, lowering the count when it was logged
 * in.
 */
package com.jalrevo.mlf.manager;

import com.jalrevo.mlf.net.netty.session.NettyIOSession;
import com.jalrevo.mlf.net.session.Session;
import com.jalrevo.mlf.net.session.SessionListener;

import io.netty.channel.Channel;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * netty会话管理器
 * 
 *
 */
public class SessionManager {
	
	private final Logger log = LoggerFactory.getLogger(SessionManager.class);
	
	/** 所有客户端的Session map<sessionId, Session> ，包括没有登录成功的  */
    private Map<Long, Session> sessionMap = new ConcurrentHashMap<>();
    
    /** 所有登陆成功的客户端Session  accountId -> Session*/
    private Map<Long, Session> account_session_map = new ConcurrentHashMap<>();
    
    /**
     * Listeners run in the order added, once per session on creation and again on close.
     */
    private List<SessionListener> sessionListenerList = new ArrayList<>();
    
    private static SessionManager instance = new SessionManager();
    
    /**
     * Shared id source; incrementAndGet is used, so the first session id handed out is 2.
     */
    private static AtomicLong ID = new AtomicLong(1);
    
    /**
     * Accounts online: raised by registerAccount, lowered when a logged-in session is removed;
     * compared against maxNum.
     */
    private AtomicInteger currPlayerNumber = new AtomicInteger(0);
    
    /** 同时在线人数限制 */
    private int maxNum = 1000;
    
    private SessionManager() {

    }

    public static SessionManager getInstance() {
        return instance;
    }
    
    public void addSessionListener(SessionListener listener){
        sessionListenerList.add(listener);
    }

    private void add(Session session) {
        sessionMap.put(session.getSessionId(), session);
    }

    /**
     * 移除连接
     */
    private void remove(Session session) {
        if (session == null) {
            return;
        }
        sessionMap.remove(session.getSessionId());
        // Also drops the account mapping if it still points at this session, and counts it off.
        if (account_session_map.remove(session.getAccountId(), session)) {
            currPlayerNumber.decrementAndGet();
        }
    }

    /**
     * 移除连接
     * @return
     */
    public Session remove(long sessionId){
       // Drops only the sessionMap entry; the account mapping and online count stay as they are,
       // unlike closeSession.
       return sessionMap.remove(sessionId);
    }
    
    /**
     * 根据id获取
     */
    public Session get(long sessionId){
       return sessionMap.get(sessionId);
    }
    
    /**
     * 根据accountId获取session
     */
    public Session getSessionByAccountId(long accountId){
       return account_session_map.get(accountId);
    }
    
    /**
     * 注册账号
     * @param session
     * @param accountID   账号ID
     */
    public boolean registerAccount(Session session, long accountID) {
    	Session oldSession = account_session_map.get(accountID);
    	// An earlier login of the same account is closed first; its removal clears that account
    	// mapping and lowers the count.
    	if (oldSession != null) {
			//老session处理
    		closeSession(oldSession, false);
		}
    	NettyIOSession s = (NettyIOSession) session;
    	Attribute<Session> sessionAttr = s.getChannel().attr(Session.SESSION);
    	Session oldS = sessionAttr.get();
    	// The SESSION attribute is set only on a successful login, so a value here means this
    	// channel already logged in and the count is not raised again.
    	if (oldS != null) {
			if (oldS != session) {
				account_session_map.put(accountID, session);
				sessionMap.remove(oldS.getSessionId());
				sessionMap.put(session.getSessionId(), session);
				sessionAttr.set(session);
			}
    		return true;
		}
    	// Reserve a slot, then give it back if over the limit, so check and reservation are one
    	// atomic step: with maxNum 1000 and 1000 online, the count goes to 1001, returns to 1000,
    	// and login fails.
    	if(currPlayerNumber.incrementAndGet() > maxNum) {
    		currPlayerNumber.decrementAndGet();
    		return false;
    	}
        // The account id must be on the session before it is mapped, since remove finds the
        // mapping by session.getAccountId().
        session.setAccountId(accountID);
        ((NettyIOSession)session).getChannel().attr(Session.SESSION).set(session);//存入channel中的attributes
        account_session_map.put(accountID, session);
        log.info("账号={}登陆成功", accountID);
        return true;
    }
    
    public Collection<Session> getAllSession() {
        // Live view of the concurrent map, not a snapshot.
        return sessionMap.values();
    }

    public int size() {
        return sessionMap.size();
    }
    
    public void onCreateSession(Session session){
        add(session);

        if (!sessionListenerList.isEmpty()) {
            for(SessionListener listener : sessionListenerList){
                listener.onCreated(session);
            }
        }
    }
    
    /**
     * 关闭连接回调
     */
    public void closeSession(Session session , boolean isPassive) {
        if(log.isDebugEnabled()) {
        	log.debug("UserSessionManager:destroySession:{}, isPassive:{}", session, isPassive);
        }
        if (session == null) {
            return;
        }
        // A listener or close failure is logged, not thrown, and skips the remaining steps in the
        // try; the finally block still removes the session from the maps.
        try {
            if (!sessionListenerList.isEmpty()) {
                for (SessionListener listener : sessionListenerList) {
                    listener.onClosed(session);
                }
            }
            session.close(isPassive);
        } catch (Exception e) {
            log.error("销毁用户会话出错", e);
        } finally {
            remove(session);
        }
    }


    public void closeAllSession() {
        if (size() <= 0) {
            return;
        }
        // Copies first because closeSession removes entries from sessionMap while the loop runs.
        List<Session> list = new ArrayList<>();
        list.addAll(getAllSession());
        for (Session session : list) {
            closeSession(session, false);
        }
    }

    public String getRemoteIp(Session session) {
        return session.getRemoteAddress();
    }
    
    
    AttributeKey<Long> CHANNEL_ID = AttributeKey.newInstance("CHANNEL_ID");
    /**
     * 打开连接
     */
    public Session getOrCreateSession(Channel channel) {
        // Unlocked fast path; createSession checks again under the lock before creating.
        Session session = getSession(channel);

        if (session == null) {
            session = createSession(channel);
        }
        return session;
    }

    public Session getSession(Channel channel) {
        if (channel == null)
            return null;

        Attribute<Long> attrData = channel.attr(CHANNEL_ID);
        // Null when the channel has no id yet or its session was already removed from sessionMap.
        if (attrData != null && attrData.get() != null){
            return get(attrData.get());
        }
        return null;
    }

    public int getMaxNum() {
		return maxNum;
	}

	public void setMaxNum(int maxNum) {
		this.maxNum = maxNum;
	}

	public int getCurrNum() {
        return currPlayerNumber.get();
    }

	/**
	 * Re-checks the channel so an existing session is returned instead of a second one being
	 * created; synchronized so that two threads opening the same channel get one session.
	 */
	private synchronized Session createSession(Channel channel) {
        Session session = getSession(channel);
        if (session != null) {
            return session;
        }
        long channelId = ID.incrementAndGet();
        // The same number serves as the channel attribute and the session id, which is how
        // getSession finds it again.
        channel.attr(CHANNEL_ID).set(channelId);
        session = new NettyIOSession(channelId, channel);//存储session对象
        session.create();
        onCreateSession(session);
        return session;
    }
}
