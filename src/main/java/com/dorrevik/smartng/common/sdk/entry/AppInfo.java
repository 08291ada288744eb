/*
 * Serializable holder for a calling application's identity and request details: account and game
 * ids, a secret key, the action being called with its description, a server id, extra info, a
 * ticket and a user id. It has no logic of its own; each field is read and written through its own
 * getter and setter.
 */
package com.dorrevik.smartng.common.sdk.entry;

import java.io.Serializable;

public class AppInfo implements Serializable {
    /**
     * Fixed so instances serialized earlier still deserialize after the class changes; a different
     * value makes Java reject old streams with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private Long cpId;// CPID
    /**
     * Only this field starts non-null; the others stay null until set.
     */
    private Integer gameSeq = 0; // 游戏ID
    private String secretKey;

    private Integer promptChannel;
    private String action;// 方法名
    private String description;// 描述

    private Long serverSeq;// 服务ID
    private String extinfo;

    private String ticket;

    private Long userid;

    public Long getCpId() {
        return cpId;
    }

    public void setCpId(Long cpId) {
        this.cpId = cpId;
    }

    public Integer getGameSeq() {
        return gameSeq;
    }

    public void setGameSeq(Integer gameSeq) {
        this.gameSeq = gameSeq;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public Integer getPromptChannel() {
        return promptChannel;
    }

    public void setPromptChannel(Integer promptChannel) {
        this.promptChannel = promptChannel;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getServerSeq() {
        return serverSeq;
    }

    public void setServerSeq(Long serverSeq) {
        this.serverSeq = serverSeq;
    }

    public String getExtinfo() {
        return extinfo;
    }

    public void setExtinfo(String extinfo) {
        this.extinfo = extinfo;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public Long getUserid() {
        return userid;
    }

    public void setUserid(Long userid) {
        this.userid = userid;
    }

}
