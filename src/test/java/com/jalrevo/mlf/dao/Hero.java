package com.jalrevo.mlf.dao;

import com.jalrevo.mlf.domain.BaseEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A test entity keyed by heroId.
 */
public class Hero extends BaseEntity {
	private static final long serialVersionUID = 1L;

	/** Cache lifetime of every Hero, in ms */
	static long expireMillis = 60000;

	private long heroId;
	private String name;
	private int level;
	private String playerID;
	private String title;
	private List<String> items = new ArrayList<>();

	public Hero() {
	}

	Hero(long heroId, String name, int level, String playerID) {
		this.heroId = heroId;
		this.name = name;
		this.level = level;
		this.playerID = playerID;
	}

	@Override
	public Object getKey() {
		return heroId;
	}

	@Override
	public String getKeyName() {
		return "heroId";
	}

	@Override
	public void setKey(Object key) {
		heroId = (Long) key;
	}

	@Override
	public long getCacheExpiredTime() {
		return expireMillis;
	}

	/** Not the key, as in an entity that names itself */
	@Override
	public String toString() {
		return name;
	}

	String getName() {
		return name;
	}

	void setTitle(String title) {
		this.title = title;
	}

	List<String> getItems() {
		return items;
	}
}
