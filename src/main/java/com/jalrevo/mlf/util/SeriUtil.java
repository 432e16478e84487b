/*
 * Turns an object into Java-serialized bytes and back again.
 */
package com.jalrevo.mlf.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java serialization to and from bytes.
 */
public class SeriUtil {
	private static final Logger log = LoggerFactory.getLogger(SeriUtil.class);

	public static byte[] seriObject(Object obj) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The stream is closed before toByteArray so its buffered data is flushed into the bytes;
		// an object that is not Serializable fails here as an IOException.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(obj);
		} catch (IOException e) {
			throw new IllegalArgumentException("序列化失败:" + obj, e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Null when the bytes are not a serialized object.
	 */
	public static Object unSeriObject(byte[] data) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			log.error("反序列化失败", e);
			// Read and unknown-class failures are logged and return null, which callers can't tell
			// apart from a serialized null.
			return null;
		}
	}
}
