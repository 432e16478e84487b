/*
 * Describes one pending database write: an operation code, the entity it applies to, and an
 * optional DBObject. getKey builds the same "class name_key" string as
 * ServerDataCache.generateKey, and DBWriteThread uses it to merge commands for the same entity.
 */
package com.jalrevo.mlf.dao.dbsyn;

import com.jalrevo.mlf.domain.BaseEntity;
import com.mongodb.DBObject;

public class DBCommand {
	public static byte OP_INSERT = 1;
	public static byte OP_UPDATE = 2;
	public static byte OP_DEL = 3;
	
	private byte opType;
	private BaseEntity entity;
	private DBObject dbObject;
	
	public DBCommand(){
	}
	
	public DBCommand(byte opType, BaseEntity entity) {
		this.opType = opType;
		this.entity = entity;
	}
	
	/**
	 * Throws NullPointerException when no entity is set.
	 */
	public String getKey(){
		return entity.getClass().getName()+"_"+entity.getKey();
	}
	
	public byte getOpType() {
		return opType;
	}
	public void setOpType(byte opType) {
		this.opType = opType;
	}

	public BaseEntity getEntity() {
		return entity;
	}

	public void setEntity(BaseEntity entity) {
		this.entity = entity;
	}


	public DBObject getDbObject() {
		return dbObject;
	}

	public void setDbObject(DBObject dbObject) {
		this.dbObject = dbObject;
	}
	
	
}
