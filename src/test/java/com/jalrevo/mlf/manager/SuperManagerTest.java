/*
 * Uses the mgr package, whose FlakyManager fails on build or init while its static flags are set,
 * and checks that either failure reaches the caller as ServerConfigException and that a retry
 * after clearing the flag succeeds.
 */
package com.jalrevo.mlf.manager;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevo.mlf.exception.ServerConfigException;
import com.jalrevo.mlf.util.ConfigUtil;
import com.jalrevo.test.TestSupport;

import mgr.FlakyManager;

import org.junit.jupiter.api.Test;

class SuperManagerTest {

	@Test
	void aManagerThatFailsToBuildOrInitFailsTheCall() {
		TestSupport.writeFile("config/config.properties", "base.package=mgr");
		ConfigUtil.init();
		// The flags are static, so each is cleared right after its failure check, before the next
		// call.
		FlakyManager.failBuild = true;
		assertThrows(ServerConfigException.class, SuperManager::buildMangers);
		FlakyManager.failBuild = false;
		SuperManager.buildMangers();
		FlakyManager.failInit = true;
		assertThrows(ServerConfigException.class, SuperManager::initMangers);
		FlakyManager.failInit = false;
		SuperManager.initMangers();
		assertTrue(SuperManager.getManager("FlakyManager") instanceof FlakyManager);
	}
}
