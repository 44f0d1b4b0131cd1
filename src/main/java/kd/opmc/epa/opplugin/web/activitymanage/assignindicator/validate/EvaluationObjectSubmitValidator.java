/*
 * Fails a submit when the linked workflow task is already expired. The task id is supplied once
 * through the constructor, and validate() looks the task up through the domain service.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * <p>评估操作-评估对象子页面-提交操作</p>
 *
 */
public class EvaluationObjectSubmitValidator extends AbstractValidator {

    private static final ActivityEvaluationObjectDomainService ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();

    private String taskId = "";

    public EvaluationObjectSubmitValidator(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public void validate() {
        // The id must be a numeric string, because Long.parseLong throws on anything else.
        DynamicObject task = ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.getTask(Long.parseLong(this.taskId));
        int taskStatus = task.getInt("taskstatus");

        // The enum code is a string, so it is parsed to an int to compare with the stored
        // "taskstatus" value.
        if (Integer.parseInt(FlowRuTaskStatusEnum.EXPIRED.getCode()) == taskStatus) {
            ExtendedDataEntity[] dataEntities = getDataEntities();
            // A single fatal error is attached to the first entity, which is enough to fail the
            // whole operation.
            ExtendedDataEntity dataEntity = dataEntities[0];
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("该任务已被他人处理，提交失败。", "EvaluationObjectSubmitValidator_0", "opmc-epa-opplugin", new Object[0]));
        }
    }
}
