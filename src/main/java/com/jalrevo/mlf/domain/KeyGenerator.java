/*
 * Entity keyed by a string name that holds a counter starting at 10000; nextId() increments it in
 * place and getNextId() reads it.
 */
package com.jalrevo.mlf.domain;

/**
 * key值生成器<br/>
 *
 */
public class KeyGenerator extends BaseEntity {

	private String key;

	private static final long serialVersionUID = 8044147688749517880L;
	
	private long nextId = 10000L;
	
	public long getNextId() {
		return nextId;
	}

	public void setNextId(long nextId) {
		this.nextId = nextId;
	}
	
	public void nextId(){
		++this.nextId;
	}

	@Override
	public Object getKey() {
		return key;
	}

	@Override
	public String getKeyName() {
		return "key";
	}

	@Override
	public void setKey(Object key) {
		// A null key is ignored and the previous key is kept; any other object is stored through
		// its toString.
		if(key != null){
			this.key=key.toString();
		}
	}

}
