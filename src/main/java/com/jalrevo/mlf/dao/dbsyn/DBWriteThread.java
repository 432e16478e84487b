/*
 * A background worker that collects write commands in a map keyed by entity key and flushes them
 * through the ICache from CacheFactory every write interval. addDBCommand merges a new command
 * with any pending one for the same key under lock, so one batch holds at most one command per
 * key. executeWrite swaps the map out, then tries each command up to three times. It sets
 * writeDoneFlag so DBSynCache.stop can tell whether a batch is still running.
 */
package com.jalrevo.mlf.dao.dbsyn;

import com.jalrevo.mlf.dao.CacheFactory;
import com.jalrevo.mlf.dao.ICache;
import com.jalrevo.mlf.util.AliveLogUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBWriteThread extends Thread{
	private static final Logger log = LoggerFactory.getLogger(DBWriteThread.class);
	private static int interval = DBSynCache.write_interval;
	
	public Map<String,DBCommand> waitCommandMap = new HashMap<>();
	public Object lock = new Object();
	private volatile boolean flag = true;
	protected ICache cache=null ;
	
	private volatile boolean writeDoneFlag =false;
	
	public DBWriteThread(){
		cache = CacheFactory.getICache();
	}
	
	public void addDBCommand(DBCommand command){
		
		synchronized (lock) {
			String key = command.getKey();
			DBCommand oldCommand = waitCommandMap.get(key);
			if(oldCommand == null ){
				waitCommandMap.put(key, command);
			}else if(command.getOpType() == DBCommand.OP_INSERT){//插入操作, 怎加入有问题,有两种情况,1先插入再删除（不用做操作） 2先删除再插入
				if(oldCommand.getOpType() == DBCommand.OP_DEL){
					command.setOpType(DBCommand.OP_UPDATE);//变为更新
					waitCommandMap.put(key, command);//更新新的操作
				}else {
					log.error("重复插入"+key, new RuntimeException());
				}
			}else if(command.getOpType() == DBCommand.OP_UPDATE){//更新
				// An update after a pending insert or update keeps the pending command and drops
				// the new one. After a delete it is logged and the delete stays.
				if(oldCommand.getOpType() == DBCommand.OP_DEL){//删除后更新？
					log.error("更新已删除的数据？？"+key, new RuntimeException());					
				}
				
			}else if(command.getOpType() == DBCommand.OP_DEL){//只有插入，更新，删除的操作可以到这里
				// A delete after an unwritten insert cancels both, since nothing reached the
				// database yet.
				if(oldCommand.getOpType() == DBCommand.OP_INSERT){//之前没写入到DB则不写入
					waitCommandMap.remove(key);
				}else{//之前的操作无论是删除还是更新都放弃，表示删除此对象
					waitCommandMap.put(key, command);//否则就以删除为准
				}
			}
		}
	}
	
	
	public void run() {
		// flag is volatile, so setFlag(false) ends the loop after the current sleep.
		while(flag){
			try{
				executeWrite();
			}catch(Exception e){
				log.error("数据异步更新入库Error", e);
			}finally{
				try{
					Thread.sleep(interval);
				}catch(Exception e){
					log.error("sleep error",e);
				}
			}
		}
	}
	
	public void executeWrite(){
		Map<String,DBCommand> commandMap= null;
		// Swapping maps under the lock lets new commands go into a fresh map while this batch is
		// written without holding the lock.
		synchronized (lock) {
			commandMap = waitCommandMap;
			waitCommandMap = new HashMap<String,DBCommand>();
			writeDoneFlag = false;
		}
		if(commandMap != null && commandMap.size()>0){
			int failCount =0;
			int succCount =0;
			long t = System.currentTimeMillis();
			if(commandMap.size()>5000){
				log.warn("数据库入库线程堆积过多指令========= {}",commandMap.size());
			}
			for( Map.Entry<String,DBCommand> entry : commandMap.entrySet()){
				DBCommand command = entry.getValue();
				boolean success = false;
				// Up to 3 attempts, with a 10 ms pause after each failure; after the third failure
				// the command is dropped and counted in failCount.
				for(int tryTimes = 0; tryTimes < 3 && !success; tryTimes++){//3次入库
					try{	
						executeDBCommand(command);
						success = true;
					}catch(Exception e){
						log.error("执行Db更新指令Error  key= "+command.getKey()+" opType="+command.getOpType()+"  DBObject = "+command.getEntity(), e);
						try{
							Thread.sleep(10L);//入库失败sleep 一下
						}catch(Exception ex){
							log.error("入库失败Sleep Error", ex);
						}
					}
				}
				if(success){
					succCount++;
				}else{
					failCount++;
				}
			}
			
			// The summary is logged only when some command failed.
			if(failCount >0){
				AliveLogUtil.log("数据入库操作,用时={}ms，总数={},成功数量={},失败数量={}", System.currentTimeMillis()-t, commandMap.size(),succCount,failCount);
			}
		}
		// Set even when the batch was empty.
		writeDoneFlag = true;
	}
	

	public void executeDBCommand(DBCommand command){
		long nowTime = System.currentTimeMillis();
		if(command.getOpType() == DBCommand.OP_UPDATE || command.getOpType() == DBCommand.OP_INSERT ){
			cache.setEntity(command.getEntity());
		}
		else if(command.getOpType() == DBCommand.OP_DEL){
			cache.delEntity(command.getEntity());
		}
		long diffTime = System.currentTimeMillis()- nowTime;
		// Any single write taking over 100 ms is logged with its key.
		if(diffTime>100)
		{
			log.error("time out key ={}, time ={}", command.getKey(), diffTime);
		}
	}


	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public boolean isWriteDoneFlag() {
		return writeDoneFlag;
	}


	/**
	 * Counts only commands not yet taken by executeWrite; a batch in progress shows only through
	 * writeDoneFlag.
	 */
	public int getWaitCount() {
		synchronized (lock) {
			return waitCommandMap.size();
		}
		
	}
	
}
