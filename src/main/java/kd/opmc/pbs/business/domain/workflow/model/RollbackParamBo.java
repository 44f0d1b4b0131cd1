/*
 * Carries one rollback request and is filled through setters. The rollback reads only the task id,
 * the type, which selects the task entity, and the reason.
 */
package kd.opmc.pbs.business.domain.workflow.model;

/**
 * 退回请求：退回的运行任务及其流程、节点，退回类型（1 指标制定，3 绩效面谈）与原因
 */
public class RollbackParamBo {
    /**
     * activityId, actevalobjId, ruProcId and ruNodeId have setters but no getters, so only
     * ruTaskId, rollbackType and reason can be read back.
     */
    private long activityId;
    private long actevalobjId;
    private long ruProcId;
    private long ruNodeId;
    private long ruTaskId;
    /**
     * Parsed as a number to pick the task entity, so it must be a digit string such as "1" or "3";
     * any other text makes the parse throw.
     */
    private String rollbackType;
    private String reason;

    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }

    public void setActevalobjId(long actevalobjId) {
        this.actevalobjId = actevalobjId;
    }

    public void setRuProcId(long ruProcId) {
        this.ruProcId = ruProcId;
    }

    public void setRuNodeId(long ruNodeId) {
        this.ruNodeId = ruNodeId;
    }

    public long getRuTaskId() {
        return ruTaskId;
    }

    public void setRuTaskId(long ruTaskId) {
        this.ruTaskId = ruTaskId;
    }

    public String getRollbackType() {
        return rollbackType;
    }

    public void setRollbackType(String rollbackType) {
        this.rollbackType = rollbackType;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
