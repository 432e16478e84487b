/*
 * Unchecked exception for server configuration failures; SuperManager wraps manager registration
 * and initialization errors in it, keeping the cause.
 */
package com.jalrevo.mlf.exception;

/**
 * 服务器配置异常
 *
 */
public class ServerConfigException extends RuntimeException {
    private static final long serialVersionUID = 4048246495281032052L;

    public ServerConfigException(String msg) {
        super(msg);
    }

    public ServerConfigException(Exception e) {
        super(e);
    }

    public ServerConfigException(String msg, Exception e) {
        super(msg, e);
    }
}
