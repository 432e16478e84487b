package com.jalrevo.mlf.dao;

import com.jalrevo.mlf.dao.query.QueryInfo;
import com.jalrevo.mlf.domain.BaseEntity;

import java.util.List;

/**
 * 所有数据库访问类接口<br>
 * 他主要封装了对BaseEntity的操作逻辑。他还允许使用dao直接操作数据。<br>
 * 
 *
 * @param <T>
 */
public interface BaseDAO<T extends BaseEntity> {

    /**
     * 获取对象
     * @param key
     * @return
     */
    T getEntity(Object key);

    /**
     * 保存对象
     * @param entity
     */
    void save(T entity);
    
    /**
     * 把对象保存到指定目标服
     * @param entity
     * @param serverID
     */
    void save(T entity, String serverID);

    /**
     * 保存对象集
     * @param iterable
     */
    void save(Iterable<? extends BaseEntity> iterable);
    
    /**
     * 保存对象集 保存到指定服
     * @param iterable
     * @param serverID
     */
    void save(Iterable<? extends BaseEntity> iterable, String serverID);

    /**
     * 根据key/ID删除对象
     * @param key
     */
    void del(String key);

    /**
     * 通过key删除对象
     * @param key
     */
    boolean delEntity(Object key);

    /**
     * 删除对象
     * @param entity
     */
    void del(T entity);

    /**
     * 取下一个key/ID值
     * @return
     */
    long nextKey();

    /**
     * 查询操作
     * 
     * @param query
     * @return
     */
    T query(QueryInfo query);

    /**
     * 查询, 指定返回服
     * @param query
     * @param serverID
     * @return
     */
    T query(QueryInfo query, String serverID);

    /**
     * 查询条件查询总数
     * @param query
     * @return
     */
    long queryCount(QueryInfo query);
    
    /**
     * 查询符合条件的记录条数
     * 
     * @param query
     * @param serverID
     * @return
     */
    long queryCount(QueryInfo query, String serverID);

    
    /**
     * 根据条件查询出集合<br>
     * 注意数据量和单次分页查询大小
     * 
     * @param query
     * @return
     */
    List<T> queryList(QueryInfo query);

    /**
     * 根据条件查询集合, 指定服
     * 
     * @param query
     * @param serverID
     * @return
     */
    List<T> queryList(QueryInfo query, String serverID);

    /**
     * 数据库查询分页<br>
     * <p>
     * 根据条件查询出集合<br>
     * 注意数据量和分页查询大小
     * </p>
     * 
     * @param query
     * @return
     */
    List<T> queryPage(QueryInfo query);
    
    /**
     * 查询分页
     * 
     * @param query
     * @param serverID
     * @return
     */
    List<T> queryPage(QueryInfo query, String serverID);

}
