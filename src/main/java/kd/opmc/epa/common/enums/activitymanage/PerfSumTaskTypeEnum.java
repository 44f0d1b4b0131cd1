/*
 * Lists the kinds of recalculation task for performance summaries, each with a fixed Chinese
 * display name.
 */
package kd.opmc.epa.common.enums.activitymanage;

/**
 * 绩效汇总重新计算的任务类型
 */
public enum PerfSumTaskTypeEnum {
    SET_GROUP("设置分组"),
    CANCEL_GROUP("取消分组"),
    RESET_RULE("重置内置汇总规则");

    private final String name;

    PerfSumTaskTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
