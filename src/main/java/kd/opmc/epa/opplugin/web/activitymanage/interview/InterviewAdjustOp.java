/*
 * Operation plugin that reassigns the handler of interview workflow tasks, doing all of its work
 * inside one validator. Each selected task is checked against its evaluated object's interview
 * status, a rule against several tasks of one node in a multi-task selection, and its own task
 * status; a task that fails a check gets an error message and is skipped. Tasks that pass go, with
 * the handler map from the return_str option, to the interview service, which changes their
 * handlers. The validator then releases each passed task's view lock and reports any per-task
 * workflow failure.
 */
package kd.opmc.epa.opplugin.web.activitymanage.interview;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * 面谈调整操作
 */
public class InterviewAdjustOp extends HRDataBaseOp {

    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();

    private static final ActEvalObjDetailApplicationService ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE = ActEvalObjDetailApplicationService.getInstance();

    private static final InterviewObjApplication INTERVIEW_OBJ_APPLICATION = InterviewObjApplication.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // The validator reads flowruproc.actevalobj, taskstatus, handler.name, handler.id and
        // flowrunode.id, so these fields must be loaded on the task entities before validation
        // runs.
        evt.getFieldKeys().add("flowruproc");
        evt.getFieldKeys().add("taskstatus");
        evt.getFieldKeys().add("handler");
        evt.getFieldKeys().add("flowrunode");
        evt.getFieldKeys().add("flowrurole");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // All evaluated object IDs are collected first, so the objects are fetched with
                // one query instead of one per task.
                List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
                Map<Long, DynamicObject> objMap = INTERVIEW_OBJ_APPLICATION.queryEvalObjById(objIds);
                // The result is keyed by the ID of a running flow node and maps to that node's
                // tasks, and isCannotSet looks it up the same way.
                Map<Long, List<DynamicObject>> curNodeTaskMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.validateTaskOfSameHandler(dataEntities);
                Set<Long> passIds = new HashSet<>();
                // select_size is kept as text and parsed only inside isCannotSet.
                String selectSize = getOption().getVariableValue("select_size");
                for (ExtendedDataEntity task : dataEntities) {
                    long ruNodeId = task.getDataEntity().getLong("flowrunode.id");
                    long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    String taskStatus = task.getDataEntity().getString("taskstatus");
                    String handlerNameStr = task.getDataEntity().getString("handler.name");
                    // An empty handler name is replaced with "", so messages never show the word
                    // null in its place.
                    String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
                    // The name and number, joined with a space, identify the evaluated person in
                    // the messages for the checks after the status check.
                    String desc = objDy.getString("person.name") + " " + objDy.getString("person.number");
                    String activityStatus = objDy.getString("interstatus");
                    // 被评估对象当前状态为"面谈中"才可进行批量调整
                    if (!HRStringUtils.equals(ActivityStatusEnum.TO_BE_EXECUTE.getValue(), activityStatus)) {
                        String strResource = "{0} {1}：面谈对象当前面谈状态已不在“面谈中”，不能调整处理人。";
                        strResource = ResManager.loadKDString(strResource, "InterviewAdjustOp_0", "opmc-epa-opplugin",
                                objDy.getString("person.name"), objDy.getString("person.number"));
                        strResource = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(strResource);
                        addErrorMessage(task, strResource);
                        continue;
                    }
                    // 不能将同一个面谈对象下同一个角色的多个面谈任务的处理人调整为同一个处理人
                    else if (isCannotSet(curNodeTaskMap, selectSize, ruNodeId)) {
                        String strResource = "{0}：不能将同一个面谈对象下同一个角色的多个面谈任务的处理人调整为同一个处理人。";
                        strResource = ResManager.loadKDString(strResource, "InterviewAdjustOp_1", "opmc-epa-opplugin", desc, handlerName);
                        strResource = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(strResource);
                        addErrorMessage(task, strResource);
                        continue;
                    }
                    // 校验该任务是否为可调整状态（未处理、未失效、未退回）
                    if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
                        String strResource = "{0}：{1}任务状态处于“已处理”不能调整处理人。";
                        strResource = ResManager.loadKDString(strResource, "InterviewAdjustOp_2", "opmc-epa-opplugin", desc, handlerName);
                        strResource = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(strResource);
                        addErrorMessage(task, strResource);
                        continue;
                    }
                    if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                        String strResource = "{0}：{1}任务状态处于“已失效”不能调整处理人。";
                        strResource = ResManager.loadKDString(strResource, "InterviewAdjustOp_3", "opmc-epa-opplugin", desc, handlerName);
                        strResource = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(strResource);
                        addErrorMessage(task, strResource);
                        continue;
                    }
                    if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                        String strResource = "{0}：{1}任务状态处于“已退回”不能调整处理人。";
                        strResource = ResManager.loadKDString(strResource, "InterviewAdjustOp_4", "opmc-epa-opplugin", desc, handlerName);
                        strResource = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(strResource);
                        addErrorMessage(task, strResource);
                        continue;
                    }
                    // Only tasks that pass every check are recorded, by their own ID.
                    passIds.add(task.getDataEntity().getLong("id"));
                }

                // Filtering the original array keeps the tasks in their selection order. If none
                // passed, the service call and the lock release are both skipped.
                List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities).filter(task -> passIds.contains(task.getDataEntity().getLong("id"))).collect(Collectors.toList());
                if (ObjectUtils.isEmpty(taskEntities)) {
                    return;
                }
                String returnStr = getOption().getVariableValue("return_str");
                // return_str holds a Base64 string that deserializes to a map from String keys to
                // lists of Long handler IDs, and this map is handed to the service unchanged.
                Map<String, List<Long>> handlerInfo = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(returnStr);
                List<AssignHandlerVO> assignHandlerVOS;
                try {
                    assignHandlerVOS = INTERVIEW_OBJ_APPLICATION.modifyHandlerAfterStartProcess(taskEntities, handlerInfo);
                } catch (Exception e) {
                    try {
                        for (ExtendedDataEntity dataEntity : taskEntities) {
                            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                            DynamicObject objDy = objMap.get(objId);
                            String strResource = "{0} {1}:调用绩效工作流失败，请联系IT管理员；";
                            strResource = ResManager.loadKDString(strResource, "InterviewAdjustOp_5", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"));
                            addErrorMessage(dataEntity, strResource);
                        }
                    } catch (Exception exception) {
                        addErrorMessage(taskEntities.get(0), ResManager.loadKDString("调用绩效工作流失败，请联系IT管理员；", "InterviewAdjustOp_6", "opmc-epa-opplugin"));
                    }
                    return;
                }
                // The merge function keeps the later result when two results share a task ID. For
                // example, results (7, true) and (7, false) leave task 7 marked as failed.
                Map<Long, Tuple<Boolean, String>> resMap = assignHandlerVOS.stream().collect(Collectors.toMap(AssignHandlerVO::getTaskId, task -> new Tuple<>(task.isSucess(), task.getErrorMessage()), (task1, task2) -> task2));
                for (ExtendedDataEntity dataEntity : taskEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    long handlerId = dataEntity.getDataEntity().getLong("handler.id");
                    long taskId = dataEntity.getDataEntity().getLong("id");
                    // The view lock is released for every passed task, whatever its result. It
                    // uses the handler ID held by the loaded entity.
                    ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.releaseViewLock(taskId, handlerId);
                    Tuple<Boolean, String> taskRet = resMap.get(dataEntity.getBillPkId());
                    // A task with no result from the service is treated like a success and gets no
                    // message.
                    if (taskRet == null || taskRet.item1) {
                        continue;
                    }
                    DynamicObject objDy = objMap.get(objId);
                    String strResource = taskRet.item2;
                    // The workflow's own error text is used as the message pattern, with the
                    // person's name and number as its format arguments.
                    strResource = ResManager.loadKDString(strResource, "InterviewAdjustOp_7", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"));
                    addErrorMessage(dataEntity, strResource);
                }
            }

            /**
             * 是否无法设置该处理人
             * @param curNodeTaskMap 批量选择的任务map
             * @param selectSize    选择的数量
             * @param ruNodeId      任务节点id
             * @return 是否无法设置该处理人
             */
            private boolean isCannotSet(Map<Long, List<DynamicObject>> curNodeTaskMap, String selectSize,
                                     long ruNodeId) {
                // The && operators short-circuit, so select_size is parsed only when the node has
                // more than one task in the map. For example, a node with 2 tasks and select_size
                // "3" is rejected, while select_size "1" allows it.
                return !ObjectUtils.isEmpty(curNodeTaskMap)
                        && !ObjectUtils.isEmpty(curNodeTaskMap.get(ruNodeId))
                        && curNodeTaskMap.get(ruNodeId).size() > 1
                        && Integer.parseInt(selectSize)>1;
            }
        });
    }

}
