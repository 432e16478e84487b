package com.jalrevo.mlf.timer;

/**
 * 定时任务接口（从池中分配线程如果不够会排队，时间不精确）
 *
 */
public interface ITimerTask {
}
