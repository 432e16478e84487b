/*
 * Caches each entity class's key name in a static map, creating one instance through the
 * no-argument constructor to call getKeyName.
 */
package com.jalrevo.mlf.domain;

import java.util.HashMap;
import java.util.Map;

/**
 * 管理基类<br/>
 * 并缓存一些方法计算后的值，避免多次计算<br/>
 * 减少多次创建对象带来的性能消耗<br/>
 * 
 */
public class BaseEntityManager {
	
	private static Map<Class<? extends BaseEntity>, String> entityKeyNameMap = new HashMap<Class<? extends BaseEntity>, String>();
	
	public static String getEntityKeyName(Class<? extends BaseEntity> entityClass){
		String entityKeyName = entityKeyNameMap.get(entityClass);
		if(entityKeyName == null){
			try {
				// If instantiation fails, the exception is printed and null is returned without
				// caching it, so the next call tries again.
				BaseEntity entity = entityClass.newInstance();
				entityKeyName = entity.getKeyName();
				entityKeyNameMap.put(entityClass, entityKeyName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return entityKeyName;
	}
	
}
