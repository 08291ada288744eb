/*
 * Maps gender codes 0 to 2 to constants with labels and resolves a code back to its constant.
 */
package com.dorrevik.smartng.common.type;

/**
 * 用户性别枚举常量
 */
public enum GenderType implements EnumTyper {
    UNKNOWN(0, "未知"), MALE(1, "男"), FEMALE(2, "女");

    private Integer id;
    private String name;

    GenderType(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * 根据类型编号获得枚举类型（无该类型则返回null）
     * 
     * @param id
     *            类型编号
     * @return 性别类型
     */
    public static GenderType getById(Integer id) {
        if (id != null) {
            for (GenderType tmp : GenderType.values()) {
                // Value comparison after unboxing; for example, getById(2) returns FEMALE.
                if (tmp.id.intValue() == id.intValue()) {
                    return tmp;
                }
            }
            // An unmatched id such as 3 returns null rather than UNKNOWN; callers must handle
            // null.
            return null;
        }
        return null;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Changes the shared constant, so later getById calls match the new id.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
