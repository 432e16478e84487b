/*
 * Unchecked exception for server connection failures; the host-and-port constructor embeds both in
 * a fixed message, so host game and port 9000 appear as 【game:9000】.
 */
package com.jalrevo.mlf.exception;

/**
 * 处理连接服务器相关异常
 * 
 *
 */
public class ServerConnectionException extends RuntimeException {

    private static final long serialVersionUID = 5234443214325523L;

    public ServerConnectionException(String msg) {
        super(msg);
    }

    public ServerConnectionException(String host, int port) {
        super("无法连接到服务器 【" + host + ":" + port + "】");
    }

    public ServerConnectionException(Exception e) {
        super(e);
    }

    public ServerConnectionException(String msg, Exception e) {
        super(msg, e);
    }

}
