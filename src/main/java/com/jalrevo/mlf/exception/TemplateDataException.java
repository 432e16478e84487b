/*
 * Unchecked exception for bad template data; constructors taking an id build the message, e.g. pid
 * 7, field cost, value -1 yields text beginning Template[7] and ending fieldValue=-1.
 */
package com.jalrevo.mlf.exception;

/**
 * 模板数据异常
 * 
 *
 */
public class TemplateDataException extends RuntimeException {
    private static final long serialVersionUID = 5076406168984622871L;

    public TemplateDataException(String msg) {
        super(msg);
    }

    public TemplateDataException(int pid, String msg) {
        super("Template[" + pid + "]异常 : " + msg);
    }

    public TemplateDataException(int pid, String fieldName, Object fieldValue) {
        super("Template[" + pid + "]字段(" + fieldName + ")异常, fieldValue=" + fieldValue);
    }

    public TemplateDataException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
