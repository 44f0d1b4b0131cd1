/*
 * Run states of a flow instance: each stored procstatus code, "0" starting, "1" running, "2"
 * finished, is paired with its display text.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

/**
 * 流程运行实例状态（字段 procstatus）
 */
public enum FlowRuProcStatusEnum {
    NOTACTIVE("0", "启动中"),
    RUNNING("1", "运行中"),
    FINISHED("2", "已结束");

    private final String code;
    private final String text;

    FlowRuProcStatusEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}
