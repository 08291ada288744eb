/*
 * AccountType, GenderType, PayChannelType, ProcessStatusType and RankType implement this contract,
 * so callers can read a numeric code and a label from any of them alike.
 */
package com.dorrevik.smartng.common.type;

public interface EnumTyper {

    public Integer getId();

    public String getName();
}
