/*
 * Holds the process-wide configuration as one static Commons Configuration composite of properties
 * files. init loads config/config.properties and then every non-empty config_props entry prefixed
 * with config_folder, recording those sub-file paths. Typed getters read from the composite, which
 * returns a key from the first contained configuration that has it. loadConfig removes a file's
 * configuration, matched by path suffix, and adds it again. The hot-update task pairs it with
 * onReloadConfig to notify a registered HotUpdateFileEvent.
 */
package com.jalrevo.mlf.util;

import com.jalrevo.mlf.event.HotUpdateFileEvent;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigUtil {

	protected static Logger logger = LoggerFactory.getLogger(ConfigUtil.class);

	private static CompositeConfiguration config = new CompositeConfiguration();

	//主配置文件(存放其它子配置文件路径)
	private static String MAIN_CONFIG_PATH = "config" + File.separator + "config.properties";

	//子配置文件路径
	private static String[] SUB_CONFIGS_PATH = null;

	public static HotUpdateFileEvent hotUpdateFileEvent;

	public static void init() {

		//加载主配置文件
		loadConfig(MAIN_CONFIG_PATH);

		//获取配置路径
		String conf_folder = config.getString("config_folder", "");

		//获取其它子配置文件路径
		String[] findPath = config.getStringArray("config_props");

		//设置其它子配置文件路径全路径
		if (findPath != null && findPath.length > 0) {

			// The array is sized for all entries, then trimmed. For ["a","","b"], two slots are
			// filled and copied to a length-2 array, so getSubConfigsPath has no null holes.
			SUB_CONFIGS_PATH = new String[findPath.length];
			int index = 0; //跳过空配置

			//循环加载属性文件
			for (String path : findPath) {
				if (path == null || path.isEmpty()) {
					continue;
				}

				// Plain concatenation, so config_folder must end with its own separator; with the
				// default "" each path is used as given.
				SUB_CONFIGS_PATH[index] = conf_folder + path;

				//加载该配置文件
				loadConfig(SUB_CONFIGS_PATH[index]);
				index++;
			}

			//跳过空配置
			if (index < SUB_CONFIGS_PATH.length) {

				String[] subPathNew = new String[index];
				System.arraycopy(SUB_CONFIGS_PATH, 0, subPathNew, 0, index);

				SUB_CONFIGS_PATH = subPathNew;
			}
		}

	}

	/**
	 * @加载配置文件
	 */
	public static void loadConfig(String path) {
		// Without removing the old instance, each reload would stack another copy in the
		// composite. Only the first configuration whose file name ends with path is removed.
		Configuration oldConfig = getConfiguration(path);
		if (oldConfig != null) {
			logger.error("加载配置文件时,发现已经存在旧配置,先删除, path={}", path);
			config.removeConfiguration(oldConfig);
		}

		try {
			// A load failure is logged and swallowed after the old configuration was already
			// removed, so that file's keys stay missing until a later load succeeds.
			config.addConfiguration(new PropertiesConfiguration(path));
		} catch (Exception e) {
			logger.error("加载配置文件出错, path=" + path, e);
		}
	}

	public static void onReloadConfig(String fileName) {

		//通知文件更新
		if (hotUpdateFileEvent != null) {
			// Does nothing until setHotUpdateFileEvent has registered a listener.
			hotUpdateFileEvent.reloadProperties(fileName);
		}
	}

	public static void setHotUpdateFileEvent(HotUpdateFileEvent event) {
		ConfigUtil.hotUpdateFileEvent = event;
	}

	/**
	 * @获取主配置文件路径
	 */
	public static String getMainConfigPath() {
		return MAIN_CONFIG_PATH;
	}

	/**
	 * @获取其它子配置文件路径(不包括主配置文件)
	 */
	public static String[] getSubConfigsPath() {
		return SUB_CONFIGS_PATH;
	}

	public static String getConfigAbsolutePath(String path) {

		try {
			// Building the configuration loads the file so the library can report where it found
			// it; any error gives null.
			PropertiesConfiguration newConfig = new PropertiesConfiguration(path);
			return newConfig.getFile().getAbsolutePath();
		} catch (Exception e) {
			logger.error("获取配置文件出错, path=" + path, e);
		}

		return null;
	}

	public static String getString(String key) {
		return config.getString(key);
	}

	public static String getFormatString(String key, Object... args) {
		return MessageFormat.format(config.getString(key), args);
	}

	public static String getString(String key, String defaultString) {
		return config.getString(key, defaultString);
	}

	/**
	 * @从配置文件中加载字符串,并设置格式,如果没有找到返回默认值
	 * @param key
	 * @param defVal
	 * @param parse  将parse应用到字符串上
	 * @return String
	 */
	public static String getStringFormat(String key, String defVal, Object... parse) {

		String s = config.getString(key, defVal);

		// A null or empty value skips MessageFormat and is returned unchanged.
		if (s != null && !"".equals(s)) {
			return MessageFormat.format(s, parse);
		}

		return s;
	}

	public static boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public static boolean getBoolean(String key, boolean defaultBoolean) {
		// Only a missing key gives the default; values such as "yes" or "1" return false.
		String value = config.getString(key);
		if (value == null) {
			return defaultBoolean;
		}

		if ("true".equalsIgnoreCase(value)) {
			return true;
		} else {
			return false;
		}

	}

	public static int getInt(String key) {
		return config.getInt(key);
	}

	public static int getInt(String key, int defaultInt) {
		return config.getInt(key, defaultInt);
	}

	public static String[] getStringArray(String key) {
		return config.getStringArray(key);
	}

	public static List<?> getList(String key) {
		return config.getList(key);
	}

	public static long getLong(String key) {
		return config.getLong(key);
	}

	public static long getLong(String key, long defaultLong) {
		return config.getLong(key, defaultLong);
	}

	public static float getFloat(String key) {
		return config.getFloat(key);
	}

	public static Object get(String key) {
		return config.getProperty(key);
	}

	/**
	 * @根据名称获取配置对象(配置文件名称)
	 * @param fileName
	 * @return
	 */
	private static Configuration getConfiguration(String fileName) {

		//获取配置的数量
		int size = config.getNumberOfConfigurations();

		// Null slots are skipped, and the first match in composite order wins.
		Configuration configuration = null;

		//循环找到符合条件的配置
		for (int i = 0; i < size; i++) {
			configuration = config.getConfiguration(i);
			if (configuration == null) {
				continue;
			}

			if (isConfiguration(configuration, fileName)) {
				return configuration;
			}
		}

		return null;
	}

	/**
	 * @校验该配置是否是符合该名称的配置
	 * @param configuration
	 * @param fileName
	 * @return
	 */
	private static boolean isConfiguration(Configuration configuration, String fileName) {

		//是否是属性子配置文件
		if (configuration instanceof PropertiesConfiguration) {

			String configFileName = ((PropertiesConfiguration) configuration).getFileName();
			// The match is by suffix, so "game.properties" matches any configuration whose file
			// name ends with it.
			if (configFileName.endsWith(fileName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @根据属性文件名称获取所有属性KEY-VALUE
	 * @param fileName 属性文件名称
	 */
	public static Map<String, Object> getAllFromProperties(String fileName) {

		// Returns an empty map when no loaded configuration matches fileName.
		Map<String, Object> values = new HashMap<String, Object>();

		Configuration configuration = getConfiguration(fileName);
		if (configuration != null) {

			//循环所有的键值
			Iterator<String> keyIt = configuration.getKeys();
			while (keyIt.hasNext()) {
				String key = keyIt.next();
				values.put(key, configuration.getProperty(key));
			}
		}

		return values;
	}

	public static void setProperties(String key, Object value) {
		config.setProperty(key, value);
	}

	/**
	 * Manual check: initialises, prints the paths and each sub-file's MD5; it indexes "test" and
	 * iterates the paths without null or length checks.
	 */
	public static void main(String[] args) {

		init();

		System.out.println(getMainConfigPath());
		System.out.println(Arrays.toString(getSubConfigsPath()));

		System.out.println(getStringArray("test")[0]);

		//获取其它子配置文件路径数组
		String[] filePathArr = getSubConfigsPath();
		for (String filePath : filePathArr) {
			try {
				PropertiesConfiguration p = new PropertiesConfiguration(filePath);
				System.err.println(filePath + "=====" + FileUtil.getMd5(p.getFile().getPath()));
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
		}
	}
}
