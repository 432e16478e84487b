/*
 * Writes messages at ERROR through a logger named after this class, with overloads matching
 * SLF4J's placeholder and throwable forms, so logger configuration can route these messages on
 * their own.
 */
package com.jalrevo.mlf.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FatalLogUtil {

	private static Logger logger = LoggerFactory.getLogger(FatalLogUtil.class);

	public static void log(String msg) {
		logger.error(msg);
	}
	
	public static void log(String msg, Object argument) {
		logger.error(msg, argument);
	}
	
	public static void log(String msg, Object argument1, Object argument2) {
		logger.error(msg, argument1, argument2);
	}
	
	public static void log(String msg, Object... arguments) {
		logger.error(msg, arguments);
	}
	
	public static void log(String msg, Throwable t) {
		logger.error(msg, t);
	}
}
