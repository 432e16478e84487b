/*
 * Runtime exception carrying a numeric error code (default -10001), a message type, an explanation
 * and optional parameters. getMessage and toString prefer the stored explanation errMsg over the
 * message passed to the superclass, so setters can change what callers see after construction.
 */
package com.jalrevo.mlf.exception;

public class BaseException extends RuntimeException {
    /**
     * 错误码msgType
     */
    private int msgType;

    /***
     * 错误码
     */
    private int errCode = -10001;
    /**
     * 错误的解释信息
     */
    private String errMsg = null;

    /**
     * 自动参数
     */
    private String[] parms;

    /**
     * 父类无参数构造函数
     */
    public BaseException() {
        super();
    }

    /**
     * 父类参数定义的构造函数
     *
     * @param message
     *            错误的解释信息
     */
    public BaseException(String message) {
        super(message);
        this.errMsg = message;
    }

    /**
     * 父类参数定义的构造函数
     *
     * @param throwable
     *            异常信息throwable
     */
    public BaseException(Throwable throwable) {
        // The superclass message is null here, so getMessage falls back to the cause's message
        // while errMsg is unset.
        super(null, throwable);
    }

    /**
     * 带错误码和错误信息的构造函数
     *
     * @param errCode
     * @param message
     */
    public BaseException(int errCode, String message) {
        super(message);
        this.errCode = errCode;
        this.errMsg = message;
    }
    /**
     * Sets no message: unless setMessage or setErrMsg is called later, getMessage returns null,
     * since there is no cause either.
     */
    public BaseException(int errCode, String... parms) {
        this.errCode = errCode;
        this.parms = parms;
    }

    /**
     * 父类参数定义的构造函数
     * @param errCode
     * @param throwable
     */
    public BaseException(int errCode, Throwable throwable) {
        super(null, throwable);
        this.errCode = errCode;
    }

    public BaseException(int errCode){
        // Resolves to the (int, String) constructor, not the varargs one, so errMsg becomes the
        // empty string rather than null.
        this(errCode, "");
    }

    public void setMessage(String message) {
        this.errMsg = message;
    }

    /**
     * Getter method
     *
     * @return the errCode
     */
    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String[] getParms() {
        return parms;
    }

    public void setParms(String[] parms) {
        this.parms = parms;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    @Override
    public String getMessage() {
        String tmp = errMsg;
        if (tmp == null && this.getCause() != null) {
            tmp = this.getCause().getMessage();
        }
        return tmp;
    }

    @Override
    public String toString() {
        // With errMsg unset this falls to Throwable.toString, which reads getMessage and so may
        // show the cause's message.
        if (this.errMsg != null) {
            return this.errMsg;
        }
        return super.toString();
    }
}
