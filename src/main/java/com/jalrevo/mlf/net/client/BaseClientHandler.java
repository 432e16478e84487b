package com.jalrevo.mlf.net.client;

/**基础的client封装handler类
 *
 */
public abstract class BaseClientHandler implements ClientHandler{
	
}
