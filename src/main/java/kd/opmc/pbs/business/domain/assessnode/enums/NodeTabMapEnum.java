/*
 * Names the assessment node tabs used here with their node ids: 2 for evaluation and 5 for the
 * performance summary.
 */
package kd.opmc.pbs.business.domain.assessnode.enums;

/**
 * 考核节点（pbs_assessnode 的 id）
 */
public enum NodeTabMapEnum {
    EVAL_PROCESS(2L),
    PERF_SUM(5L);

    private final Long nodeId;

    NodeTabMapEnum(Long nodeId) {
        this.nodeId = nodeId;
    }

    public Long getNodeId() {
        return nodeId;
    }
}
