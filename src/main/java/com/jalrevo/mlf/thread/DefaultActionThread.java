/*
 * Queue-based packet executor. addProtocol stamps a session id onto any packet that lacks one and
 * queues it. The excute loop drains the queue in batches every interval milliseconds and runs each
 * packet's action through invokeAction, but only if its session is still connected. stopWork and
 * startWork pause and resume the draining without ending the thread, and packets keep queuing
 * while it is paused.
 */
package com.jalrevo.mlf.thread;

import com.jalrevo.mlf.manager.SessionManager;
import com.jalrevo.mlf.net.packet.Packet;
import com.jalrevo.mlf.net.session.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 默认的包处理线程, 队列模式
 *
 */
public class DefaultActionThread extends BaseThread {
    private BlockingQueue<Packet> protocolQueue = new LinkedBlockingQueue<Packet>();

    /**
     * Volatile so that a change made by stopWork or startWork from another thread is seen by the
     * loop in excute.
     */
    private volatile boolean workingFlag = true;

    /** 每次for 完成后休眠时间. 避免循环过紧 */
    private long interval = 5;

    public void startWork() {
        workingFlag = true;
    }

    public void stopWork() {
        workingFlag = false;
    }

    public int size() {
        return protocolQueue.size();
    }

    @Override
    public void addProtocol(Session session, Packet packet) {
        // A fresh RuntimeException is logged only to record the caller's stack. The packet is
        // still queued even when the thread is not alive.
        if (!this.isAlive()) {
            log.error("为何线程挂掉了!!!, packet=" + packet.getPacketId() + ", thread=" + this + ", session=" + session, new RuntimeException());
        }

        if (packet.getSessionId() == 0) {
            packet.setSessionId(session.getSessionId());
        }

        // The queue is unbounded, so offer always succeeds.
        protocolQueue.offer(packet);

    }

    @Override
    public void excute() {
        List<Packet> spList = new ArrayList<Packet>();
        while (true) {

            if (!workingFlag) {
                try {
                    // While paused the loop polls every interval + 100 = 105 ms.
                    Thread.sleep(interval + 100);
                } catch (Exception ee) {
                    ;
                }
                continue;
            }
            try {
                spList.clear();
                // This takes everything queued at that moment; packets added while the batch runs
                // wait for the next pass.
                protocolQueue.drainTo(spList);

                if (!spList.isEmpty()) {
                    for (Packet rp : spList) {
                        // One failing packet is logged and the rest of the batch still runs.
                        try {
                            excutePacket(rp);
                        } catch (Exception e) {
                            log.error("执行消息出错, packet=" + rp, e);
                        }
                    }
                }

            } catch (Exception e) {
            } finally {
                try {
                    Thread.sleep(interval);
                } catch (Exception ee) {
                    ;
                }
            }
        }
    }

    protected void excutePacket(Packet packet) {
        // Null entries in the batch are skipped.
        if (packet == null) {
            return;
        }
        // The session is resolved by the id stored in the packet at execution time, not when the
        // packet was queued.
        Session session = SessionManager.getInstance().get(packet.getSessionId());
        if (session != null && session.isConnected()) {
            invokeAction(session, packet);
        }
    }

}
