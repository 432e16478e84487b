/*
 * Issues 64-bit ids per table type by packing the configured server id, the type, a per-type perch
 * and an incrementing counter. The first call for a type creates its GuidInfo under a lock on the
 * map. It reads server.id from ConfigUtil, with 1 as the default, and picks a random starting
 * perch. Every id then comes from the class-synchronized genGuid(GuidInfo), so ids for all types
 * are issued one at a time.
 */
package com.jalrevo.mlf.util;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务器用的GUID生成器
 */
public class ServerGuidGenerator {
    // guid 组成 64位
    // 高16位用于游戏服ID，8位用于表ID，8位用于区间perch，低32位自增
    // 低位自增到Integer.MAX_VALUE时重置，同时区间perch累加

    /**
     * 每个表类型的GUID生成信息
     */
    private static Map<Integer, GuidInfo> guidTypeData = new ConcurrentHashMap<>();
    private static Random random = new Random();

    public static long genGuid(int type) {
        GuidInfo guidInfo = guidTypeData.get(type);
        if (guidInfo == null) {
            // The second lookup inside the lock keeps two threads that miss together from creating
            // different infos for one type.
            synchronized (guidTypeData) {
                guidInfo = guidTypeData.get(type);
                if (guidInfo == null) {
                    // Each type's perch starts at a random value in 1..255, within its 8 bits.
                    int per = random.nextInt(255) + 1;
                    int serverId = ConfigUtil.getInt("server.id", 1);
                    guidInfo = new GuidInfo(type, serverId);
                    guidInfo.perch = per;
                    guidTypeData.put(type, guidInfo);
                }
            }
        }

        return genGuid(guidInfo);
    }

    private static synchronized long genGuid(GuidInfo guidInfo) {
        long guid = -1;
        int perch = guidInfo.perch;
        // Only the low 32 bits are masked, so a type or perch above 255 sets bits in the next
        // field up. Example: sid 1, type 1, perch 5 and counter 1 give 282595963174913.
        long sidPart = (guidInfo.sid & 0xffffffffL) << 48;
        long typePart = (guidInfo.type & 0xffffffffL) << 40;
        long perchPart = (perch & 0xffffffffL) << 32;
        int low = guidInfo.low + 1;
        long lowPart = (low) & 0xffffffffL;

        // At the rollover the id uses perch + 1 with a counter part of 0, and low is stored as 1,
        // so the next id's counter is 2.
        if (low == Integer.MAX_VALUE) {
            perchPart = ((perch + 1) & 0xffffffffL) << 32;
            lowPart = 0;
            guidInfo.perch = perch + 1;
            low = 1;
        }

        guid = sidPart | typePart | perchPart | lowPart;

        guidInfo.low = low;

        return guid;
    }

    public static void main(String[] args) {
        for (int i = 0; i < 10000; i++) {
            System.out.println(genGuid(1));
        }
    }

    static class GuidInfo {
        public GuidInfo(int type, int serverId) {
            this.type = type;
            this.sid = serverId;
        }

        public int sid = 1;
        public int type;
        public int perch; // 当type相同，sid相同时 perch必须不同 需要统一分配
        public int low;
    }

}
