package com.dorrevik.smartng.common.to;

/**
 * An error of the game server: its code and message.
 */
public class ErrorCodeTO {
    private String code;
    private String msg;

    public ErrorCodeTO() {
    }

    public ErrorCodeTO(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }
}
