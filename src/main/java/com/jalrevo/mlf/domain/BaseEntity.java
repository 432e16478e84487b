/*
 * Abstract base for entities stored in MongoDB through Morphia. It holds the ObjectId _id mapped
 * by @Id and requires subclasses to supply a lookup key and the name of its field. hashCode,
 * equals and toString all delegate to getKey(), so two entities are equal when their keys are
 * equal, whatever their _id. A null key makes these methods throw NullPointerException.
 */
package com.jalrevo.mlf.domain;

import com.jalrevo.mlf.dao.ServerDataCache;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Id;

/**
 * 所有实体类都要继承的类<br/>
 *
 */
public abstract class BaseEntity implements Serializable,Comparable<BaseEntity>, Cloneable {

	private static final long serialVersionUID = 8344632334224831109L;
	/**
	 * 存储MongoDB中_id
	 */
	@Id
	private ObjectId _id;

	/**
	 * 获得MongoDB精确查询的key值
	 */
	abstract public Object getKey();
	
	/**
	 * 获得MongoDB精确查询的key值对应的名称<br/>
	 * 以key为例，object.key<br/>
	 * 意思为object中的key值<br/>
	 */
	abstract public String getKeyName();
	
	/**
	 * 设置MongoDB精确查询的key值
	 * @param key
	 */
	abstract public void setKey(Object key);
	
	/**
	 * 设置缓存的有效期<br/>
	 * 如需要更精确的控制请重写此方法<br/>
	 */
	public long getCacheExpiredTime(){
		return ServerDataCache.CACHE_EXPIRED_TIME; 
	}
	
	@Override
	public int hashCode() {
		return this.getKey().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BaseEntity) {
			BaseEntity temp = (BaseEntity) obj;
			return this.getKey().equals(temp.getKey());
		}
		return false;
	}

	@Override
	public String toString() {
		return	this.getKey().toString();
	}

	@Override
	public int compareTo(BaseEntity o) {
		// Returns 0 for every argument, so all entities rank as equal and a stable sort keeps
		// their input order.
		return 0;
	}

	public ObjectId get_id() {
		return _id;
	}

	public void set_id(ObjectId _id) {
		this._id = _id;
	}
	
}
