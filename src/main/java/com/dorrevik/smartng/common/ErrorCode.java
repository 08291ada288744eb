package com.dorrevik.smartng.common;

import com.dorrevik.smartng.common.to.ErrorCodeTO;

/**
 * The game server's error codes that the client acts on.
 */
public interface ErrorCode {
    ErrorCodeTO UNKNOWN_ERROR = new ErrorCodeTO("0", "Unknown error");
    ErrorCodeTO NEED_LOGIN_ERROR = new ErrorCodeTO("1001", "Login needed");
    ErrorCodeTO SESSION_TIME_OUT_ERROR = new ErrorCodeTO("1002", "Session timed out");
}
