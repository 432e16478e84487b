/*
 * Lists the configuration property names for the cache and its MongoDB connection. Each constant
 * holds the key string that getKey returns for config lookups, as CacheFactory does with
 * DB_DEFAULT_CACHE_INSTANCE.
 */
package com.jalrevo.mlf.constant;

public enum MongodbKey {
	/** 数据库缓存默认实例 */
	DB_DEFAULT_CACHE_INSTANCE("default.cache.class"),
	/** 配置单个服连接数 */
	DB_CONNECTIONS_PER_HOST("cache.mongo.connectionsPerHost"),
	/** 配置服务连接服IP */
	DB_MONGO_HOST("cache.mongo.host"),
	/** 配置服务连接服端口 */
	DB_MONGO_PORT("cache.mongo.port"),
	/** 授权数据库*/
	DB_MONGO_AUTH_DATABASE("cache.mongo.auth.db"),
	/** 配置服务连接服库名 */
	DB_MONGO_DBNAME("cache.mongo.db.name"),
	/** 配置服务登陆名 */
	DB_MONGO_USERNAME("cache.mongo.username"),
	/** 配置服务登陆密码 */
	DB_MONGO_PASSWORD("cache.mongo.password"),
	/**对从分片读优先权*/
	DB_MONGO_SECONDARY_PREFERRED("cache.mongo.secondaryPreferred"),
	/**mongodb 缓存entity的package*/
	DB_MONGO_CAHCE_ENTITY("cahce.entity"),
	/**cache mongo 表格合并开关*/
	DB_MONGO_MERGE_SERVER_LIST("cache.mongo.mergeServerList"),
	
	/**
	 * The lone semicolon ends the constant list, so new keys go above it, each followed by a
	 * comma.
	 */
	;
	private String key;

	public String getKey() {
		return key;
	}

	private MongodbKey(String key) {
		this.key = key;
	}

}
