/*
 * Unchecked exception for thread failures; one constructor prefixes the message with the thread
 * id, as Thread[12].
 */
package com.jalrevo.mlf.exception;

public class ThreadException extends RuntimeException{
    private static final long serialVersionUID = -8252082569770065849L;

    public ThreadException(Long threadId, String msg){
        super("Thread[" + threadId + "]异常 : " + msg);
    }

    public ThreadException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
