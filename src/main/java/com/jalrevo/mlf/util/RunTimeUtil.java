/*
 * Collects per-type timing statistics in nanoseconds, one RunItem per type string, in a concurrent
 * map. beginRun and afterRun bracket a run timed with System.nanoTime, while logRun records a
 * duration measured elsewhere; both paths end in RunItem.logTime. printRunDetails and printAll log
 * the figures, and resetRun discards a type's item so its counts start again.
 */
package com.jalrevo.mlf.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunTimeUtil {
    public static Logger logger = LoggerFactory.getLogger(RunTimeUtil.class);

    /**
     * 执行类型的运行时间
     */
    private static Map<String, RunItem> runItemMap = new ConcurrentHashMap<>();

    /**
     * 开始执行类型
     */
    public static void beginRun(String type) {
        RunItem item = runItemMap.get(type);
        if (item == null) {
            // computeIfAbsent makes threads that miss the first lookup at the same moment share
            // one item.
            item = runItemMap.computeIfAbsent(type, RunItem::new);
        }
        item.start();
    }

    /**
     * 结束执行类型
     */
    public static void afterRun(String type) {
        RunItem item = runItemMap.get(type);
        // An afterRun for a type never begun or logged is ignored.
        if (item != null) {
            item.over();
        }
    }


    /**
     * 重置类型
     */
    public static void resetRun(String type) {
        runItemMap.remove(type);
    }

    /**
     * 打印类型的运行情况
     */
    public static void printRunDetails(String type) {
        RunItem item = runItemMap.get(type);
        if (item != null) {
            logger.info(item.toString());
        }
    }

    /**
     * 打印所有类型的运行情况
     */
    public static void printAll() {
        logger.info(" ");
        for (Map.Entry<String, RunItem> entry : runItemMap.entrySet()) {
            logger.info(entry.getValue().toString());
        }
    }

    /**
     * 记录类型的一次运行时间
     */
    public static void logRun(String type, long time) {
        RunItem item = runItemMap.get(type);
        if (item == null) {
            item = runItemMap.computeIfAbsent(type, RunItem::new);
        }
        item.logTime(time);
    }

    /**
     * 记录类型
     */
    static class RunItem {
        public String type; // 类型
        public long allTime; // 总时间
        public long runTimes; // 执行次数
        /**
         * -1 marks that no time has been recorded yet; the first logTime replaces it.
         */
        public long minTime = -1; // 最短时间
        public long maxTime; // 最长时间
        public long startTime; // 开始执行时间
        /**
         * Total run count at the previous toString, used to report the runs since then.
         */
        public long lastTimes; // 上次的执行次数

        public RunItem() {
        }

        public RunItem(String type) {
            this.type = type;
        }

        public void start() {
            startTime = System.nanoTime();
        }

        public static long lTime = 1000 * 1000 * 6;

        /**
         * ns
         */
        public void over() {
            // startTime is -1 after each recorded run, so a second afterRun without a new beginRun
            // records nothing.
            if (startTime == -1) {
                return;
            }
            long time = System.nanoTime() - startTime;
            logTime(time);
        }

        /**
         * ns
         */
        public void logTime(long time) {
            if (minTime == -1) {
                minTime = time;
            }
            // The first time sets both bounds: starting from min -1 and max 0, a first time of 5
            // makes each 5; a later 3 then lowers min only.
            if (time > maxTime) {
                maxTime = time;
            } else if (time < minTime) {
                minTime = time;
            }

            allTime += time;
            runTimes++;
            startTime = -1;

            if (time > lTime) {
            }

        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            long times = runTimes;
            long aTime = allTime;

            sb.append(" 类型: ").append(type);
            sb.append(" 执行次数 ").append(times - lastTimes);
            sb.append(" 总次数 ").append(times);
            // Building the string resets lastTimes, so each print reports the runs since the
            // previous print of this item.
            lastTimes = times;
            long perTime = 0;

            // 平均时间剔除最大值
            if (times > 0) {
                // The single largest time is dropped from the average: times 2, 3 and 10 give (15
                // - 10) / 2 = 2. One run reports itself, and no runs report 0.
                if (times > 1) {
                    perTime = (aTime - maxTime) / (times - 1);
                } else {
                    perTime = aTime;
                }
            }

            sb.append(" 平均执行时间 ").append(perTime);
            sb.append(" 最长执行时间 ").append(maxTime);
            sb.append(" 最短执行时间 ").append(minTime);

            return sb.toString();
        }

    }

}
