package com.dorrevik.smartng.common.to;

/**
 * The game server's answer: whether it succeeded, the session ticket, an error code when it did
 * not, and the business result.
 */
public class ResponseTO<T> {
    private boolean success;
    private String ticket;
    private ErrorCodeTO errorCode;
    private T businessResult;

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getTicket() { return ticket; }
    public void setTicket(String ticket) { this.ticket = ticket; }
    public ErrorCodeTO getErrorCode() { return errorCode; }
    public void setErrorCode(ErrorCodeTO errorCode) { this.errorCode = errorCode; }
    public T getBusinessResult() { return businessResult; }
    public void setBusinessResult(T businessResult) { this.businessResult = businessResult; }
}
