/*
 * Routes database write commands to a fixed set of DBWriteThread workers and, at shutdown, waits
 * for them to drain. When the switch is on, init must run before addDbCommand, because
 * writeThreads is only created there. Each command goes to the worker picked from its entity
 * class's hash code, so every command for one class is handled by the same worker.
 */
package com.jalrevo.mlf.dao.dbsyn;

import com.jalrevo.mlf.util.AliveLogUtil;
import com.jalrevo.mlf.util.ConfigUtil;

import java.util.Date;

import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSynCache{
	private static final Logger log = LoggerFactory.getLogger(DBSynCache.class);
	
	public static boolean isOpen = ConfigUtil.getBoolean("db.synsave.isopen");//同步数据库开关
	
	/**
	 * Seconds in config, milliseconds here; the default 10 gives 10000.
	 */
	public static int write_interval = ConfigUtil.getInt("db.synsave.interval",10)*1000;
	
	public static int thrednum = ConfigUtil.getInt("db.synsave.thrednum",3);
	private static DBWriteThread[] writeThreads;
	
	public static void init(){
		if(isOpen){
			AliveLogUtil.log("数据异步入库服务开启");
			writeThreads = new DBWriteThread[thrednum];
			DBWriteThread writeThread;
			for(int i=0; i< writeThreads.length; i++){
				writeThread = new DBWriteThread();
				writeThread.setName("DBWriteThread_"+i);
				writeThread.setDaemon(true);
				writeThread.start();
				writeThreads[i] = writeThread;
			}
			
		}
	}
	

	
	public static void addDbCommand(DBCommand command){
		dispatchCommand(command);
	}
	

	private static void dispatchCommand(DBCommand command){
		// A class hash of 17 with 3 threads picks worker 17 % 3 = 2.
		writeThreads[Math.abs(command.getEntity().getClass().hashCode())% thrednum].addDBCommand(command);
	}
	
	
	public static void stop(){
		if(!isOpen){
			System.out.println(DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss")+"    异步入库功能未开启"+"===============================");
			return ;
		}
		System.out.println(DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss")+"    检查数据异步入库是否完成"+"===============================");
		boolean done = false;
		int count =0;
		// Polls at most 20 times, 3 seconds apart, so it waits about a minute at most before
		// printing the completion line.
		while(!done && count < 20){
			count++;
			done = true;
			int num =0;
			for( DBWriteThread writeThread : writeThreads){
				// A worker counts as busy if it has queued commands or is partway through a batch
				// (writeDoneFlag false).
				if(writeThread.getWaitCount() !=0 || !writeThread.isWriteDoneFlag()){
					num+=writeThread.getWaitCount();
					done = false;
					
				}
			}
			if(!done){
				try {
					System.out .println(DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss")+"   等待数据入库.......,未入库数量"+num);
					Thread.sleep(3000L);
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}
		System.out.println(DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss")+"    数据异步入库完成"+"===============================");
	}

}
