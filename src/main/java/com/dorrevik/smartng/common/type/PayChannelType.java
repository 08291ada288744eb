/*
 * Lists payment channels, each with a numeric code and a label, and resolves a code back to its
 * channel.
 */
package com.dorrevik.smartng.common.type;

/**
 * 支付渠道枚举
 */
public enum PayChannelType implements EnumTyper {
    // 神州付
    WAP_SZF(1, "神州行一"), SZF_YD(2, "移动"), SZF_LT(3, "联通"), SZF_DX(4, "电信"),

    // 易宝
    YEEPAY_SD(5, "盛大"), YEEPAY_SZX(6, "神州行二"), YEEPAY_LT(7, "联通"), YEEPAY_JW(10, "骏网"), YEEPAY_ZT(12, "征途"), YEEPAY_DS(16, "电信"),

    /**
     * Ids are neither contiguous nor in declaration order; 8, 9, 11 and 13 are unused, and
     * ALIPAY_WEB (22) is declared before 17 to 21.
     */
    ALIPAY_MOBILE(14, "支付宝手机支付"), TENPAY_MOBILE(15, "财付通手机支付"),

    // 支付宝Web
    ALIPAY_WEB(22, "支付宝(Web)支付"),

    // 神州付Web
    SZF_WEB_WY(17, "神州付Web(网银)"), SZF_WEB_SZX(18, "神州付Web(神州行)"), SZF_WEB_LT(19, "神州付Web(联通)"), SZF_WEB_DS(20, "神州付Web(电信)"), SZF_WEB_YL(21, "神州付Web(银联在线)");

    private Integer id;
    private String name;

    PayChannelType(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * 根据类型编号获得枚举类型（无该类型则返回null）
     * 
     * @param id 类型编号
     * @return 支付渠道类型
     */
    public static PayChannelType getById(Integer id) {
        if (id != null) {
            for (PayChannelType tmp : PayChannelType.values()) {
                // Matching must go by id, because labels repeat (3 and 7 are both 联通, 4 and 16
                // both 电信).
                if (tmp.id.intValue() == id.intValue()) {
                    return tmp;
                }
            }
            // An unused code such as 9 returns null.
            return null;
        }
        return null;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
