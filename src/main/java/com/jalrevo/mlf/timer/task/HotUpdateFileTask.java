/*
 * Watches each sub-configuration file that ConfigUtil lists, and reloads the file into ConfigUtil
 * when its content or modification time changes. The task asks for a 5 second initial delay and a
 * 10 second period. Each run exits early when "hotfile.open" is turned off. A static map keyed by
 * the relative file path keeps one HotUpdateFile per file, holding its resolved absolute path and
 * the last seen MD5 or modification time. The first check of a file only records a baseline; later
 * checks compare against it. A detected change calls loadConfig and then onReloadConfig.
 */
package com.jalrevo.mlf.timer.task;

import com.jalrevo.mlf.annotation.TimerTask;
import com.jalrevo.mlf.timer.BaseTimerTask;
import com.jalrevo.mlf.util.ConfigUtil;
import com.jalrevo.mlf.util.FileUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * @校检配置文件是否修改
 */
@TimerTask(name="HotUpdateFileTask", clazz=HotUpdateFileTask.class)
public class HotUpdateFileTask extends BaseTimerTask {
	
	//校检配置的文件
	private static Map<String, HotUpdateFile> hotUpdateFileMap = new ConcurrentHashMap<String, HotUpdateFile>();	

	@Override
	public long getInitialDelay() {
		return 5;
	}

	@Override
	public long getPeriod() {
		return 10;
	}

	@Override
	public TimeUnit getTimeUnit() {
		return TimeUnit.SECONDS;
	}

	@Override
	public void run() {
		
		// The default is true, so checking runs when the key is absent; getBoolean treats any
		// value except a case-insensitive "true" as false.
		boolean hotFileOpen = ConfigUtil.getBoolean("hotfile.open", true);
		if (!hotFileOpen) {//没有开启
			return;
		}
				
		checkConfigProperties();
	}

	/**
	 * @Description : @校检配置属性文件是否修改 
	 */
	private void checkConfigProperties() {
		
		//获取子配置文件路径
		String[] filePathArr = ConfigUtil.getSubConfigsPath();
		// The path array is null when ConfigUtil.init found no config_props entries or has not run
		// yet, and then nothing is checked.
		if (filePathArr == null) {
			return;
		}
		for (String filePath : filePathArr) {
			checkConfigProperties(filePath);
		}
	}
	
	/**
	 * @Description : @判断properties文件是否修改 
	 * @param filePath
	 */
	private void checkConfigProperties(String filePath) {
		
		// Entries are created on first sight and never removed, so the absolute path resolved once
		// is reused on every later run.
		HotUpdateFile hotFile = hotUpdateFileMap.get(filePath);
		
		//第一次加载, 没有保存信息
		if (hotFile == null) {
			
			String fileAbsolutePath = ConfigUtil.getConfigAbsolutePath(filePath);
			// An unresolved file is not stored in the map, so the lookup and its error log repeat
			// on every run.
			if(fileAbsolutePath == null || fileAbsolutePath.isEmpty()) {
				logger.error("文件[{}]没有找到绝对路径, 无法检测热更新", filePath);
				return;
			}
			
			hotFile = new HotUpdateFile(filePath, fileAbsolutePath);
			hotUpdateFileMap.put(filePath, hotFile);
		}
		
		// The order matters: loadConfig replaces the file's configuration in the composite before
		// listeners are notified, so listeners read the new values.
		boolean isModify = checkFileModify(hotFile); 
		if (isModify) {//修改了文件
			logger.error("文件热更新, hotFile={}", hotFile);
			ConfigUtil.loadConfig(filePath);
			ConfigUtil.onReloadConfig(hotFile.fileName);
		}
	}
	
	/**
	 * @Description : @判断文件是否已经修改
	 * @param hotFile
	 * @return
	 */
	private boolean checkFileModify(HotUpdateFile hotFile) {
		
		// Any value other than exactly "md5", including a missing key, selects the
		// modification-time check. The type is read on every call, so switching it at runtime
		// falls back to a field that may still be unset and first takes a new baseline.
		String checkType = ConfigUtil.getString("hotfile.check.type");
		
		if ("md5".equals(checkType)) {
			String newMd5 = FileUtil.getMd5(hotFile.getAbsolutePath());
			
			//第一次获取文件md5时, 需要初始化设置值
			if (hotFile.getMd5() == null || hotFile.getMd5().isEmpty()) {
				hotFile.setMd5(newMd5);
				return false;
			}
			
			//判断MD5是否有变化了
			if (equals(newMd5, hotFile.getMd5())) {//没有修改
				return false;
			} else {
				hotFile.setMd5(newMd5);
			}
		} else  {
			
			long newModifiedTime = FileUtil.getLastModifiedTime(hotFile.getAbsolutePath());
			
			//第一次获取文件更新时间时, 需要初始化设置值
			if (hotFile.getLastModifiedTime() <= 0) {
				hotFile.setLastModifiedTime(newModifiedTime);
				return false;
			}
			
			//判断文件更新时间是否有变化了
			if (newModifiedTime == hotFile.getLastModifiedTime()) {//没有修改
				return false;
			} else {
				hotFile.setLastModifiedTime(newModifiedTime);
			}
		}
		
		// This is reached only after a stored baseline differed and the new value was saved. For
		// example, stored time 1000 and read 2000 stores 2000 and returns true, so one edit causes
		// one reload.
		return true;
	}
	
	
	/**
	 * Any null argument counts as not equal, so a null newMd5 compared with a stored hash is
	 * reported as a change.
	 */
	private boolean equals(String str1, String str2) {
		
		if (str1 == null || str2 == null) {
			return false;
		}
		
		return str1.equals(str2); 
	}
	
	/**
	 * @热更新文件
	 */
	private class HotUpdateFile {
		
		/**
		 * Holds the relative path that keys the map and is passed to onReloadConfig.
		 */
		private String fileName;			//配置文件路径
		private String absolutePath;		//绝对路径
		private long lastModifiedTime;		//文件最后修改时间
		private String md5;					//文件md5值
		
		public HotUpdateFile(String fileName, String absolutePath) {
			this.fileName = fileName;
			this.absolutePath = absolutePath;
		}

		public String getAbsolutePath() {
			return absolutePath;
		}

		public long getLastModifiedTime() {
			return lastModifiedTime;
		}

		public void setLastModifiedTime(long lastModifiedTime) {
			this.lastModifiedTime = lastModifiedTime;
		}

		public String getMd5() {
			return md5;
		}

		public void setMd5(String md5) {
			this.md5 = md5;
		}

		@Override
		public String toString() {
			// Used when logging a detected change.
			StringBuilder buff = new StringBuilder();
			buff.append("{")
			    .append("fileName:").append(fileName)
			    .append(", lastModifiedTime:").append(lastModifiedTime)
			    .append(", md5:").append(md5)
			    .append(", absolutePath:").append(absolutePath)
			    .append("}");
			
			return buff.toString();
		}
	}
}
