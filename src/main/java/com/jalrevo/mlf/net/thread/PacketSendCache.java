/*
 * Sends outgoing packets asynchronously through a fixed set of daemon worker threads when
 * configuration turns it on. init must run first to create and start the workers. addPacket stamps
 * a packet with its session's id if it has none, then routes it by that session id, so all packets
 * of one session go to the same worker's queue and leave in the order they were added. Each worker
 * drains its whole queue in batches every few milliseconds and sends each packet only to a session
 * that still exists and is connected.
 */
package com.jalrevo.mlf.net.thread;

import com.jalrevo.mlf.manager.SessionManager;
import com.jalrevo.mlf.net.packet.Packet;
import com.jalrevo.mlf.net.session.Session;
import com.jalrevo.mlf.util.ConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketSendCache {
    private static final Logger log = LoggerFactory.getLogger(PacketSendCache.class);

    /**
     * Read once from configuration when the class loads; init starts no workers unless it is true.
     */
    public static boolean isOpen = ConfigUtil.getBoolean("packet.sendsyn.isopen");
    /**
     * Defaults to 10. It sets both how many workers init creates and the modulus in addPacket, so
     * the two stay in step.
     */
    public static int thrednum = ConfigUtil.getInt("packet.sendsyn.thrednum", 10);

    private static PackSendThread[] sendThreads;

    public static void init() {
        if (isOpen) {
            log.info("异步发包服务开启");
            sendThreads = new PackSendThread[thrednum];
            for (int i = 0; i < sendThreads.length; i++) {
                PackSendThread thread = new PackSendThread();
                thread.setName("PacketSendThread_" + i);
                thread.setDaemon(true);
                thread.start();
                sendThreads[i] = thread;
            }
        }
    }

    public static void addPacket(Session session, Packet packet) {
        if (packet.getSessionId() == 0) {
            packet.setSessionId(session.getSessionId());
        }
        // The cast keeps the low 32 bits of the long session id. For example, session id 23 with
        // 10 workers goes to worker 23 % 10 = 3.
        sendThreads[Math.abs((int)session.getSessionId()) % thrednum].addPacket(packet);
    }

    static class PackSendThread extends Thread {
        /**
         * The queue is unbounded, so offer always accepts the packet.
         */
        private BlockingQueue<Packet> protocolQueue = new LinkedBlockingQueue<Packet>();
        /**
         * Pause in milliseconds after each drain pass.
         */
        private long interval = 2;

        public int size() {
            return protocolQueue.size();
        }

        public void addPacket(Packet packet) {
            protocolQueue.offer(packet);
        }

        @Override
        public void run() {
            List<Packet> spList = new ArrayList<Packet>();
            for (;;) {
                try {
                    spList.clear();
                    // drainTo moves everything queued at that moment into the reused list in one
                    // step. Packets added while the batch is being sent wait for the next pass.
                    protocolQueue.drainTo(spList);
                    if (!spList.isEmpty()) {
                        // More than 10000 packets in one pass is logged as a sign the worker is
                        // falling behind.
                        if (spList.size() > 10000) {
                            log.error("send message size {}", spList.size());
                        }
                        for (Packet rp : spList) {
                            if (rp != null) {
                                // One failing packet is logged and the rest of the batch is still sent.
                                try {
                                    sendPacket(rp);
                                } catch (Exception e) {
                                    log.error("发送消息出错, packet=" + rp, e);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("", e);
                } finally {
                    try {
                        // The sleep sits in finally, so a pass that threw still pauses before the
                        // next drain.
                        Thread.sleep(interval);
                    } catch (Exception ee) {
                    }
                }
            }
        }

        protected void sendPacket(Packet sp) {
            // The session is looked up again at send time by the id stored in the packet. A packet
            // whose session is gone or disconnected is dropped without a log.
            Session session = SessionManager.getInstance().get(sp.getSessionId());
            if (session != null && session.isConnected()) {
                session.responseReal(sp);
            }
        }
    }
}
