/*
 * Immutable outcome of one handler change. It holds the id the outcome is reported under (a run
 * role id or a task id, depending on the service method), a success flag, and the failure text,
 * which is null on success.
 */
package kd.opmc.pbs.business.domain.workflow.vo;

/**
 * 处理人设置结果（按任务）
 */
public class AssignHandlerVO {
    private Long taskId;
    private boolean sucess;
    private String errorMessage;

    public AssignHandlerVO(Long taskId, boolean sucess, String errorMessage) {
        this.taskId = taskId;
        this.sucess = sucess;
        this.errorMessage = errorMessage;
    }

    public Long getTaskId() {
        return taskId;
    }

    public boolean isSucess() {
        return sucess;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
