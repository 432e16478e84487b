/*
 * Abstract base for worker threads that carry an application-level id, separate from the JVM's own
 * thread id. Subclasses supply the work loop in excute and the queuing in addProtocol, and run
 * simply calls excute. invokeAction is the shared step that hands a packet and its session to
 * ActionHandlerPool.
 */
package com.jalrevo.mlf.thread;

import com.jalrevo.mlf.action.handler.ActionHandlerPool;
import com.jalrevo.mlf.net.packet.Packet;
import com.jalrevo.mlf.net.session.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseThread extends Thread {
    /** 线程 logger */
    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    /** 线程标识id */
    private long threadId = -1L;

    /**
     * 设置线程id; 注意优先使用 setThread(long threadId, String name)方法
     *
     * @param threadId
     *        线程id
     */
    public void setThreadId(long threadId) {
        // The name is built from the simple class name and the id. For example, a
        // DefaultActionThread given id 3 is named "DefaultActionThread-3".
        setThread(threadId, this.getClass().getSimpleName() + "-" + threadId);
    }

    /**
     * 设置线程属性
     *
     * @param threadId
     *        线程id
     * @param name
     *        线程名称
     */
    public void setThread(long threadId, String name) {
        // -1 means no id has been set yet; ThreadPool checks for this value before it registers a
        // thread.
        this.threadId = threadId;
        this.setName(name);
    }

    public long getThreadId() {
        return threadId;
    }

    @Override
    public void run() {
        this.excute();
    }

    public abstract void excute();

    /**
     * 根据线程配置不同增加包的处理方式
     */
    public abstract void addProtocol(Session session, Packet message);

    public void invokeAction(Session session, Packet message) {
        // The guard skips building the message string when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("[" + this.getClass().getSimpleName() + "], invokeAction, sessionId:" + session.getSessionId() + ", packet:" + message.getPacketId());
        }
        ActionHandlerPool.runAction(session, message);
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        // ThreadPool puts this text into its log lines and exception messages when it identifies a
        // thread.
        buff.append("{").append("threadId:").append(threadId).append(",").append("name:").append(this.getName()).append(", isAlive:").append(this.isAlive()).append(", isInterrupted:").append(this.isInterrupted())
            .append(", Daemon:").append(this.isDaemon()).append(", Priority:").append(this.getPriority()).append("}");
        return buff.toString();
    }
}
