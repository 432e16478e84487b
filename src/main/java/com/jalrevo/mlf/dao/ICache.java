package com.jalrevo.mlf.dao;

import com.jalrevo.mlf.dao.query.QueryInfo;
import com.jalrevo.mlf.domain.BaseEntity;

import java.io.Serializable;
import java.util.List;

import org.mongodb.morphia.Datastore;

/**
 * 所有缓存工具类的接口
 * 
 *
 */
public interface ICache {

	/*
	 * Object entry
	 */
	/**
	 * 获取缓存对象
	 * 
	 * @param <A>
	 *            A 对象类型
	 * @param key
	 *            键
	 * @param EntityClass
	 *            class
	 * @return 缓存对象 可能为null
	 */
	@SuppressWarnings("rawtypes")
	public <A extends BaseEntity> A getEntity(Object key, Class<A> EntityClass);

	/**
	 * Same lookup as getEntity(key, class), directed at the server named by serverID. The
	 * deprecated AbstractBaseDAO.getEntity(String, String) uses it.
	 */
	@SuppressWarnings("rawtypes")
	public <A extends BaseEntity> A getEntity(Object key, Class<A> EntityClass, String serverID);

	/**
	 * 以key索引，递增1并返回结果
	 * 
	 * @param key
	 * 
	 * @return 递增后的值
	 */
	public long incr(String key);

	/**
	 * 以key索引，递增相应值并返回结果
	 * 
	 * @param key
	 * @param increment
	 * 
	 * @return 递增后的值
	 */
	public long incrBy(String key, long increment);

	/**
	 * 以key 减1
	 * 
	 * @param key
	 * 
	 * @return 递减后的值
	 */
	public long decr(String key);

	/**
	 * 以key索引，递减相应值并返回结果
	 * 
	 * @param key
	 * @param decrement
	 * 
	 * @return 递减后的值
	 */
	public long decrBy(String key, long decrement);

	/*
	 * 写一个普通对象
	 */
	/**
	 * 设置对象
	 * 
	 * @param key
	 *            键
	 * @param value
	 *            String对象
	 */
	public void set(String key, String value);

	/**
	 * 设置对象
	 * 
	 * @param key
	 *            键
	 * @param obj
	 *            Serializable对象
	 */
	public void setObject(String key, Serializable obj);

	/**
	 * 获取对象
	 * 
	 * @param key
	 *            键
	 * @param objectClass
	 *            类
	 * @return 对象，对象可能为null
	 */
	public <A extends Serializable> A getObject(String key, Class<A> objectClass);

	/**
	 * Saves one entity. AbstractBaseDAO ignores the returned boolean.
	 */
	public <A extends BaseEntity> boolean setEntity(A entity);

	/**
	 * Saves one entity to the server named by serverID. ICacheAdapter leaves this abstract, so
	 * concrete caches must implement it.
	 */
	public <A extends BaseEntity> boolean setEntity(A entity, String serverID);

	/**
	 * 批量保存
	 * 
	 * @param <A>
	 * @param iterable
	 * @return
	 */
	public <A extends BaseEntity> boolean setEntity(Iterable<A> iterable);

	/**
	 * 批量保存到指定服
	 * 
	 * @param <A>
	 * @param iterable
	 * @param serverID
	 * @return
	 */
	public <A extends BaseEntity> boolean setEntity(Iterable<A> iterable, String serverID);

	/**
	 * 更新一个entity
	 * 
	 * @param <A>
	 * @param entity
	 * @return
	 */
	public <A extends BaseEntity> boolean updateEntity(A entity);

	/**
	 * 更新一个字段，并返回原对象
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public String getset(String key, String value);

	/**
	 * 根据key获取一个字符串
	 * 
	 * @param key
	 * @return 此key索引的数据库对象
	 */
	public String get(String key);

	/**
	 * 删除key对应的value
	 * 
	 * @param key
	 */
	public void del(String key);

	/**
	 * 删除key对应的entity
	 * 
	 * @param key
	 */
	public boolean delEntity(Object key);

	/**
	 * 删除某一个key对应的Entity
	 * 
	 * @param key
	 * @param EntityClass
	 * @return
	 */
	public <A extends BaseEntity> boolean delEntity(Object key, Class<A> EntityClass);

	/**
	 * Deletes by entity. AbstractBaseDAO.del(T) calls it directly when DB sync is closed.
	 */
	public <A extends BaseEntity> boolean delEntity(A entity);

	/**
	 * Deletes by string key, separately from del(String) and delEntity(Object).
	 */
	public void delObject(String key);

	/**
	 * 根据querry条件删除相应条数
	 * 
	 * @param queryInfo
	 * @param entityClass
	 */
	public void del(QueryInfo queryInfo, Class<? extends BaseEntity> entityClass);

	/**
	 * 根据Querry条件删除对应条数 根据serverID 找相应服
	 * 
	 * @param queryInfo
	 * @param entityClass
	 * @param serverID
	 */
	public void del(QueryInfo queryInfo, Class<? extends BaseEntity> entityClass, String serverID);

	/**
	 * 设置一个字符串
	 * 
	 * @param key
	 *            键值
	 * @param expireSeconds
	 *            失效时间描述
	 */
	public void set(String key, String value, int expireSeconds);

	/**
	 * In ICacheAdapter, expireSeconds is dropped and the call forwards to getset(key, value).
	 */
	public String getset(String key, String value, int expireSeconds);

	/**
	 * In ICacheAdapter, expireSeconds is dropped and the call forwards to setObject(key, obj).
	 */
	public void setObject(String key, Serializable obj, int expireSeconds);

	/**
	 * In ICacheAdapter, expireSeconds is dropped and the call forwards to setEntity(entity).
	 */
	public <A extends BaseEntity> boolean setEntity(A entity, int expireSeconds);

	/**
	 * In ICacheAdapter, the call forwards to updateEntity(entity), which in turn calls setEntity.
	 */
	public <A extends BaseEntity> boolean updateEntity(A entity, int expireSeconds);

	/**
	 * 设置失效时间
	 * 
	 * @param key
	 *            key值
	 * @param expireSeconds
	 *            失效时间描述
	 * @return
	 */
	public Long expire(String key, int expireSeconds);

	/**
	 * Next key value for the entity class; AbstractBaseDAO.nextKey delegates here. ICacheAdapter
	 * returns 0.
	 */
	public <A extends BaseEntity> long nextKey(Class<A> entityClass);

	/**
	 * 查询相应Entity 单个对象
	 *
	 * @param query
	 * @param entityClass
	 * @param <A>
	 * @return
	 */
	public <A extends BaseEntity> A query(QueryInfo query, Class<A> entityClass);

	/**
	 * 查询指定服数据
	 * 
	 * @param query
	 * @param entityClass
	 * @param serverID
	 * @return
	 */
	public <A extends BaseEntity> A query(QueryInfo query, Class<A> entityClass, String serverID);

	/**
	 * 根据querry条件查询Entity总数
	 * 
	 * @param query
	 *            查询条件
	 * @param entityClass
	 *            实体类
	 * @return
	 */
	public <A extends BaseEntity> long queryCount(QueryInfo query, Class<A> entityClass);

	/**
	 * 查询指定服数据总条数
	 * 
	 * @param query
	 * @param entityClass
	 * @param serverID
	 * @return
	 */
	public <A extends BaseEntity> long queryCount(QueryInfo query, Class<A> entityClass, String serverID);

	/**
	 * Not paged: the result size is bounded only by the query itself.
	 */
	public <A extends BaseEntity> List<A> queryList(QueryInfo query, Class<A> entityClass);

	/**
	 * 查询指定服
	 * 
	 * @param query
	 * @param entityClass
	 * @param serverID
	 * @return
	 */
	public <A extends BaseEntity> List<A> queryList(QueryInfo query, Class<A> entityClass, String serverID);

	/**
	 * 查询相应Entity 列表
	 *
	 * @param query
	 * @param entityClass
	 * @param <A>
	 * @return
	 */
	public <A extends BaseEntity> List<A> queryPage(QueryInfo query, Class<A> entityClass);

	/**
	 * 分页查询指定服
	 * 
	 * @param query
	 * @param entityClass
	 * @param serverID
	 * @return
	 */
	public <A extends BaseEntity> List<A> queryPage(QueryInfo query, Class<A> entityClass, String serverID);

	/**
	 * 获取Mongodb
	 * 
	 * @return
	 */
	@SuppressWarnings("deprecation")
	Datastore getDatastore();

}
