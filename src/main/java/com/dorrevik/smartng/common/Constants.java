/*
 * Holds shared request parameter names, including the name of the signature parameter.
 */
package com.dorrevik.smartng.common;

public interface Constants {
	
	public static final String CP_ID = "cpid";
	public static final String SEQ_NUM = "sequnm";
	public static final String TICKET = "ticket";
	public static final String SIGN_PARAM_NAME = "sign";
	public static final String PROMPT_CHANNEL_ID = "prtchid";

}
