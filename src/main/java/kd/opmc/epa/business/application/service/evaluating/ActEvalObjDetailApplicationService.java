/*
 * Entry points for evaluation object detail pages: rolling back indicator formulation tasks
 * through the shared workflow domain service, and releasing a handler's view lock on a task.
 */
package kd.opmc.epa.business.application.service.evaluating;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuHandlerDomainService;

/**
 * 考核对象明细应用服务：任务退回、任务查看锁
 */
public class ActEvalObjDetailApplicationService {
    private static final ActEvalObjDetailApplicationService INSTANCE = new ActEvalObjDetailApplicationService();
    /** 处理人打开任务时持有的查看锁（task 任务 id，user 处理人） */
    private static final HRBaseServiceHelper VIEW_LOCK_HELPER = new HRBaseServiceHelper("pbs_taskviewlock");

    public static ActEvalObjDetailApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 退回指标制定任务：code "1" 为全部退回；否则 validateMap 按任务 id 记下失败信息
     */
    public FlowValidateResultBo rollBackTargetTask(List<RollbackParamBo> params) {
        return FlowRuHandlerDomainService.getInstance().rollback(params);
    }

    /**
     * 释放处理人在任务上的查看锁
     */
    public void releaseViewLock(long taskId, long handlerId) {
        // Removes only the lock rows that match both this task and this handler, so locks that
        // other handlers hold on the same task stay in place.
        VIEW_LOCK_HELPER.deleteByFilter(new QFilter[] {new QFilter("task", "=", taskId), new QFilter("user", "=", handlerId)});
    }
}
