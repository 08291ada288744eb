/*
 * Helpers for server responses: decode turns JSON text into a ResponseTO through JSONUtil, and
 * isLogoutRequest reads its error code to tell whether the user must sign in again.
 */
package com.dorrevik.smartng.common.util;

import com.dorrevik.smartng.common.ErrorCode;
import com.dorrevik.smartng.common.to.ErrorCodeTO;
import com.dorrevik.smartng.common.to.ResponseTO;

import org.codehaus.jackson.type.TypeReference;

/**
 *
 * 操作通用处理的帮助类
 *
 */
public class ResponseTOUtil {
	/**
	 * 反序列化返回数据, 空字符串返回null
	 */
	public static <T> ResponseTO<T> decode(final String respond, final TypeReference<ResponseTO<T>> paraTypeRef)
			throws Exception {
		ResponseTO<T> resultRespond = null;
		// Both null and empty text give null, so callers must null-check the result before reading
		// it.
		if (respond == null || respond.length() == 0) {
			return resultRespond;
		}

		resultRespond = JSONUtil.getObj(respond, paraTypeRef);
		return resultRespond;
	}

	/**
	 * 通过返回值来判断是否需要用户重新登录
	 */
	public static boolean isLogoutRequest(final ResponseTO<? extends Object> respond) {
		boolean isLogout = false;
		ErrorCodeTO errCode = respond.getErrorCode();

		// A response with no error code never asks for a new login.
		if (errCode == null) {
			return false;
		}

		if (ErrorCode.NEED_LOGIN_ERROR.getCode().equals(errCode.getCode())
				|| ErrorCode.SESSION_TIME_OUT_ERROR.getCode()
						.equals(errCode.getCode())) {
			isLogout = true;
		}
		return isLogout;
	}
}
