/*
 * Periodically closes connected client IO sessions that have gone quiet too long. It runs only
 * when "session.monitor.open" is "true". Each run re-reads the threshold into a public static
 * field and snapshots the SessionManager's sessions into a local list. It then measures silence
 * from the last received packet, or from creation if no packet arrived. Sessions at or past the
 * threshold are closed through SessionManager.
 */
package com.jalrevo.mlf.timer.task;

import com.jalrevo.mlf.annotation.TimerTask;
import com.jalrevo.mlf.manager.SessionManager;
import com.jalrevo.mlf.net.session.Session;
import com.jalrevo.mlf.timer.BaseTimerTask;
import com.jalrevo.mlf.util.ConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@TimerTask(name = "SessionMonitorTask", clazz = SessionMonitorTask.class)
public class SessionMonitorTask extends BaseTimerTask {

	/**
	 * The value is in milliseconds; the public static field is overwritten on every enabled run.
	 */
	public static long SESSION_SUSPEND_ON_PACKET_SEND_TIME = 30000;// 30秒 没有收到包则认为连接已掉

	@Override
	public long getInitialDelay() {
		return 1;
	}

	@Override
	public long getPeriod() {
		return 5;
	}

	@Override
	public TimeUnit getTimeUnit() {
		return TimeUnit.SECONDS;
	}

	@Override
	public void run() {
		boolean openMonitorClientSession = ConfigUtil.getBoolean("session.monitor.open", false);// 是否开启监控
		if (!openMonitorClientSession) {
			return;
		}
		SESSION_SUSPEND_ON_PACKET_SEND_TIME = ConfigUtil.getLong("session.monitor.receive.interval.min");// 多久没接收到包，判定连接挂掉
		// A configured value of 5000 ms or less falls back to 30000: 3000 becomes 30000, while
		// 60000 is kept.
		if (SESSION_SUSPEND_ON_PACKET_SEND_TIME <= 5000) {
			SESSION_SUSPEND_ON_PACKET_SEND_TIME = 30000;
		}

		logger.info("开始检查客户端的消息");

		// 获取session列表
		List<Session> sessionList = new ArrayList<Session>();
		// Copying into a new list means closing sessions during the loop does not iterate the
		// manager's own collection.
		sessionList.addAll(SessionManager.getInstance().getAllSession());

		if (sessionList == null || sessionList.isEmpty()) { // session列表为空
			return;
		}

		// 监听所有session

		long currTime = System.currentTimeMillis();
		long disTime = 0;
		for (Session session : sessionList) {

			// Only connected IO sessions from clients are checked.
			if (!session.isConnected() || session.getType() != Session.TYPE_IO_SESSION || session.getSource() != Session.SOURCE_CLIENT) {// 连接状态
				continue;
			}

			// Example: a session created at time 0 that has received no packets, checked at 35000
			// with threshold 30000, gives disTime 35000 and is closed.
			if (session.getLastReceivePacketTime() <= 0) {// 上次接收包时间
				disTime = currTime - session.getCreateTime();
			}
			else {
				disTime = currTime - session.getLastReceivePacketTime();
			}

			// 距离上次收到消息, 已经超过配置的时间了,则直接关闭
			if (disTime >= SESSION_SUSPEND_ON_PACKET_SEND_TIME) {
				logger.error("Session已经超过{}毫秒 没有收到消息了, 直接关闭, session=[{}]", disTime, session);
				SessionManager.getInstance().closeSession(session, false);// 直接关闭
				
			}

		} // for
	}
}
