/*
 * Stores and finds BaseEntity objects in MongoDB through Morphia, with one client shared by the
 * default database and by per-server databases opened on first use. Each key lookup, save and
 * delete builds a raw filter on the entity's key field, and save reuses a stored document's _id so
 * each key keeps one document. QueryInfo conditions become a nested $and/$or filter document
 * through toQuery, toFilter and condition, and the get, count, list and page methods run on that
 * filter. KeyGenerator documents in the default database hold named counters that incr raises in
 * the database and nextKey creates on first use.
 */
package com.jalrevo.mlf.dao;

import com.jalrevo.mlf.constant.MongodbKey;
import com.jalrevo.mlf.dao.query.QueryBean;
import com.jalrevo.mlf.dao.query.QueryInfo;
import com.jalrevo.mlf.domain.BaseEntity;
import com.jalrevo.mlf.domain.BaseEntityManager;
import com.jalrevo.mlf.domain.KeyGenerator;
import com.jalrevo.mlf.util.ConfigUtil;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.mongodb.morphia.AdvancedDatastore;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.Morphia;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;

/**
 * The MongoDB cache (Morphia over mongo-java-driver), set up from the MongodbKey settings.
 * Entities are found by their key field (BaseEntityManager.getEntityKeyName); a serverID names
 * that server's own database, "dbname_serverID".
 */
public class MongoCache extends ICacheAdapter {

	/**
	 * Shared by the default datastore and every per-server datastore, so all of them use this one
	 * connection pool.
	 */
	private final MongoClient client;
	/**
	 * One mapper for all datastores, so the entity package mapped in the constructor applies to
	 * the per-server databases too.
	 */
	private final Morphia morphia = new Morphia();
	private final String dbName;
	private final Datastore datastore;
	/**
	 * Per-server datastores by serverID, created on first use by datastore(String) and kept for
	 * the life of this cache.
	 */
	private final Map<String, Datastore> serverDatastores = new ConcurrentHashMap<>();

	public MongoCache() {
		String host = ConfigUtil.getString(MongodbKey.DB_MONGO_HOST.getKey(), "127.0.0.1");
		int port = ConfigUtil.getInt(MongodbKey.DB_MONGO_PORT.getKey(), 27017);
		dbName = ConfigUtil.getString(MongodbKey.DB_MONGO_DBNAME.getKey(), "game");
		// When the flag is true, reads may go to secondaries; otherwise every read goes to the
		// primary.
		MongoClientOptions options = MongoClientOptions.builder()
				.connectionsPerHost(ConfigUtil.getInt(MongodbKey.DB_CONNECTIONS_PER_HOST.getKey(), 100))
				.readPreference(ConfigUtil.getBoolean(MongodbKey.DB_MONGO_SECONDARY_PREFERRED.getKey())
						? ReadPreference.secondaryPreferred() : ReadPreference.primary())
				.build();
		String user = ConfigUtil.getString(MongodbKey.DB_MONGO_USERNAME.getKey());
		// An empty user counts as none, so credentials are sent only for a non-empty name.
		if (user == null || user.isEmpty()) {
			client = new MongoClient(new ServerAddress(host, port), options);
		} else {
			String password = ConfigUtil.getString(MongodbKey.DB_MONGO_PASSWORD.getKey(), "");
			// The credential is checked against the auth database, which defaults to the main
			// database; a missing password becomes an empty one.
			String authDb = ConfigUtil.getString(MongodbKey.DB_MONGO_AUTH_DATABASE.getKey(), dbName);
			client = new MongoClient(new ServerAddress(host, port),
					MongoCredential.createCredential(user, authDb, password.toCharArray()), options);
		}
		String entityPackage = ConfigUtil.getString(MongodbKey.DB_MONGO_CAHCE_ENTITY.getKey());
		// Only when a package is configured are its entity classes mapped up front.
		if (entityPackage != null && !entityPackage.isEmpty()) {
			morphia.mapPackage(entityPackage);
		}
		datastore = morphia.createDatastore(client, dbName);
	}

	@Override
	public Datastore getDatastore() {
		return datastore;
	}

	private Datastore datastore(String serverID) {
		// computeIfAbsent keeps one datastore per serverID even under concurrent calls; with
		// dbName game and serverID 7 the database is game_7.
		return serverDatastores.computeIfAbsent(serverID, id -> morphia.createDatastore(client, dbName + "_" + id));
	}

	/**
	 * A raw filter {keyField: key} on the entity's key field rather than its _id; createQuery with
	 * a filter document is on AdvancedDatastore, hence the cast.
	 */
	private <A extends BaseEntity> Query<A> byKey(Datastore ds, Object key, Class<A> entityClass) {
		return ((AdvancedDatastore) ds).createQuery(entityClass,
				new BasicDBObject(BaseEntityManager.getEntityKeyName(entityClass), key));
	}

	@Override
	public <A extends BaseEntity> A getEntity(Object key, Class<A> entityClass) {
		// get returns the first matching document, or null when no document has the key.
		return byKey(datastore, key, entityClass).get();
	}

	@Override
	public <A extends BaseEntity> A getEntity(Object key, Class<A> entityClass, String serverID) {
		return byKey(datastore(serverID), key, entityClass).get();
	}

	@Override
	public <A extends BaseEntity> boolean setEntity(A entity) {
		return save(datastore, entity);
	}

	@Override
	public <A extends BaseEntity> boolean setEntity(A entity, String serverID) {
		return save(datastore(serverID), entity);
	}

	@Override
	public <A extends BaseEntity> boolean setEntity(Iterable<A> iterable) {
		return saveAll(datastore, iterable);
	}

	@Override
	public <A extends BaseEntity> boolean setEntity(Iterable<A> iterable, String serverID) {
		return saveAll(datastore(serverID), iterable);
	}

	private boolean saveAll(Datastore ds, Iterable<? extends BaseEntity> iterable) {
		// Each entity is looked up and saved on its own, so a failure partway leaves the earlier
		// ones saved; the result is true whenever no exception is thrown.
		iterable.forEach(entity -> save(ds, entity));
		return true;
	}

	/**
	 * The entity takes the _id stored under its key, so a key has one document.
	 */
	private boolean save(Datastore ds, BaseEntity entity) {
		// Without copying the stored _id, an entity built fresh for an existing key would be
		// inserted as a second document instead of replacing the first.
		BaseEntity stored = byKey(ds, entity.getKey(), entity.getClass()).get();
		if (stored != null) {
			entity.set_id(stored.get_id());
		}
		ds.save(entity);
		return true;
	}

	/**
	 * Removes the counter that incr counts under key.
	 */
	@Override
	public void del(String key) {
		// Counters live only in the default database, and the key is matched against
		// KeyGenerator's key field.
		datastore.delete(byKey(datastore, key, KeyGenerator.class));
	}

	@Override
	public <A extends BaseEntity> boolean delEntity(Object key, Class<A> entityClass) {
		// getN is the number of removed documents, so false means no document had the key.
		return datastore.delete(byKey(datastore, key, entityClass)).getN() > 0;
	}

	@Override
	public <A extends BaseEntity> boolean delEntity(A entity) {
		return delEntity(entity.getKey(), entity.getClass());
	}

	@Override
	public void del(QueryInfo queryInfo, Class<? extends BaseEntity> entityClass) {
		// A QueryInfo with no conditions gives the empty filter, which deletes every document of
		// the class.
		datastore.delete(toQuery(datastore, queryInfo, entityClass));
	}

	@Override
	public void del(QueryInfo queryInfo, Class<? extends BaseEntity> entityClass, String serverID) {
		Datastore ds = datastore(serverID);
		ds.delete(toQuery(ds, queryInfo, entityClass));
	}

	/**
	 * Counts on from KeyGenerator's start, one counter per entity class.
	 */
	@Override
	public synchronized <A extends BaseEntity> long nextKey(Class<A> entityClass) {
		// synchronized keeps two threads of this cache from both finding no counter and saving
		// two; the counter is saved before incr, so its starting value comes from KeyGenerator.
		if (byKey(datastore, entityClass.getName(), KeyGenerator.class).count() == 0) {
			KeyGenerator generator = new KeyGenerator();
			generator.setKey(entityClass.getName());
			datastore.save(generator);
		}
		return incr(entityClass.getName());
	}

	@Override
	public long incr(String key) {
		// With oldVersion false the document after the $inc is returned, and createIfMissing
		// upserts it: a counter at 41 returns 42, and a missing key is created with nextId 1.
		return datastore.findAndModify(byKey(datastore, key, KeyGenerator.class),
				datastore.createUpdateOperations(KeyGenerator.class).inc("nextId"), false, true).getNextId();
	}

	@Override
	public <A extends BaseEntity> A query(QueryInfo query, Class<A> entityClass) {
		return toQuery(datastore, query, entityClass).get();
	}

	@Override
	public <A extends BaseEntity> A query(QueryInfo query, Class<A> entityClass, String serverID) {
		return toQuery(datastore(serverID), query, entityClass).get();
	}

	@Override
	public <A extends BaseEntity> long queryCount(QueryInfo query, Class<A> entityClass) {
		return toQuery(datastore, query, entityClass).count();
	}

	@Override
	public <A extends BaseEntity> long queryCount(QueryInfo query, Class<A> entityClass, String serverID) {
		return toQuery(datastore(serverID), query, entityClass).count();
	}

	@Override
	public <A extends BaseEntity> List<A> queryList(QueryInfo query, Class<A> entityClass) {
		return queryList(datastore, query, entityClass);
	}

	@Override
	public <A extends BaseEntity> List<A> queryList(QueryInfo query, Class<A> entityClass, String serverID) {
		return queryList(datastore(serverID), query, entityClass);
	}

	private <A extends BaseEntity> List<A> queryList(Datastore ds, QueryInfo query, Class<A> entityClass) {
		FindOptions options = new FindOptions();
		// A limit of zero or less sets none, so every match is returned.
		if (query.getLimit() > 0) {
			options.limit(query.getLimit());
		}
		return toQuery(ds, query, entityClass).asList(options);
	}

	@Override
	public <A extends BaseEntity> List<A> queryPage(QueryInfo query, Class<A> entityClass) {
		return queryPage(datastore, query, entityClass);
	}

	@Override
	public <A extends BaseEntity> List<A> queryPage(QueryInfo query, Class<A> entityClass, String serverID) {
		return queryPage(datastore(serverID), query, entityClass);
	}

	private <A extends BaseEntity> List<A> queryPage(Datastore ds, QueryInfo query, Class<A> entityClass) {
		Query<A> q = toQuery(ds, query, entityClass);
		// The count runs on the same filter before the page is read, and the total goes into the
		// caller's QueryInfo so it can work out its page count.
		query.setTotal(q.count());
		query.initTotalPage();
		// Pages count from 1: page 3 with size 20 skips 40 documents and returns at most 20.
		return q.asList(new FindOptions().skip((query.getPage() - 1) * query.getSize()).limit(query.getSize()));
	}

	/**
	 * The AND list (each bean with its AND beans) and the OR list, both must hold; order as
	 * QueryInfo gives it ("-field" for descending).
	 */
	private <A> Query<A> toQuery(Datastore ds, QueryInfo info, Class<A> entityClass) {
		// Every condition lands in one $and list; with none the filter is {} and matches every
		// document.
		BasicDBList and = new BasicDBList();
		for (QueryBean bean : info.getQueryList()) {
			and.add(toFilter(bean));
		}
		if (!info.getOrQueryList().isEmpty()) {
			BasicDBList or = new BasicDBList();
			for (QueryBean bean : info.getOrQueryList()) {
				or.add(toFilter(bean));
			}
			// The OR beans become a single $or element of the AND list, so at least one of them
			// must hold as well as every AND bean.
			and.add(new BasicDBObject("$or", or));
		}
		Query<A> query = ((AdvancedDatastore) ds).createQuery(entityClass,
				and.isEmpty() ? new BasicDBObject() : new BasicDBObject("$and", and));
		if (info.getOrder() != null && !info.getOrder().isEmpty()) {
			query.order(info.getOrder());
		}
		return query;
	}

	private DBObject toFilter(QueryBean bean) {
		// Each bean becomes {field: condition}; its own AND beans are nested recursively, to any
		// depth.
		DBObject filter = new BasicDBObject(bean.getField(), condition(bean));
		if (bean.getAndQueryBean() == null || bean.getAndQueryBean().isEmpty()) {
			return filter;
		}
		BasicDBList all = new BasicDBList();
		all.add(filter);
		for (QueryBean andBean : bean.getAndQueryBean()) {
			all.add(toFilter(andBean));
		}
		return new BasicDBObject("$and", all);
	}

	private Object condition(QueryBean bean) {
		Object value = bean.getValue();
		switch (bean.getQueryType()) {
		case NOT_EQUAL:
			return new BasicDBObject("$ne", value);
		case IS_NULL:
			// The filter {field: null} matches both a null value and a missing field.
			return null;
		case NOT_NULL:
			// $ne null leaves out both null values and missing fields.
			return new BasicDBObject("$ne", null);
		case GREATERTHAN:
			return new BasicDBObject("$gt", value);
		case GREATERTHAN_OR_EQUAL:
			return new BasicDBObject("$gte", value);
		case LESSTHAN:
			return new BasicDBObject("$lt", value);
		case LESSTHAN_OR_EQUAL:
			return new BasicDBObject("$lte", value);
		case IN:
			// IN and NOT_IN read the bean's collection from getQueryValue, not getValue.
			return new BasicDBObject("$in", bean.getQueryValue());
		case NOT_IN:
			return new BasicDBObject("$nin", bean.getQueryValue());
		case START_WITH:
			// Pattern.quote makes the value literal, so a.b matches only the text a.b; the driver
			// sends a Pattern as a regular expression, and a null value becomes the text null.
			return Pattern.compile("^" + Pattern.quote(String.valueOf(value)));
		case END_WITH:
			return Pattern.compile(Pattern.quote(String.valueOf(value)) + "$");
		case LIKE:
			// LIKE matches the text anywhere in the field.
			return Pattern.compile(Pattern.quote(String.valueOf(value)));
		default:
			// Any other type, equality included, compares the value directly.
			return value;
		}
	}
}
