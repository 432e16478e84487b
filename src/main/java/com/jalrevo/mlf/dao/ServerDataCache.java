/*
 * Keeps entities in a concurrent map under a "class name_key" string and evicts entries left
 * unused longer than the entity's own expiry time. When the config switch is on, init starts a
 * daemon thread that calls checkExpired about once a minute. Each expired entity is queued as an
 * update with DBSynCache (if that is open) and then removed from the map. Reads through getEntity
 * reset an entry's last-use time, so entries that keep being read stay cached; putEntity replaces
 * any entry under the same key with a fresh timestamp.
 */
package com.jalrevo.mlf.dao;

import com.jalrevo.mlf.dao.dbsyn.DBCommand;
import com.jalrevo.mlf.dao.dbsyn.DBSynCache;
import com.jalrevo.mlf.domain.BaseEntity;
import com.jalrevo.mlf.util.AliveLogUtil;
import com.jalrevo.mlf.util.ConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 需要频繁使用的数据缓存,作为所有DB的数据缓存
 * 需要频繁读写的模块,定期检测,清理不经常使用的内容
 *
 */
public class ServerDataCache {
	private static final Logger log = LoggerFactory.getLogger(ServerDataCache.class);
	public static boolean isCacheOpen = ConfigUtil.getBoolean("cache.servercache.isopen");//服务器数据缓存开关
	/**
	 * The config value is in seconds and is multiplied in int arithmetic before widening; the
	 * default 6000 gives 6,000,000 ms.
	 */
	public static long CACHE_EXPIRED_TIME = ConfigUtil.getInt("cache.servercache.expiretime",60*100)* 1000;//缓存过期时间（毫秒）,配置单位为秒
	
	private static Map<String,EntityItem> userDataMap =  new ConcurrentHashMap<String,EntityItem>();
	
	public static void init(){
		if(isCacheOpen){
			AliveLogUtil.log("服务器数据缓存功能开启");
			Thread t = new Thread(){
				public void run() {
					// Runs until the process exits; the daemon flag lets the JVM stop without it,
					// and each step catches its own exceptions so one failure does not end the
					// loop.
					while(true){
						try{
							checkExpired();
						}catch(Exception e){
							log.error("玩家数据缓存过期检测出错", e);
						}
						try {
							Thread.sleep(60000L);
						} catch (Exception e) {
							log.error("", e);
						}
					}
				};
			};
			t.setName("ServerDataExpiredThread");
			t.setDaemon(true);
			t.start();
		}
	}


	public static Object getEntity(Class clazz, Object key) {
		// A miss returns null; a hit also refreshes the entry's last-use time.
		EntityItem item = userDataMap.get(generateKey(clazz,key));
		if(item != null){
			item.refreshUseTime();
			return item.entity;
		}
		return null;
	}
	
	/**
	 * @param key 暂时支持long类型和String类型的key
	 */
	public static void putEntity(Class<?> clazz,Object key, BaseEntity entity) {
		if(entity == null){
			return;
		}
		EntityItem item = new EntityItem(entity);
		userDataMap.put(generateKey(clazz,key), item);
	}
	
	/**
	 * 删除entity
	 */
	public static void removeEntity(BaseEntity entity){
		if(entity == null){
			return ;
		}
		// Built from the entity's key, so this matches an entry put under that key for the
		// entity's concrete class.
		String key = generateKey(entity.getClass(), entity.getKey());
		userDataMap.remove(key);
	}
	
	/**
	 * For class com.x.Foo and key 42 this gives "com.x.Foo_42"; a long 42 and a String "42"
	 * produce the same key.
	 */
	public static String generateKey(Class<?> clazz, Object key){
		return clazz.getName()+"_"+key;
	}
	
	/**
	 * Shared scratch list reused by each checkExpired call.
	 */
	private static List<EntityItem> list = new ArrayList<>();
	
	public static void checkExpired(){
		// The loop iterates over a snapshot of the values, so entries can be removed from the map
		// while it runs.
		list.clear();
		list.addAll(userDataMap.values());
		for(EntityItem item : list){
			if(item.isExpired()){
				// Queued before removal so the entity's last state is written out.
				save2DBOnDelete(item.entity);
				removeEntity(item.entity);
			}
		}
	}
	
	private static void save2DBOnDelete(BaseEntity entity){
		if(entity == null || !DBSynCache.isOpen){
			return ;
		}
		
		DBCommand command = new DBCommand(DBCommand.OP_UPDATE, entity);
		DBSynCache.addDbCommand(command);
	}
	
	static class EntityItem{
		public long lastTime ;
		public BaseEntity entity ;
		
		public EntityItem(BaseEntity entity){
			if(entity == null){
				log.error("entity null", new RuntimeException());
			}
			this.entity = entity;
			lastTime = System.currentTimeMillis();
		}
		
		public boolean isExpired(){
		
			if(entity.getCacheExpiredTime() == -1){//-1 不检测过期，需要手动删除
				return false;
			}
			// With lastTime 1000 and an expiry time of 5000, the entry expires once the clock
			// passes 6000.
			return (System.currentTimeMillis() > lastTime+entity.getCacheExpiredTime());
		}
		
		public void refreshUseTime(){
			lastTime = System.currentTimeMillis();
		}
	}
}
