/*
 * Generic data access base that sends reads, writes and deletes for one entity class through a
 * shared ICache. Two optional layers are switched by static flags. ServerDataCache is an
 * in-process entity store that is checked before the database. DBSynCache receives DBCommand
 * objects through addDbCommand instead of this class writing to the database straight away. Reads
 * fill the server cache on a miss, and the single-entity saves and del(T) keep it in step. The
 * query, count, serverID and batch methods pass directly to the ICache.
 */
package com.jalrevo.mlf.dao;

import com.jalrevo.mlf.dao.dbsyn.DBCommand;
import com.jalrevo.mlf.dao.dbsyn.DBSynCache;
import com.jalrevo.mlf.dao.query.QueryInfo;
import com.jalrevo.mlf.domain.BaseEntity;

import java.lang.reflect.ParameterizedType;
import java.util.List;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.query.UpdateOperations;

/**
 * 所有数据库访问类接口<br>
 * 他主要封装了对BaseEntity的操作逻辑。
 * 
 *
 * @param <T>
 */
public abstract class AbstractBaseDAO<T extends BaseEntity> implements BaseDAO<T> {

    /**
     * cache对象
     */
    protected ICache cache = null;
    /**
     * 实体类
     */
    protected Class<T> poClass;

    /**
     * The subclass must bind T directly, as in FooDAO extends AbstractBaseDAO<Foo>. A class
     * extending FooDAO has a plain Class as its generic superclass, so the ParameterizedType cast
     * throws. The cache is taken from CacheFactory, which hands the same instance to every DAO
     * that uses the default class name.
     */
    @SuppressWarnings("unchecked")
    public AbstractBaseDAO() {
        // 获取缓存的实例
        this.cache = CacheFactory.getICache();
        // 获取实体的类型
        this.poClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
    }

    /**
     * 获取实体类
     * 
     * @return 实体类
     */
    public Class<T> getEntityClass() {
        return poClass;
    }

    /**
     * 获取对象,根据key和serverID获取
     * 
     * @param key
     * @return
     */
    @Deprecated
    public T getEntity(String key, String serverID) {
        if (key == null) {
            throw new IllegalArgumentException("非法的destination，必须不等于0");
        }
        try {
            return cache.getEntity(key, this.poClass, serverID);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("读取数据异常:" + e.getMessage());
        }
    }

    /**
     * 获取对象
     * 
     * @param key
     * @return
     */
    public T getEntityOnlyByCache(Object key) {
        if (ServerDataCache.isCacheOpen) {

            // The database is never consulted: the result is null when the server cache is off or
            // holds no entry for the key.
            return (T) ServerDataCache.getEntity(poClass, key);
        }
        return null;
    }

    /**
     * 将ServerDataCache的数据存回数据库
     * 
     * @param key
     */
    public void saveEntityOnlyByCache(Object key) {
        // Nothing is written when the cache is off or the key has no entry. A found entity is
        // written straight to the database through saveEntity2Db, bypassing DBSynCache.
        if (ServerDataCache.isCacheOpen) {

            Object o = ServerDataCache.getEntity(poClass, key);
            if (o != null) {
                saveEntity2Db((T) o);
            }
        }
    }

    /**
     * 获取一个BaseEntity<br>
     * 服务器缓存打开时先从ServerDataCache读取。
     */
    @Override
    public T getEntity(Object key) {
        // Read-through: a first call for a key misses, loads from the database and stores the
        // result; a second call returns the stored object. A null result is not stored, so each
        // lookup of an absent key reaches the database.
        if (ServerDataCache.isCacheOpen) {

            // 先从serverCache中读取
            T data = (T) ServerDataCache.getEntity(poClass, key);
            if (data == null) {
                data = getEntityFromDb(key);
                // 有数据，加入服务器缓存
                if (data != null) {
                    ServerDataCache.putEntity(poClass, key, data);
                }
            }
            return data;
        } else {
            return getEntityFromDb(key);
        }
    }

    /**
     * 从数据库获取一个BaseEntity
     */
    public T getEntityFromDb(Object key) {
        return cache.getEntity(key, this.poClass);
    }

    @Override
    public void save(T entity) {
        // A null or empty id gets a fresh ObjectId before the command is built, so the INSERT
        // command carries the id; otherwise it is an UPDATE. The server cache is then refreshed,
        // so reads see the new state before the queued command runs.
        if (DBSynCache.isOpen) {
            byte opType = DBCommand.OP_UPDATE;
            if (entity.get_id() == null || entity.get_id().toString().length() == 0) {
                entity.set_id(new ObjectId());
                opType = DBCommand.OP_INSERT;
            }
            DBSynCache.addDbCommand(createDBCommand(opType, entity));
            // 更新服务器缓存的数据
            add2ServerCache(entity);
        } else {
            saveEntity2Db(entity);
        }
    }

    /**
     * 将对象保存到数据库和服务器缓存。
     */
    public void saveEntity2Db(T entity) {
        // 更新服务器缓存的数据
        add2ServerCache(entity);
        // 保存到db
        saveEntity2DbOnly(entity);
    }

    /**
     * 将对象存到数据库
     */
    public void saveEntity2DbOnly(T entity) {
        // Leaves ServerDataCache untouched.
        cache.setEntity(entity);
    }

    /**
     * 把对象设置到服务缓存
     */
    public void add2ServerCache(T entity) {
        // 判断服务缓存是否打开
        if (ServerDataCache.isCacheOpen) {
            // 把值设置到服务缓存
            ServerDataCache.putEntity(this.poClass, entity.getKey(), entity);
        }
    }

    /**
     * 把对象保存到指定服务集群
     * 
     * @param entity
     * @param serverID
     */
    @Override
    public void save(T entity, String serverID) {
        // This and the batch overloads below skip both ServerDataCache and DBSynCache.
        cache.setEntity(entity, serverID);
    }

    @Override
    public void save(Iterable<? extends BaseEntity> iterable) {
        cache.setEntity(iterable);
    }

    @Override
    public void save(Iterable<? extends BaseEntity> iterable, String serverID) {
        cache.setEntity(iterable, serverID);
    }

    @Override
    public void del(String key) {
        // Only the ICache is called; no ServerDataCache entry is removed.
        cache.del(key);
    }

    @Override
    public boolean delEntity(Object key) {
        // The server cache copy goes too, so a later getEntity does not return the deleted entity.
        if (ServerDataCache.isCacheOpen) {
            ServerDataCache.removeEntity((BaseEntity) ServerDataCache.getEntity(poClass, key));
        }
        return cache.delEntity(key, poClass);
    }

    @Override
    public void del(T entity) {
        // delete from srever cache
        if (ServerDataCache.isCacheOpen) {
            // The cached copy is dropped whether or not DBSynCache is open; then the delete is
            // either queued as OP_DEL or run at once.
            ServerDataCache.removeEntity(entity);
        }
        if (DBSynCache.isOpen) {
            DBSynCache.addDbCommand(createDBCommand(DBCommand.OP_DEL, entity));
        } else {
            // 删除数据库
            cache.delEntity(entity);
        }
    }

    /**
     * query删除
     * 
     * @param queryInfo
     */
    public void delQuery(QueryInfo queryInfo) {
        // Cached copies of the entities matched by the query are not removed from ServerDataCache
        // here.
        cache.del(queryInfo, poClass);
    }

    /**
     * 根据query 在指定serverID 删除数据
     * 
     * @param queryInfo
     * @param serverID
     */
    public void delQuery(QueryInfo queryInfo, String serverID) {
        cache.del(queryInfo, poClass, serverID);
    }

    public void update() {

    }

    @Override
    public long nextKey() {
        return cache.nextKey(poClass);
    }

    @Override
    public T query(QueryInfo query) {
        return cache.query(query, this.poClass);
    }

    @Override
    public T query(QueryInfo query, String serverID) {
        return cache.query(query, this.poClass, serverID);
    }

    @Override
    public long queryCount(QueryInfo query) {
        return cache.queryCount(query, this.poClass);
    }

    @Override
    public long queryCount(QueryInfo query, String serverID) {
        return cache.queryCount(query, this.poClass, serverID);
    }

    @Override
    public List<T> queryList(QueryInfo query) {
        return cache.queryList(query, this.poClass);
    }

    @Override
    public List<T> queryList(QueryInfo query, String serverID) {
        return cache.queryList(query, this.poClass, serverID);
    }

    @Override
    public List<T> queryPage(QueryInfo query) {
        return cache.queryPage(query, this.poClass);
    }

    @Override
    public List<T> queryPage(QueryInfo query, String serverID) {
        return cache.queryPage(query, this.poClass, serverID);
    }

    /**
     * 按playerID设置单玩家玩法数据的字段
     * 
     * @param playerID
     * @param expiredField
     * @param newValue
     */
    public void updateSet(String playerID, String expiredField, Object newValue) {
        // Morphia's update applies the set to the documents whose playerID equals the argument, so
        // the entity class needs a playerID field. ServerDataCache is not touched, so a copy held
        // there keeps the old value.
        UpdateOperations<T> wrapper = getUpdateOperationWrapper();
        // 设置被更新的字段
        wrapper.set(expiredField, newValue);
        // 根据playerID字段，查询被更新的实体
        cache.getDatastore().update(cache.getDatastore().createQuery(poClass).field("playerID").equal(playerID),
                wrapper);
    }

    /**
     * 按playerID向单玩家玩法数据的字段添加值
     * 
     * @param playerID
     * @param expiredField
     * @param newValue
     */
    public void updateAdd(String playerID, String expiredField, Object newValue) {
        // Same filter as updateSet, but Morphia's add puts newValue into the array field named
        // expiredField instead of replacing it.
        UpdateOperations<T> wrapper = getUpdateOperationWrapper();
        // 设置被更新的字段
        wrapper.add(expiredField, newValue);
        // 根据playerID字段，查询被更新的实体
        cache.getDatastore().update(cache.getDatastore().createQuery(poClass).field("playerID").equal(playerID),
                wrapper);
    }

    /**
     * increase the value of key by 1
     * 
     * @param key
     * @return
     */
    public long updateInc(String key) {
        // Increments the ICache counter stored under this key string, not a field of the entity.
        return cache.incr(key);
    }

    public UpdateOperations<T> getUpdateOperationWrapper() {
        Datastore datastore = this.cache.getDatastore();
        // Needs getDatastore to return a live Datastore.
        return datastore.createUpdateOperations(poClass);
    }

    /**
     * 构建一个命令执行对象
     * 
     * @param opType
     * @param entity
     * @return
     */
    private DBCommand createDBCommand(byte opType, BaseEntity entity) {
        // The command holds the op type and the entity object that DBSynCache later acts on.
        return new DBCommand(opType, entity);
    }

}
