/*
 * Finds the classes annotated with TimerTask under a configured base package, builds one
 * BaseTimerTask for each, and schedules each at a fixed rate on a shared scheduled executor. The
 * flag guard means init runs its body at most once. addJob and addExtralJob use the executor that
 * init creates, so they depend on init having found at least one task. Tasks are keyed by
 * annotation name, so when two annotations share a name only the last one put stays in the map.
 */
package com.jalrevo.mlf.timer;

import com.jalrevo.mlf.annotation.TimerTask;
import com.jalrevo.mlf.util.ClassScanUtil;
import com.jalrevo.mlf.util.ConfigUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 线程池
 * 
 *
 */
public class SceduleTimerPool {
    protected static final Logger logger = LoggerFactory.getLogger(SceduleTimerPool.class);

    /**
     * compareAndSet on this flag keeps init from running twice and shutdown from acting twice.
     */
    private static AtomicBoolean isStarted = new AtomicBoolean(false);

    private static ScheduledExecutorService scheduleService = null;

    private static Map<String, BaseTimerTask> taskMap = new HashMap<String, BaseTimerTask>();

    /**
     * Two threads are shared by every task, so a long-running task can delay the others.
     */
    private static int corePoolSize = 2;

    /**
     * Package scanned for annotated classes, defaulting to "com.jalrevo".
     */
    private static final String basePackage = ConfigUtil.getString("base.package", "com.jalrevo");

    public static void init() {
        if (!isStarted.compareAndSet(false, true)) {
            return;
        }
        // 获取所有具有TimerTask注解的类
        Set<Class<?>> classSet = ClassScanUtil.getAnnotationClasses(basePackage, TimerTask.class);

        for (Class<?> item : classSet) {
            try {
                // Only the three checked exceptions are caught here; a NullPointerException or
                // ClassCastException from getBaseTimerTask leaves init.
                BaseTimerTask baseTask = getBaseTimerTask(item);
                taskMap.put(baseTask.getName(), baseTask);
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                logger.error("加载定时器出错, item=" + item, e);
            }
        }

        // With no tasks found, no executor is created and scheduleService stays null.
        if (taskMap.isEmpty()) {
            // 不进行实例化，不执行定时任务
            return;
        }

        scheduleService = Executors.newScheduledThreadPool(corePoolSize);
        for (BaseTimerTask task : taskMap.values()) {
            // With a fixed rate, each run is timed from the scheduled start of the previous one.
            // Under the executor's standard behaviour, a run that throws cancels that task's later
            // runs.
            scheduleService.scheduleAtFixedRate(task, task.getInitialDelay(), task.getPeriod(), task.getTimeUnit());
        }

        isStarted.set(true);

    }

    private static BaseTimerTask getBaseTimerTask(Class<?> item) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        TimerTask task = item.getAnnotation(TimerTask.class);
        if (task == null) {
            throw new ClassNotFoundException();
        }

        if (task.name() == null) {
            throw new NullPointerException(task.name() + " name is null");
        }
        if (task.clazz() == null) {
            throw new NullPointerException(task.name() + " clazz is null");
        }

        BaseTimerTask baseTask = null;
        // ITimerTask, the default clazz, means instantiate the annotated class itself. Any other value
        // names the class to instantiate. Either way it must extend BaseTimerTask and have a
        // no-argument constructor.
        if (task.clazz().equals(ITimerTask.class)) {
            // newInstance needs an accessible no-argument constructor; failures surface as
            // InstantiationException or IllegalAccessException, which init logs.
            baseTask = (BaseTimerTask)item.newInstance();
        } else {
            baseTask = (BaseTimerTask)task.clazz().newInstance();
        }
        baseTask.setName(task.name());
        return baseTask;
    }

    public static void shutdown() {
        // Only the first call after a successful start shuts the executor down; later calls do
        // nothing.
        if (isStarted.compareAndSet(true, false) && scheduleService != null) {
            scheduleService.shutdown();
        }
    }

    public static void addExtralJob(Runnable task, long delay) {
        // Runs the task once after delay milliseconds.
        scheduleService.schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    public static void addExtralJob(Runnable task, long delay, TimeUnit unit) {
        scheduleService.schedule(task, delay, unit);
    }

    public static void addJob(BaseTimerTask task) {
        // Schedules an extra periodic task on the same executor without adding it to taskMap.
        scheduleService.scheduleAtFixedRate(task, task.getInitialDelay(), task.getPeriod(), task.getTimeUnit());
    }
}
