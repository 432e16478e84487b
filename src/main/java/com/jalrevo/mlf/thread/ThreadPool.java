/*
 * Static registry of BaseThread instances keyed by their application id, with a running count. A
 * thread must be registered before startAll or start(Long) can reach it, because both only look in
 * the map. Each id can be registered once: a second attempt throws ThreadException instead of
 * replacing the existing entry.
 */
package com.jalrevo.mlf.thread;

import com.jalrevo.mlf.exception.ThreadException;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPool {

    private static Logger log = LoggerFactory.getLogger(ThreadPool.class);

    /**
     * Counts successful registrations minus calls to unRegisterThread, kept separately from the
     * map's own size.
     */
    private static AtomicLong threadNum = new AtomicLong(0);
    private static ConcurrentMap<Long, BaseThread> pool = new ConcurrentHashMap<Long, BaseThread>();

    public static boolean registerThread(Long threadId, BaseThread thread) {
        // The null check comes first so that comparing the Long with -1, which unboxes it, cannot
        // throw.
        if (threadId == null || threadId == -1) {
            throw new ThreadException(threadId, "threadId不能为空也不能为-1, threadId=" + threadId + ", thread = " + thread);
        }
        // A thread that already carries an id may only be registered under that same id.
        if (thread.getThreadId() != -1 && threadId != thread.getThreadId()) {
            throw new ThreadException(threadId, "thread内部已经有了线程ID,不能再修改ID, threadId=" + threadId + ", thread = " + thread);
        }

        // Setting the id here also renames the thread through BaseThread.setThreadId.
        if (thread.getThreadId() == -1) {
            thread.setThreadId(threadId);
        }

        return registerThread(thread);
    }

    /**
     * 以线程自身的id 注册线程
     */
    public static boolean registerThread(BaseThread thread) {
        Long threadId = thread.getThreadId();
        if (threadId == null || threadId == -1) {
            throw new ThreadException(threadId, "threadId不能为空也不能为-1, threadId=" + threadId + ", thread = " + thread);
        }

        // putIfAbsent is atomic, so when two registrations race on one id only one wins, and only
        // the winner increments the count.
        if (pool.putIfAbsent(threadId, thread) == null) {
            threadNum.incrementAndGet();

            if (log.isInfoEnabled()) {
                log.info("线程[" + threadId + "]注册成功...thread=" + thread);
            }

            return true;
        } else {
            throw new ThreadException(threadId, "线程池中已经存在该线程ID [" + threadId + "]," + "它对应的线程为:[" + pool.get(threadId) + "]，请在业务层重新分配[" + thread + "]的ID");
        }

    }

    public static void unRegisterThread(long threadId) {
        pool.remove(threadId);
        threadNum.decrementAndGet();
    }

    /** 线程池初始化 */
    public static void init() {
    }

    /**
     * 启动所有已注册的线程
     */
    public static void startAll() {
        log.info("开始启动所有线程：");
        // Iterates the map's live key set; threads registered during the loop may or may not be
        // started.
        for (Long threadId : pool.keySet()) {
            start(threadId);
        }
    }

    /**
     * 启动某个特定线程
     *
     * @param threadId
     */
    public static void start(Long threadId) {
        BaseThread thread = pool.get(threadId);
        if (thread == null) {
            log.error("线程[{}]不存在, 无法启动!", threadId);
            return;
        }
        try {
            // Thread.start throws IllegalThreadStateException on a thread already started. It is
            // caught and logged, so calling startAll twice logs errors rather than throwing.
            thread.start();
        } catch (Exception e) {
            log.error("线程启动失败, BaseThread=" + thread, e);
        }
        log.info("线程[{}] 开始启动", thread.getName());
    }

    /**
     * 启动某个特定线程
     *
     * @param thread
     */
    public static void start(BaseThread thread) {
        if (thread == null) {
            log.error("线程[{}]不存在, 无法启动!", thread);
            return;
        }
        try {
            thread.start();
        } catch (Exception e) {
            log.error("线程启动失败, BaseThread=" + thread, e);
        }
        log.info("线程[{}] 开始启动", thread.getName());
    }

    public static BaseThread selectThread(Long threadId) {
        // A null id returns null without touching the map.
        return threadId == null ? null : pool.get(threadId);
    }


    /**
     * 是否存在线程
     *
     * @param threadId
     */
    public static boolean contains(Long threadId) {
        if (threadId == null)
            return false;

        return pool.containsKey(threadId);
    }

    public static long getthreadNum() {
        return threadNum.get();
    }

    /**
     * 所有线程ID
     */
    public static Object[] getAllThreadIds() {
        Set<Long> set = pool.keySet();
        // toArray returns a snapshot of the ids as Long objects.
        return set == null ? null : set.toArray();
    }

}
