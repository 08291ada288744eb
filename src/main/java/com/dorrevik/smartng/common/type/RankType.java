/*
 * Maps member rank codes 1 to 6 to constants and resolves a code back to its rank, falling back to
 * the lowest rank.
 */
package com.dorrevik.smartng.common.type;

/**
 * 用户等级枚举常量
 */
public enum RankType implements EnumTyper {

    ORDINARY(1, "普通会员"),
    BRONZE(2, "铜牌会员"),
    SILVER(3, "白银会员"),
    GOLDEN(4, "黄金会员"),
    PLATINUM(5, "白金会员"),
    DIAMOND(6, "钻石会员");

    private Integer id;
    private String name;

    RankType(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * 根据类型编号获得枚举类型（无该类型则返回ORDINARY）
     * 
     * @param id 类型编号
     * @return 用户等级类型
     */
    public static RankType getById(Integer id) {
        if (id != null) {
            for (RankType tmp : RankType.values()) {
                // Value comparison after unboxing; getById(4) returns GOLDEN.
                if (tmp.id.intValue() == id.intValue()) {
                    return tmp;
                }
            }
            // An unknown id such as 7 falls back to ORDINARY, so callers cannot tell it apart from
            // a real rank 1.
            return ORDINARY;
        }
        // A null id also falls back to ORDINARY.
        return ORDINARY;
    }

    public Integer getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
