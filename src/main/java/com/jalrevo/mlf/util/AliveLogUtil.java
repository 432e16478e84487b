/*
 * Writes messages at INFO through a logger named after this class, with overloads matching SLF4J's
 * placeholder and throwable forms, so logger configuration can route these messages on their own.
 */
package com.jalrevo.mlf.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliveLogUtil {

	private static Logger logger = LoggerFactory.getLogger(AliveLogUtil.class);
	
	
	public static void log(String msg) {
		logger.info(msg);
	}
	
	public static void log(String msg, Object argument) {
		logger.info(msg, argument);
	}
	
	public static void log(String msg, Object argument1, Object argument2) {
		logger.info(msg, argument1, argument2);
	}
	
	public static void log(String msg, Object... arguments) {
		logger.info(msg, arguments);
	}
	
	public static void log(String msg, Throwable t) {
		logger.info(msg, t);
	}
}
