/*
 * Handles the reminder (push) operation on interview tasks, doing all of its work inside one
 * validator. The validator looks up each task's evaluation object and rejects tasks whose object's
 * interstatus is not the to-be-executed value. It sends reminders for the remaining tasks in one
 * batch call, then turns each failed push into an error message. The field loading in
 * onPreparePropertys must supply flowruproc, taskstatus and handler, because the validator reads
 * those paths.
 */
package kd.opmc.epa.opplugin.web.activitymanage.interview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * 面谈任务处理-催办操作插件
 *
 */

public class InterviewTaskPushOp extends HRDataBaseOp {

    /**
     * Service singleton whose pushTask sends the reminders and reports a result for each task id.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    /**
     * Each error message passes through getCusTerminology before it is attached.
     */
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();

    private static final InterviewObjApplication INTERVIEW_OBJ_APPLICATION = InterviewObjApplication.getInstance();



    /**
     * Adds the fields the validator reads: flowruproc.actevalobj to find the evaluation object,
     * taskstatus for the status label and handler.name for messages.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("flowruproc");
        e.getFieldKeys().add("taskstatus");
        e.getFieldKeys().add("handler");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {

                ExtendedDataEntity[] dataEntities = getDataEntities();
                //获取评估对象ID
                List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
                //查询评估对象
                Map<Long, DynamicObject> objMap = INTERVIEW_OBJ_APPLICATION.queryEvalObjById(objIds);
                // If no evaluation object is found for any task, the validator stops here, adding
                // no error and sending no reminder.
                if ( ObjectUtils.isEmpty(objMap)){
                    return;
                }
                // Collects the ids of tasks that pass the status check; only these are pushed, and
                // only these can get the generic failure message later.
                List<Long> taskIds = new ArrayList<>(10);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    String activityStatus = objDy.getString("interstatus");
                    // Example: an object whose interstatus differs from TO_BE_EXECUTE gets the
                    // "not interviewing" error with its person's name and number, and its task is
                    // left out of the push.
                    if (!HRStringUtils.equals(ActivityStatusEnum.TO_BE_EXECUTE.getValue(), activityStatus)) {
                        addErrorMessage(dataEntity, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE
                                .getCusTerminology(ResManager.loadKDString("{0} {1}：面谈对象当前面谈状态已不在“面谈中”，不能催办。",
                                        "InterviewTaskPushOp_0",
                                        "opmc-epa-opplugin",
                                        objDy.getString("person.name"),
                                        objDy.getString("person.number"))));
                    } else {
                        long taskId = (long) dataEntity.getDataEntity().getPkValue();
                        taskIds.add(taskId);
                    }
                }
                // The push happens here, during validation, for the whole batch at once; the
                // returned map is read per task below.
                Map<Long, ReminderVO> resultMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.pushTask(taskIds);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    // A missing entry or an unsuccessful result falls through to the error
                    // handling below.
                    ReminderVO reminderVO = resultMap.get(dataEntity.getBillPkId());
                    if (reminderVO != null && reminderVO.isSucess()) {
                        continue;
                    }
                    String taskStatus = dataEntity.getDataEntity().getString("taskstatus");
                    // Turns the stored combo value into its display name from the
                    // epa_interflowrutask entity for use in the message.
                    String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_interflowrutask", "taskstatus", taskStatus);
                    // A disabled handler gets its own message, which says the task was moved to
                    // suspended.
                    if (reminderVO != null && reminderVO.getErrorType() == ReminderVO.HANDLER_DISABLED) {
                        addErrorMessage(dataEntity, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("面谈对象-{0} {1}：处理人-{2}已经被禁用，任务状态变更为“已挂起”，不能催办。", "InterviewTaskPushOp_1", "opmc-epa-opplugin",
                                objDy.getString("person.name"),
                                objDy.getString("person.number"),
                                dataEntity.getDataEntity().getString("handler.name"))));
                    } else {
                        long taskId = (long) dataEntity.getDataEntity().getPkValue();
                        // Tasks rejected by the status check are not in taskIds, so they keep only
                        // their first error instead of getting a second one here.
                        if (taskIds.contains(taskId)) {
                            addErrorMessage(dataEntity, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("面谈对象-{0} {1}：处理人-{2}在当前节点的面谈任务处在“{3}”，不能催办。", "InterviewTaskPushOp_2", "opmc-epa-opplugin",
                                    objDy.getString("person.name"),
                                    objDy.getString("person.number"),
                                    dataEntity.getDataEntity().getString("handler.name"),
                                    taskStatusStr)));
                        }

                    }
                }
            }
        });
    }


}
