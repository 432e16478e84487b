/*
 * Abstract ICache base with do-nothing defaults, so a concrete cache overrides only what it
 * supports. Lookups return null, counters and nextKey return 0, deletes and setEntity(A) return
 * false, and the batch setEntity returns true. The expiry overloads drop the expiry and call the
 * plain method, and insertEntity and updateEntity route to setEntity. The serverID overloads are
 * left abstract, so every concrete subclass must provide them.
 */
package com.jalrevo.mlf.dao;

import com.jalrevo.mlf.dao.query.QueryInfo;
import com.jalrevo.mlf.domain.BaseEntity;

import java.io.Serializable;
import java.util.List;

import org.mongodb.morphia.Datastore;

/**
 * 缓存工具类的抽象适配器<br>
 * 不一定他所有的方法都要实现
 * 
 *
 */
public abstract class ICacheAdapter implements ICache {
	/**
	 * openSession and closeSession are not part of ICache; they are empty hooks for subclasses.
	 */
	public void openSession() {
	}

	public void closeSession() {
	};

	@SuppressWarnings("rawtypes")
	@Override
	public <A extends BaseEntity> A getEntity(Object key, Class<A> EntityClass) {
		return null;
	}

	@Override
	public long incr(String key) {
		return 0;
	}

	@Override
	public long incrBy(String key, long increment) {
		return 0;
	}

	@Override
	public long decr(String key) {
		return 0;
	}

	@Override
	public long decrBy(String key, long decrement) {
		return 0;
	}

	@Override
	public void set(String key, String value) {

	}

	@Override
	public void setObject(String key, Serializable obj) {

	}

	@SuppressWarnings("unchecked")
	@Override
	public <A extends Serializable> A getObject(String key, Class<A> objectClass) {
		return null;
	}

	public <A extends BaseEntity> boolean insertEntity(A entity) {
		return setEntity(entity);
	}

	@Override
	public <A extends BaseEntity> boolean setEntity(A entity) {
		// insertEntity, updateEntity and both expiry variants all end here, so overriding this one
		// method changes every one of them.
		return false;
	}

	@Override
	public <A extends BaseEntity> boolean setEntity(Iterable<A> iterable) {
		return true;
	}

	@Override
	public String getset(String key, String value) {
		return null;
	}

	@Override
	public String get(String key) {
		return null;
	}

	@Override
	public void del(String key) {

	}

	@Override
	public boolean delEntity(Object key) {
		return false;
	}

	@Override
	public void del(QueryInfo queryInfo, Class<? extends BaseEntity> entityClass) {

	}

	@Override
	public void delObject(String key) {

	}

	/**
	 * This delegates to the two-argument set, so an override of that method is used here and the
	 * expiry is ignored unless this method is overridden too.
	 */
	@Override
	public void set(String key, String value, int expireSeconds) {
		set(key, value);
	}

	@Override
	public String getset(String key, String value, int expireSeconds) {
		return getset(key, value);
	}

	@Override
	public void setObject(String key, Serializable obj, int expireSeconds) {
		setObject(key, obj);
	}

	@Override
	public <A extends BaseEntity> boolean setEntity(A entity, int expireSeconds) {
		return setEntity(entity);
	}

	@Override
	public Long expire(String key, int expireSeconds) {
		return null;
	}

	@Override
	public <A extends BaseEntity> boolean delEntity(Object key, Class<A> EntityClass) {
		return false;
	}

	@Override
	public <A extends BaseEntity> boolean delEntity(A entity) {
		return false;
	}

	@Override
	public <A extends BaseEntity> long nextKey(Class<A> entityClass) {
		return 0;
	}

	@Override
	public <A extends BaseEntity> A query(QueryInfo query, Class<A> entityClass) {
		return null;
	}

	@Override
	public <A extends BaseEntity> List<A> queryList(QueryInfo query, Class<A> entityClass) {
		return null;
	}

	@Override
	public <A extends BaseEntity> List<A> queryPage(QueryInfo query, Class<A> entityClass) {
		return null;
	}

	@Override
	public <A extends BaseEntity> long queryCount(QueryInfo query, Class<A> entityClass) {
		return 0;
	}

	@Override
	public <A extends BaseEntity> boolean updateEntity(A entity) {
		return setEntity(entity);
	}

	@Override
	public <A extends BaseEntity> boolean updateEntity(A entity, int expireSeconds) {
		// Chains updateEntity(entity), then setEntity(entity), so with no overrides it returns
		// false.
		return updateEntity(entity);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Datastore getDatastore() {
		// A subclass must override this for AbstractBaseDAO's update helpers, which call
		// createUpdateOperations on the returned Datastore.
		return null;
	}

}
