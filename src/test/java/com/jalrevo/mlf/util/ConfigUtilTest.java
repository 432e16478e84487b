/*
 * Writes a main config that names sub files through config_folder and config_props, and checks
 * that ConfigUtil answers keys from all of them. It then runs HotUpdateFileTask by hand: the first
 * run of each check type only records state, and later runs reload a changed file and call the
 * HotUpdateFileEvent with its path. Files are compared by modification time by default and by
 * digest once hotfile.check.type is md5.
 */
package com.jalrevo.mlf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrevo.mlf.event.HotUpdateFileEvent;
import com.jalrevo.mlf.timer.task.HotUpdateFileTask;
import com.jalrevo.test.TestSupport;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ConfigUtilTest {

	@Test
	void mainAndSubFilesAnswerAndChangedSubFilesAreReloaded() {
		TestSupport.writeFile("config/config.properties", "server.name=main", "config_folder=config/sub/",
				"config_props=a.properties,b.properties");
		TestSupport.writeFile("config/sub/a.properties", "a.value=1");
		TestSupport.writeFile("config/sub/b.properties", "b.value=x");
		ConfigUtil.init();
		assertEquals("main", ConfigUtil.getString("server.name"));
		assertEquals(1, ConfigUtil.getInt("a.value"));
		assertEquals("x", ConfigUtil.getString("b.value"));

		List<String> reloaded = new CopyOnWriteArrayList<>();
		ConfigUtil.setHotUpdateFileEvent(new HotUpdateFileEvent() {
			@Override
			public void reloadProperties(String filePath) {
				// The values are read inside the callback, so the recorded text shows that the
				// file was reloaded before the event was called.
				reloaded.add(filePath + "=" + ConfigUtil.getString("a.value") + "," + ConfigUtil.getString("b.value"));
			}
		});
		HotUpdateFileTask task = new HotUpdateFileTask();
		task.run(); // first look records the files' times
		TestSupport.writeFile("config/sub/a.properties", "a.value=2");
		// The time is moved 5 s ahead so the rewrite counts as a change even if it lands within
		// the file system's timestamp granularity.
		new File("config/sub/a.properties").setLastModified(System.currentTimeMillis() + 5000);
		task.run();
		assertEquals(List.of("config/sub/a.properties=2,x"), reloaded);

		ConfigUtil.setProperties("hotfile.check.type", "md5");
		task.run(); // first md5 look records the digests
		TestSupport.writeFile("config/sub/b.properties", "b.value=y");
		// Only b's content changed, and it is found by digest; a's value stays 2 from the earlier
		// reload.
		task.run();
		assertEquals("config/sub/b.properties=2,y", reloaded.get(1));
		// A run with no changes calls the event no more, so two entries remain.
		task.run();
		assertEquals(2, reloaded.size());
	}
}
