package com.jalrevo.mlf.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {
	private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

	/**
	 * The file's MD5 in hex, or null when it cannot be read.
	 */
	public static String getMd5(String path) {
		try {
			return MD5.encrypt2String(Files.readAllBytes(Paths.get(path)));
		} catch (Exception e) {
			log.error("读取文件md5失败, path=" + path, e);
			return null;
		}
	}

	/**
	 * 0 when the file does not exist.
	 */
	public static long getLastModifiedTime(String path) {
		return new File(path).lastModified();
	}
}
