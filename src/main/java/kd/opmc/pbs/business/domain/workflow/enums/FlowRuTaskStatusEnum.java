/*
 * Run-task states are stored as code strings "0" to "8", each with display text. The code is the
 * value written to and compared with the taskstatus field. getFlowRuTaskStatusByCode maps a stored
 * code back to a constant.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

/**
 * 流程运行任务状态（字段 taskstatus）
 */
public enum FlowRuTaskStatusEnum {
    NOT_ACTIVE("0", "未激活"),
    BE_WAITTING("1", "等待中"),
    WAITING("2", "待处理"),
    PROCESSING("3", "处理中"),
    PROCESSED("4", "已处理"),
    RETURNED("5", "已退回"),
    REJECTED("6", "已驳回"),
    PENDING("7", "已挂起"),
    EXPIRED("8", "已失效");

    private final String code;
    private final String text;

    FlowRuTaskStatusEnum(String code, String text) {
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
     * Scans values() in order. A null or unknown code, such as "9", returns null instead of
     * throwing.
     */
    public static FlowRuTaskStatusEnum getFlowRuTaskStatusByCode(String code) {
        for (FlowRuTaskStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
