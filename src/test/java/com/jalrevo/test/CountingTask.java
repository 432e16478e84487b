/*
 * A timer task that SceduleTimerPool.init picks up through its @TimerTask annotation: it first
 * runs with no delay, then every 20 ms, and each run adds one to a counter.
 */
package com.jalrevo.test;

import com.jalrevo.mlf.annotation.TimerTask;
import com.jalrevo.mlf.timer.BaseTimerTask;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A @TimerTask with the default clazz, counting its runs.
 */
@TimerTask(name = "CountingTask")
public class CountingTask extends BaseTimerTask {

	/**
	 * The counter is static, so every instance adds to the same count; SceduleTimerPoolTest relies
	 * on this when it adds a second task.
	 */
	public static final AtomicInteger runs = new AtomicInteger();

	@Override
	public long getInitialDelay() {
		return 0;
	}

	@Override
	public long getPeriod() {
		return 20;
	}

	@Override
	public TimeUnit getTimeUnit() {
		return TimeUnit.MILLISECONDS;
	}

	@Override
	public void run() {
		runs.incrementAndGet();
	}
}
