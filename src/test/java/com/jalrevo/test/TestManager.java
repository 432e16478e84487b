package com.jalrevo.test;

import com.jalrevo.mlf.annotation.Manager;
import com.jalrevo.mlf.domain.IManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A @Manager that records its life cycle calls and the local calls it runs.
 */
@Manager(name = "TestManager")
public class TestManager implements IManager {

	public static final List<String> calls = new CopyOnWriteArrayList<>();

	@Override
	public void baseInit() {
		calls.add("baseInit");
	}

	@Override
	public void init() {
		calls.add("init");
	}

	@Override
	public void afterInit() {
		calls.add("afterInit");
	}

	public int add(int a, long b) {
		calls.add("add " + a + " " + b + " on " + Thread.currentThread().getName());
		return (int) (a + b);
	}
}
