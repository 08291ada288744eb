/*
 * Maps numeric account-kind codes to constants, each with a display label, and looks a constant up
 * by its code.
 */
package com.dorrevik.smartng.common.type;

/**
 * 帐号类型
 */
public enum AccountType implements EnumTyper {
    USERNAME(1, "个性用户名"), EMAIL(2, "邮箱"), MOBILE_NUMBER(3, "手机号");

    private Integer id;
    private String name;

    AccountType(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * 根据类型编号获得枚举类型（无该类型则返回null）
     * 
     * @param id 类型编号
     * @return 获得枚举类型
     */
    public static AccountType getById(Integer id) {
        if (id != null) {
            for (AccountType tmp : AccountType.values()) {
                // Unboxing both sides compares values; == on two Integer objects would compare
                // references and can fail for equal numbers.
                if (tmp.id.intValue() == id.intValue()) {
                    return tmp;
                }
            }
            // An id that matches no constant, such as 4, gives null, as does a null id below.
            return null;
        }
        return null;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Enum constants are shared singletons, so this changes the id seen everywhere, including by
     * later getById lookups.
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
