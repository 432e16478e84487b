package com.jalrevo.mlf.net.session;

/**
 * session listener
 * 
 */
public interface SessionListener {
	/**
	 * Session被创建时调用
	 * 
	 * @param session
	 *            Session
	 */
	void onCreated(Session session);

	/**
	 * Session被关闭时调用.
	 * 
	 * @param session
	 */
	void onClosed(Session session);
}
