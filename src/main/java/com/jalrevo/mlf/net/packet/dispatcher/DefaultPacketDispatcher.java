package com.jalrevo.mlf.net.packet.dispatcher;

import com.jalrevo.mlf.manager.SessionManager;
import com.jalrevo.mlf.net.packet.Packet;
import com.jalrevo.mlf.net.session.Session;
import com.jalrevo.mlf.thread.BaseThread;
import com.jalrevo.mlf.thread.ThreadPool;

/**
 * Hands each packet to its session's action thread from ThreadPool, one session always on one
 * thread. Packets that arrive while the dispatcher is not ready wait in the session's message
 * queue and run, in order, once it is.
 */
public class DefaultPacketDispatcher extends PacketDispatcher {

	@Override
	public void setReady(boolean flag) {
		super.setReady(flag);
		if (flag) {
			for (Session session : SessionManager.getInstance().getAllSession()) {
				dispatchWaiting(session, null);
			}
		}
	}

	@Override
	protected void dispatch(Session session, Packet p) {
		if (!isReady()) {
			receivedMessageOnLoadding(session, p);
			return;
		}
		dispatchWaiting(session, p);
	}

	@Override
	protected void receivedMessageOnLoadding(Session session, Packet p) {
		session.addMessage(p);
	}

	/**
	 * Queued packets go to the thread before p, so a session's packets keep their order.
	 */
	private void dispatchWaiting(Session session, Packet p) {
		synchronized (session) {
			if (session.getMsgQueue().isEmpty() && p == null) {
				return;
			}
			BaseThread thread = selectThread(session);
			if (thread == null) {
				logger.error("没有可用的处理线程, session={}", session);
				return;
			}
			Packet waiting;
			while ((waiting = session.getMsgQueue().poll()) != null) {
				thread.addProtocol(session, waiting);
			}
			if (p != null) {
				p.setDispatchTime(System.currentTimeMillis());
				thread.addProtocol(session, p);
			}
		}
	}

	private BaseThread selectThread(Session session) {
		BaseThread thread = ThreadPool.selectThread(session.getHandleThreadId());
		if (thread == null) {
			Object[] ids = ThreadPool.getAllThreadIds();
			if (ids.length == 0) {
				return null;
			}
			Long threadId = (Long) ids[(int) (session.getSessionId() % ids.length)];
			session.setHandleThreadId(threadId);
			thread = ThreadPool.selectThread(threadId);
		}
		return thread;
	}
}
