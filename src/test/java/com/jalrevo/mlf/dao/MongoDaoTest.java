/*
 * Runs HeroDAO against an in-memory Mongo server on a free port, with a config that makes
 * MongoCache the default cache and sets one sync write thread with an interval of 3600. start()
 * opens DBSynCache only long enough to create that thread, then takes it by reflection so tests
 * can inspect waitCommandMap and call executeWrite by hand instead of waiting. Before each test
 * every Hero matched by an empty query is deleted. After each test the static switches
 * isCacheOpen, DBSynCache.isOpen and Hero.expireMillis are reset, since they are shared by every
 * test.
 */
package com.jalrevo.mlf.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevo.mlf.dao.dbsyn.DBCommand;
import com.jalrevo.mlf.dao.dbsyn.DBSynCache;
import com.jalrevo.mlf.dao.dbsyn.DBWriteThread;
import com.jalrevo.mlf.dao.query.QueryBean;
import com.jalrevo.mlf.dao.query.QueryInfo;
import com.jalrevo.mlf.dao.query.QueryType;
import com.jalrevo.mlf.util.ConfigUtil;
import com.jalrevo.test.TestSupport;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * AbstractBaseDAO through MongoCache (default.cache.class) against mongo-java-server.
 */
class MongoDaoTest {

	/**
	 * One DAO shared by every test and the helpers.
	 */
	static HeroDAO dao;
	/**
	 * The single write thread created by DBSynCache.init, driven by hand.
	 */
	static DBWriteThread writeThread;

	@BeforeAll
	static void start() throws Exception {
		int port = TestSupport.freePort();
		// The port is chosen and written to the config before the server is bound, so ConfigUtil
		// sees the same port.
		TestSupport.writeFile("config/config.properties", "default.cache.class=com.jalrevo.mlf.dao.MongoCache",
				"cache.mongo.host=127.0.0.1", "cache.mongo.port=" + port, "cache.mongo.db.name=test",
				"db.synsave.interval=3600", "db.synsave.thrednum=1");
		ConfigUtil.init();
		new MongoServer(new MemoryBackend()).bind("127.0.0.1", port);
		dao = new HeroDAO();
		// init creates its write threads only while isOpen is true; it is switched back off so
		// saves go straight to Mongo unless a test turns syncing on.
		DBSynCache.isOpen = true;
		DBSynCache.init(); // one write thread, which then sleeps for the interval
		DBSynCache.isOpen = false;
		Field threads = DBSynCache.class.getDeclaredField("writeThreads");
		threads.setAccessible(true);
		// Index 0 is the only thread, since thrednum is 1.
		writeThread = ((DBWriteThread[]) threads.get(null))[0];
	}

	@BeforeEach
	void clean() {
		// A QueryInfo with no conditions matches every hero on the default database.
		dao.delQuery(new QueryInfo());
	}

	@AfterEach
	void switchesOff() {
		ServerDataCache.isCacheOpen = false;
		DBSynCache.isOpen = false;
		// Restores the 60000 ms default that the expiry test lowers.
		Hero.expireMillis = 60000;
	}

	static Hero hero(long id, String name, int level, String playerID) {
		Hero hero = new Hero(id, name, level, playerID);
		dao.save(hero);
		return hero;
	}

	@Test
	void saveReadDeleteAndDeleteByQuery() {
		hero(1, "ann", 3, "p1");
		assertEquals("ann", dao.getEntity(1L).getName());
		Hero again = new Hero(1, "ann2", 4, "p1");
		// Saving a hero with an existing key replaces it, so the count stays 1.
		dao.save(again);
		assertEquals(1, dao.queryCount(new QueryInfo()));
		dao.del(dao.getEntity(1L));
		assertNull(dao.getEntity(1L));

		hero(2, "bob", 1, "p1");
		hero(3, "cid", 9, "p2");
		QueryInfo low = new QueryInfo();
		// Only hero 2 (level 1) is below 5; hero 3 (level 9) survives.
		low.addQueryCondition("level", QueryType.LESSTHAN, 5);
		dao.delQuery(low);
		assertNull(dao.getEntity(2L));
		assertNotNull(dao.getEntity(3L));
	}

	static List<Long> ids(Consumer<QueryInfo> conditions) {
		// The ordering field heroId keeps the returned ids in ascending order, so results compare
		// as lists.
		QueryInfo info = new QueryInfo("heroId");
		conditions.accept(info);
		return dao.queryList(info).stream().map(h -> (Long) h.getKey()).toList();
	}

	@Test
	void queryTypesOrAndNestedAndOrderAndPage() {
		hero(1, "alpha", 1, "p1");
		hero(2, "beta", 2, "p1");
		Hero titled = new Hero(3, "gamma", 3, "p2");
		titled.setTitle("king");
		dao.save(titled);
		hero(4, "alphabet", 4, "p2");

		assertEquals(List.of(2L), ids(q -> q.addQueryCondition("name", "beta")));
		assertEquals(List.of(1L, 3L, 4L), ids(q -> q.addQueryCondition("name", QueryType.NOT_EQUAL, "beta")));
		// IS_NULL matches every hero whose title was never set, which is all but hero 3.
		assertEquals(List.of(1L, 2L, 4L), ids(q -> q.addQueryCondition("title", QueryType.IS_NULL)));
		assertEquals(List.of(3L), ids(q -> q.addQueryCondition("title", QueryType.NOT_NULL)));
		assertEquals(List.of(3L, 4L), ids(q -> q.addQueryCondition("level", QueryType.GREATERTHAN, 2)));
		assertEquals(List.of(2L, 3L, 4L), ids(q -> q.addQueryCondition("level", QueryType.GREATERTHAN_OR_EQUAL, 2)));
		assertEquals(List.of(1L), ids(q -> q.addQueryCondition("level", QueryType.LESSTHAN, 2)));
		assertEquals(List.of(1L, 2L), ids(q -> q.addQueryCondition("level", QueryType.LESSTHAN_OR_EQUAL, 2)));
		assertEquals(List.of(1L, 3L), ids(q -> q.addMultipleQueryCondition("level", QueryType.IN, 1, 3)));
		assertEquals(List.of(2L, 4L), ids(q -> q.addMultipleQueryCondition("level", QueryType.NOT_IN, 1, 3)));
		assertEquals(List.of(1L, 4L), ids(q -> q.addQueryCondition("name", QueryType.START_WITH, "alpha")));
		// END_WITH "a" matches alpha, beta and gamma but not alphabet.
		assertEquals(List.of(1L, 2L, 3L), ids(q -> q.addQueryCondition("name", QueryType.END_WITH, "a")));
		// LIKE matches the text anywhere in the name: alpha and alphabet.
		assertEquals(List.of(1L, 4L), ids(q -> q.addQueryCondition("name", QueryType.LIKE, "lph")));

		// (playerID = p1 and level = 2) or name = gamma, with level < 4
		assertEquals(List.of(2L, 3L), ids(q -> {
			QueryBean p1 = new QueryBean("playerID", "p1");
			p1.addAndQueryBean(new QueryBean("level", 2));
			q.addOrQueryBean(p1);
			q.addOrQueryCondition("name", "gamma");
			// The or-group matches hero 2 through playerID p1 with level 2 and hero 3 through the
			// name gamma; both have level below 4, so both stay.
			q.addQueryCondition("level", QueryType.LESSTHAN, 4);
		}));

		// Page 2 of size 3, ordered by level descending: alphabet(4), gamma(3), beta(2), alpha(1),
		// so the second page holds only alpha; a total of 4 rows gives 2 pages.
		QueryInfo page = new QueryInfo(2, 3, "-level");
		List<Hero> second = dao.queryPage(page);
		assertEquals(List.of("alpha"), second.stream().map(Hero::getName).toList());
		assertEquals(4, page.getTotal());
		assertEquals(2, page.getTotalPage());
		// Without a page, query returns the first row of the ordering, which is the highest level.
		assertEquals("alphabet", dao.query(new QueryInfo("-level")).getName());
	}

	@Test
	void keysCountersAndPlayerUpdates() {
		// Each entity class has its own counter starting at 10001; the anonymous DAO for KeyHolder
		// starts at 10001 as well.
		long first = dao.nextKey();
		assertEquals(first + 1, dao.nextKey());
		assertEquals(10001, first);
		assertEquals(10001, new AbstractBaseDAO<KeyHolder>() {}.nextKey());
		// Named counters start at 1 and rise by one per call, each name separately.
		assertEquals(1, dao.updateInc("logins"));
		assertEquals(2, dao.updateInc("logins"));
		assertEquals(1, dao.updateInc("kills"));

		hero(1, "ann", 1, "p1");
		hero(2, "bob", 1, "p2");
		// updateSet and updateAdd act on every hero of player p1, so bob under p2 keeps his name.
		dao.updateSet("p1", "name", "anna");
		dao.updateAdd("p1", "items", "sword");
		assertEquals("anna", dao.getEntity(1L).getName());
		assertEquals(List.of("sword"), dao.getEntity(1L).getItems());
		assertEquals("bob", dao.getEntity(2L).getName());
	}

	/** A second entity class, with its own key counter */
	static class KeyHolder extends Hero {
		private static final long serialVersionUID = 1L;
	}

	@Test
	void serverIdSavesToThatServersDatabase() {
		// A server id selects that server's database, so hero 7 is found under s2 and counted 0 on
		// the default database.
		dao.save(new Hero(7, "far", 1, "p9"), "s2");
		assertEquals("far", dao.query(byId(7), "s2").getName());
		assertNull(dao.getEntity(7L));
		assertEquals(1, dao.queryCount(byId(7), "s2"));
		assertEquals(0, dao.queryCount(byId(7)));
	}

	static QueryInfo byId(long id) {
		QueryInfo info = new QueryInfo();
		info.addQueryCondition("heroId", id);
		return info;
	}

	@Test
	void serverCacheReadsThroughKeepsDropsAndExpires() {
		// With the server cache on, reads fill the cache and later reads return the cached object.
		ServerDataCache.isCacheOpen = true;
		hero(1, "ann", 1, "p1");
		Hero cached = dao.getEntity(1L);
		// updateSet writes to the store but leaves the cached object as it was, so the same
		// instance comes back.
		dao.updateSet("p1", "name", "changed");
		assertSame(cached, dao.getEntity(1L));
		// del and delEntity remove the entry from the cache as well as from the store.
		dao.del(cached);
		assertNull(dao.getEntity(1L));
		hero(3, "cid", 1, "p1");
		assertTrue(dao.delEntity(3L));
		assertNull(dao.getEntity(3L));

		Hero kept = hero(2, "bob", 1, "p1");
		// With expiry at 1 ms and a 5 ms sleep, checkExpired evicts hero 2; with syncing on, the
		// eviction queues an OP_UPDATE for it.
		Hero.expireMillis = 1;
		DBSynCache.isOpen = true;
		sleep(5);
		ServerDataCache.checkExpired();
		assertNull(dao.getEntityOnlyByCache(2L));
		assertEquals(DBCommand.OP_UPDATE, writeThread.waitCommandMap.get(new DBCommand(DBCommand.OP_UPDATE, kept).getKey()).getOpType());
		// Flushing here leaves the shared write thread's queue empty for the other tests.
		writeThread.executeWrite();
	}

	/**
	 * Turns an interruption into an AssertionError so lambdas can sleep without a checked
	 * exception.
	 */
	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	void dbSyncQueuesMergesAndWrites() throws Exception {
		// With syncing on, save queues an OP_INSERT instead of writing, so the database holds
		// nothing until executeWrite.
		DBSynCache.isOpen = true;
		Hero hero = hero(1, "ann", 1, "p1");
		// The command key comes from the entity, so later commands for hero 1 land on the same map
		// entry.
		String key = new DBCommand(DBCommand.OP_INSERT, hero).getKey();
		assertEquals(DBCommand.OP_INSERT, writeThread.waitCommandMap.get(key).getOpType());
		assertNull(dao.getEntityFromDb(1L));
		writeThread.executeWrite();
		assertEquals("ann", dao.getEntityFromDb(1L).getName());

		// Saving an already written hero queues an update under the same key.
		dao.save(hero);
		assertEquals(DBCommand.OP_UPDATE, writeThread.waitCommandMap.get(key).getOpType());
		writeThread.executeWrite();

		// An insert followed by a delete before any write cancels out, leaving nothing queued.
		Hero fresh = hero(2, "bob", 1, "p1");
		dao.del(fresh);
		assertEquals(0, writeThread.getWaitCount());

		// A delete followed by a save of the same key merges into a single update.
		dao.del(hero);
		dao.save(new Hero(1, "ann again", 1, "p1"));
		assertEquals(DBCommand.OP_UPDATE, writeThread.waitCommandMap.get(key).getOpType());

		// The queue is flushed from another thread after a second; the assertions after stop()
		// expect it to return only with the queue empty and the write-done flag set.
		new Thread(() -> {
			sleep(1000);
			writeThread.executeWrite();
		}).start();
		DBSynCache.stop();
		assertEquals(0, writeThread.getWaitCount());
		assertTrue(writeThread.isWriteDoneFlag());
		assertEquals("ann again", dao.getEntityFromDb(1L).getName());
	}
}
