/*
 * Pairs each node of an assessment object with one of its status codes, and finds the completed
 * state of a node.
 */
package kd.opmc.epa.common.enums.activitymanage;

/**
 * 考核对象的节点状态：节点 id（即其在活动时间计划中的序号 nodeindex）与节点状态（字段 nodestatus）。
 * 节点：1 指标制定，2 绩效评估，3 结果确认，4 绩效面谈，5 结果汇总；
 * 状态：5 待开始，10 进行中，20 等待中，30 已完成，40 已终止。
 */
public enum AssessNodeStatusEnum {
    TO_BE_FORMULATED(1L, "5"),
    TARGET_FORMULATING(1L, "10"),
    TARGET_FORMULATED(1L, "30"),
    EVALUATING(2L, "10"),
    EVALUATED(2L, "30"),
    CONFIRMING(3L, "10"),
    TO_BE_APPEAL(3L, "20"),
    CONFIRMED(3L, "30"),
    TERMINATE(3L, "40"),
    /** 面谈已完成（结果汇总前一节点的最终状态） */
    INTERVIEWED(4L, "30"),
    MPING(5L, "10"),
    TO_BE_MP(5L, "20"),
    MPED(5L, "30");

    /**
     * This status code marks a node as completed, and getLastNodeStatus matches on it.
     */
    private static final String LAST_STATUS = "30";
    private final Long nodeId;
    private final String status;

    AssessNodeStatusEnum(Long nodeId, String status) {
        this.nodeId = nodeId;
        this.status = status;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * 节点的最终（已完成）状态
     */
    public static AssessNodeStatusEnum getLastNodeStatus(long nodeId) {
        // Scans in declaration order and returns the first match. Node 3 gives CONFIRMED and node
        // 4 gives INTERVIEWED. A node with no "30" entry, such as 6, gives null.
        for (AssessNodeStatusEnum value : values()) {
            // The Long field is unboxed for the comparison with the long argument, so equality is
            // by value.
            if (value.nodeId == nodeId && LAST_STATUS.equals(value.status)) {
                return value;
            }
        }
        return null;
    }
}
