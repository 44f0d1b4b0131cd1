/*
 * Immutable result of one reminder: a success flag and an errorType code, with a named constant
 * for each of the two failure codes.
 */
package kd.opmc.pbs.business.domain.workflow.vo;

/**
 * 催办结果（按任务）；errorType 2 表示处理人已禁用，任务已挂起
 */
public class ReminderVO {
    public static final int HANDLER_DISABLED = 2;
    public static final int STATUS_NOT_REMINDABLE = 1;
    private final boolean sucess;
    private final int errorType;

    public ReminderVO(boolean sucess, int errorType) {
        this.sucess = sucess;
        this.errorType = errorType;
    }

    public boolean isSucess() {
        return sucess;
    }

    public int getErrorType() {
        return errorType;
    }
}
