/*
 * Run-role states are stored as code strings "1" to "4", each with display text.
 * getFlowRuRoleStatusByCode turns a stored code back into a constant.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

/**
 * 流程运行角色状态（字段 rolestatus）
 */
public enum FlowRuRoleStatusEnum {
    PROCESSING("1", "进行中"),
    FINISHED("2", "已完成"),
    RETURNED("3", "已退回"),
    EXPIRED("4", "已失效");

    private final String code;
    private final String text;

    FlowRuRoleStatusEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    /**
     * Scans values() in order. A null or unknown code, such as "9", returns null rather than
     * throwing, so callers must check the result.
     */
    public static FlowRuRoleStatusEnum getFlowRuRoleStatusByCode(String code) {
        for (FlowRuRoleStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
