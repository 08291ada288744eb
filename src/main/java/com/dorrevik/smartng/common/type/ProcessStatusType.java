/*
 * Maps processing-state codes 0 to 2 to constants and resolves a code back to its state, using
 * not-yet-processed as the fallback.
 */
package com.dorrevik.smartng.common.type;

/**
 * 处理状态枚举常量
 */
public enum ProcessStatusType implements EnumTyper {

    ON_PROCESS(0, "未处理"), SUCCESS(1, "处理成功"), BAD(2, "处理失败");

    private Integer id;
    private String name;

    ProcessStatusType(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * 根据id获得枚举类型（无该id返回ON_PROCESS）
     * 
     * @param id type的类型编号
     * @return 处理状态类型
     */
    public ProcessStatusType getById(Integer id) {
        // This lookup is an instance method, so it is reached through a constant; for example,
        // SUCCESS.getById(2) returns BAD.
        if (id != null) {
            for (ProcessStatusType tmp : ProcessStatusType.values()) {
                if (tmp.getId().intValue() == id.intValue()) {
                    return tmp;
                }
            }
        }
        // A null or unknown id (say 5) yields ON_PROCESS rather than null, so an invalid code
        // reads as unprocessed.
        return ProcessStatusType.ON_PROCESS;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
