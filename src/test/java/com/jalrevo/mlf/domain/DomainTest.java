/*
 * Checks ServerInfo's consistency rule for server entries that share an id, and that KeyGenerator
 * entities compare by key alone.
 */
package com.jalrevo.mlf.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevo.mlf.exception.ServerConfigException;

import org.junit.jupiter.api.Test;

class DomainTest {

	@Test
	void sameIdMustMatchTypeHostAndPort() {
		ServerInfo server = new ServerInfo(1, 5, "127.0.0.1", 9000);
		// The second argument is the id: entries with different ids are simply different, while
		// entries with the same id but a different first argument, host or port raise
		// ServerConfigException.
		assertFalse(server.notEquals(new ServerInfo(1, 5, "127.0.0.1", 9000)));
		assertTrue(server.notEquals(new ServerInfo(1, 6, "127.0.0.2", 9001)));
		assertThrows(ServerConfigException.class, () -> server.notEquals(new ServerInfo(2, 5, "127.0.0.1", 9000)));
		assertThrows(ServerConfigException.class, () -> server.notEquals(new ServerInfo(1, 5, "127.0.0.2", 9000)));
		assertThrows(ServerConfigException.class, () -> server.notEquals(new ServerInfo(1, 5, "127.0.0.1", 9001)));
		assertEquals("127.0.0.1:9000", server.getAddress());
	}

	@Test
	void entitiesAreEqualByKey() {
		KeyGenerator a = new KeyGenerator();
		a.setKey("player");
		KeyGenerator b = new KeyGenerator();
		b.setKey("player");
		// Advancing b's counter does not affect equality, which uses the key only; one nextId call
		// leaves getNextId at 10001.
		b.nextId();
		KeyGenerator c = new KeyGenerator();
		c.setKey("guild");
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertNotEquals(a, c);
		// An entity never equals a plain String, even one with the same text as its key.
		assertNotEquals(a, "player");
		assertEquals("player", a.toString());
		assertEquals(10001, b.getNextId());
	}
}
