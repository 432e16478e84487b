/*
 * Creates ICache instances by class name and keeps them in cacheMap for reuse. The default
 * instance is named by the default.cache.class config key. Each name is instantiated once by
 * reflection and later calls return the same object.
 */
package com.jalrevo.mlf.dao;

import com.jalrevo.mlf.constant.MongodbKey;
import com.jalrevo.mlf.util.ConfigUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * ICache工厂
 * 
 *
 */
public class CacheFactory {
    private static String defaultCacheClass = null;
    private static Map<String, ICache> cacheMap = new HashMap<String, ICache>();

    /**
     * 得到一个默认缓存
     */
    public static ICache getICache() {
        // The config is read again on each call until it yields a non-empty name, which is then
        // kept.
        if (defaultCacheClass == null || defaultCacheClass.isEmpty()) {
            defaultCacheClass = ConfigUtil.getString(MongodbKey.DB_DEFAULT_CACHE_INSTANCE.getKey());
        }
        return getICache(defaultCacheClass);
    }

    /**
     * 使用类名获取一个实例
     * 
     * @param cacheClass
     */
    public static synchronized ICache getICache(String cacheClass) {
        ICache cache = cacheMap.get(cacheClass);
        if (cache == null) {
            try {
                // Needs a public no-arg constructor. Any failure, such as an unknown class name,
                // surfaces as a RuntimeException and nothing is stored, so the next call tries
                // again.
                cache = (ICache) Class.forName(cacheClass).newInstance();
                cacheMap.put(cacheClass, cache);
            }
            catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return cache;
    }
}
