/*
 * Holds one game server's id, name, sequence number, host, port and user limit, with setters but
 * no getters.
 */
package com.dorrevik.smartng.common.to;

/**
 * A game server record.
 */
public class GameServerTO {
    private long id;
    private String name;
    private int seqNum;
    private String serverHost;
    private int port;
    private int limitUser;

    public void setId(long id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setSeqNum(int seqNum) { this.seqNum = seqNum; }
    public void setServerHost(String serverHost) { this.serverHost = serverHost; }
    public void setPort(int port) { this.port = port; }
    public void setLimitUser(int limitUser) { this.limitUser = limitUser; }
}
