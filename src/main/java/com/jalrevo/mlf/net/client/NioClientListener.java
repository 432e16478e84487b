/*
 * Callback run by NioClient after a connection is established.
 */
package com.jalrevo.mlf.net.client;

public interface NioClientListener {
	public void afterConnection();
}
