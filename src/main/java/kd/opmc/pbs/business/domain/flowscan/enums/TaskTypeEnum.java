/*
 * Names the batch start task types. INDICATOR_START carries flow type "1".
 */
package kd.opmc.pbs.business.domain.flowscan.enums;

/**
 * 批量启动任务类型：值为所启动流程的类型（flowruproc.flowtype）
 */
public enum TaskTypeEnum {
    INDICATOR_START("1");

    private final String value;

    TaskTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
