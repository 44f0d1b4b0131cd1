/*
 * Sends reminders for the flow tasks selected in evaluation progress, in one of two modes chosen
 * by the "OP_SOURCE" option. In "formulate" mode a task is reminded only when its evaluation
 * object is at the target-formulating node. In any other mode, which defaults to "eval", a task is
 * reminded only when its status is PROCESSING or WAITING. A validator loads each task's object
 * through "flowruproc.actevalobj", builds the list of task ids, calls pushTask once, and then adds
 * an error to each row whose reminder failed. Formulate-mode messages pass through the custom
 * terminology service before they are shown.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * @Description 评估进度-制定任务推送统计操作插件
 *
 */
public class EvalTaskPushOp extends HRDataBaseOp {
    /**
     * Shared service instance used for the object query and for pushing the reminders.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    /**
     * Rewrites formulate-mode messages through getCusTerminology.
     */
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields supply "flowruproc.actevalobj", "taskstatus" and "handler.name", which the
        // validator reads from each row.
        e.getFieldKeys().add("flowruproc");
        e.getFieldKeys().add("taskstatus");
        e.getFieldKeys().add("handler");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Each row here is a task record: its primary key is the task id used both for pushing and
        // for the result lookup.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // Object ids are not made distinct here, so rows for the same object repeat the
                // id; the query returns a map keyed by object id.
                List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
                Map<Long, DynamicObject> objMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjById(objIds);
                // "OP_SOURCE" is read with the default "eval". It is read both when choosing the
                // tasks and again in the result loop, so both reads must give the same mode.
                OperateOption option = getOption();
                //推送流程任务
                List<Long> taskIds = new ArrayList<>(10);
                //制定任务推送统计
                if ("formulate".equals(option.getVariableValue("OP_SOURCE", "eval"))) {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                        DynamicObject objDy = objMap.get(objId);
                        // All three checks must pass: the node status, "assessnode.id" equal to
                        // the TARGET_FORMULATING label id, and "nodeindex" equal to its node id. A
                        // row that fails any one of them is rejected.
                        if (HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                                && HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId()) &&
                                objDy.getLong("nodeindex") == AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId()) {
                            // The primary key is cast to Long and unboxed, so it must be a
                            // non-null Long.
                            long taskId = (Long) dataEntity.getDataEntity().getPkValue();
                            taskIds.add(taskId);
                        } else {
                            // The rejected row's id never enters taskIds. Because of this, the
                            // result loop later skips the status message for it, and the row is
                            // reported only once.
                            addErrorMessage(dataEntity, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("{0} {1}：制定对象当前活动状态已不在“制定中”，不能催办。", "EvalTaskPushOp_0", "opmc-epa-opplugin",
                                    objDy.getString("person.name"), objDy.getString("person.number"))));
                        }
                    }
                } else {
                    //评估进度
                    taskIds = Arrays.stream(dataEntities).filter(dataEntity -> StringUtils.equals(dataEntity.getDataEntity().getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSING.getCode()) ||
                            StringUtils.equals(dataEntity.getDataEntity().getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode())).map(dataEntity -> (Long) dataEntity.getDataEntity().getPkValue()).collect(Collectors.toList());
                }

                //发送任务催办
                Map<Long, ReminderVO> resultMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.pushTask(taskIds);

                //任务校验
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    // Looks up the result by getBillPkId, which is the same task id that was
                    // pushed.
                    ReminderVO reminderVO = resultMap.get(dataEntity.getBillPkId());
                    if (reminderVO == null || !reminderVO.isSucess()) {
                        //制定任务推送
                        if ("formulate".equals(option.getVariableValue("OP_SOURCE", "eval"))) {
                            String taskStatus = dataEntity.getDataEntity().getString("taskstatus");
                            // Formulate mode takes the status display name from
                            // "epa_formulateflowrutask" rather than from the evaluation task
                            // entity.
                            String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_formulateflowrutask", "taskstatus", taskStatus);
                            // This branch needs a non-null result, so only tasks that were
                            // actually pushed can get the disabled-handler message.
                            if (reminderVO != null && reminderVO.getErrorType() == ReminderVO.HANDLER_DISABLED) {
                                addErrorMessage(dataEntity, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("制定对象-{0} {1}：制定人-{2}已经被禁用，任务状态变更为“已挂起”，不能催办。", "EvalTaskPushOp_1",
                                        "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"), dataEntity.getDataEntity().getString("handler.name"))));
                            } else {
                                long taskId = (Long) dataEntity.getDataEntity().getPkValue();
                                // The status message is added only for tasks that were pushed.
                                // Rows already rejected for their node state therefore do not get
                                // a second error.
                                if (taskIds.contains(taskId)) {
                                    addErrorMessage(dataEntity, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("制定对象-{0} {1}：制定人-{2}在当前节点的制定任务处在“{3}”，不能催办。", "EvalTaskPushOp_2",
                                            "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"), dataEntity.getDataEntity().getString("handler.name"), taskStatusStr)));
                                }
                            }
                        }

                        //评估进度任务推送
                        else {
                            String taskStatus = dataEntity.getDataEntity().getString("taskstatus");
                            // Eval mode takes the status display name from "epa_evalflowrutask".
                            String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_evalflowrutask", "taskstatus", taskStatus);
                            if (reminderVO != null && reminderVO.getErrorType() == ReminderVO.HANDLER_DISABLED) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("评估对象-{0} {1}：评估人-{2}已经被禁用，任务状态变更为“已挂起”，不能催办。", "EvalTaskPushOp_3", "opmc-epa-opplugin", objDy.getString("person.name"),
                                        objDy.getString("person.number"), dataEntity.getDataEntity().getString("handler.name")));
                            } else {
                                // No taskIds check is made here, so any row filtered out for its
                                // status, having a null result, gets this message naming its
                                // current status.
                                addErrorMessage(dataEntity, ResManager.loadKDString("评估对象-{0} {1}：评估人-{2}在当前节点的评估任务处在“{3}”，无需催办", "EvalTaskPushOp_4", "opmc-epa-opplugin", objDy.getString("person.name"),
                                        objDy.getString("person.number"), dataEntity.getDataEntity().getString("handler.name"), taskStatusStr));
                            }
                        }


                    }
                }
            }
        });
    }


}
