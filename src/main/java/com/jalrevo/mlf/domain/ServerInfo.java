/*
 * Describes one server by type, id, host and port, with a "host:port" address built in the full
 * constructor or later in getAddress. Servers are compared by id: notEquals returns true for
 * different ids. For the same id it requires type, host and port to match as well, and otherwise
 * throws ServerConfigException naming both servers. equals(ServerInfo) is the negation and
 * overloads Object.equals rather than overriding it.
 */
package com.jalrevo.mlf.domain;

import com.jalrevo.mlf.exception.ServerConfigException;

import java.io.Serializable;

/**
 * 服务器类<br/>
 *
 */
public class ServerInfo implements Serializable{

	private static final long serialVersionUID = 7162113184383064580L;

	private int type;

	private int id;

	private String host;

	private int port;
	
	private String address;

	public ServerInfo(){}
	
	public ServerInfo(int type,int id,String host,int port){
		this.type = type;
		this.id = id;
		this.host = host;
		this.port = port;
		this.address = host+":"+port;
	}
	
	/**
	 * Rebuilds the address when it is null or empty, e.g. the no-argument constructor followed by
	 * setHost("a") and setPort(80) gives "a:80". A later setHost does not refresh an address that
	 * is already built.
	 */
	public String getAddress(){
		if(address == null || address.isEmpty()){
			address = host+":"+port;
		}
		return address;
	}
	

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	public boolean equals(ServerInfo serverInfo){
		return !this.notEquals(serverInfo);
	}
	
	public boolean notEquals(ServerInfo serverInfo){
		if(this.id==serverInfo.id){
			// host is compared with equals, so this.host must be non-null when the ids match.
			if(type!=serverInfo.type||!this.host.equals(serverInfo.getHost())||port!=serverInfo.port){
				String errorMess = "服务器【"+this.toString()+"】的配置与的其他服务器【"+serverInfo.toString()+"】配置部分一致，请检查Server.conf";
				throw new ServerConfigException(errorMess);
			}
			return false;
		}else{
			return true;
		}
	}
	
	public String toString(){
		return String.format("[id:%s, type:%s, host:%s, port:%s]", id,type,host,port);
	}
	
}
