/*
 * Base for scheduled jobs. Subclasses implement run and supply the initial delay, period and unit
 * that SceduleTimerPool passes to scheduleAtFixedRate. The pool sets the name from the TimerTask
 * annotation and uses it as the task's map key.
 */
package com.jalrevo.mlf.timer;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时任务（从池中分配线程如果不够会排队，时间不精确）
 * 
 *
 */
public abstract class BaseTimerTask implements ITimerTask, Runnable {

    /** 线程 logger */
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    private String name;

    public BaseTimerTask() {

    }

    /**
     * 第一次执行的延迟时间
     */
    public abstract long getInitialDelay();

    /**
     * 时间间隔
     */
    public abstract long getPeriod();

    /**
     * 时间类型枚举
     */
    public abstract TimeUnit getTimeUnit();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
