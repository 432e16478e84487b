package com.EvdaVio.domain;

/**
 * A server entry of conf/server.xml.
 */
public class Server {
	public String name;
	public String ip;
	public int port;
	public String usr;
	public String pswd;
}
