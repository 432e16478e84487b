/*
 * Stand-in for the game's GM manager, which is not part of this project: small GM commands on
 * the players' gold, kept in memory.
 */
package com.jalrevo.game;

import com.jalrevo.mlf.annotation.Manager;
import com.jalrevo.mlf.domain.IManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Manager(name = "GMManager")
public class GMManager implements IManager {

	private final Map<Long, Long> gold = new ConcurrentHashMap<>();

	@Override
	public void baseInit() {
	}

	@Override
	public void init() {
	}

	@Override
	public void afterInit() {
	}

	/**
	 * Gives the player gold; answers the player's new total.
	 */
	public long addGold(long playerId, int amount) {
		return gold.merge(playerId, (long) amount, Long::sum);
	}

	public long getGold(long playerId) {
		return gold.getOrDefault(playerId, 0L);
	}
}
