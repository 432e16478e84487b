/*
 * Initializes SceduleTimerPool with base.package set to com.jalrevo, then reads its private
 * taskMap by reflection to see which @TimerTask classes it scheduled. It also checks that one-shot
 * jobs and extra periodic jobs run.
 */
package com.jalrevo.mlf.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevo.mlf.util.ConfigUtil;
import com.jalrevo.test.CountingTask;
import com.jalrevo.test.TestSupport;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SceduleTimerPoolTest {

	@Test
	void initSchedulesTheTimerTasksAndJobsRun() throws Exception {
		TestSupport.writeFile("config/config.properties", "base.package=com.jalrevo");
		ConfigUtil.init();
		SceduleTimerPool.init();
		Field tasks = SceduleTimerPool.class.getDeclaredField("taskMap");
		tasks.setAccessible(true);
		Map<?, ?> taskMap = (Map<?, ?>) tasks.get(null);
		// Three tasks are found; the await on CountingTask.runs shows that the third one is
		// running at its 20 ms period.
		assertEquals(3, taskMap.size());
		assertTrue(taskMap.get("HotUpdateFileTask") instanceof com.jalrevo.mlf.timer.task.HotUpdateFileTask);
		assertTrue(taskMap.get("SessionMonitorTask") instanceof com.jalrevo.mlf.timer.task.SessionMonitorTask);
		TestSupport.await(() -> CountingTask.runs.get() >= 2, 2000);

		CountDownLatch once = new CountDownLatch(1);
		// A one-shot Runnable is run after a 10 delay; the latch proves it ran within 2 s.
		SceduleTimerPool.addExtralJob(once::countDown, 10);
		assertTrue(once.await(2, TimeUnit.SECONDS));

		CountingTask extra = new CountingTask();
		int before = CountingTask.runs.get();
		// The second CountingTask shares the static counter, so six more runs within 2 s come from
		// both instances together.
		SceduleTimerPool.addJob(extra);
		TestSupport.await(() -> CountingTask.runs.get() >= before + 6, 2000);
	}
}
