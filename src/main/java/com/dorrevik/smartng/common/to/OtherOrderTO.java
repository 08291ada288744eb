/*
 * The order the game server creates for a pay request. UC pays it by orderId and amount. The
 * fields are boxed, so they are null when the server leaves them out.
 */
package com.dorrevik.smartng.common.to;

/**
 * A pay order created by the game server for a store platform.
 */
public class OtherOrderTO {
    private Long id;
    private String orderId;
    private String extInfo;
    private Integer amount;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public String getExtInfo() { return extInfo; }
    public void setExtInfo(String extInfo) { this.extInfo = extInfo; }
    public Integer getAmount() { return amount; }
    public void setAmount(Integer amount) { this.amount = amount; }
}
