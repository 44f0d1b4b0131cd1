/*
 * Validates an "adjust formulator" request on formulating-stage tasks and, inside that same
 * validator, passes the tasks that pass to the workflow service. It first loads each task's
 * evaluation object and the per-node task lists. Each task is then checked against the object's
 * stage, the duplicate-handler rule and its own status, and the ids of tasks that pass are
 * collected. Only those tasks are sent to `modifyHandlerAfterStartProcess` with a handler map
 * decoded from the "return_str" option. Per-task workflow results are mapped back to error
 * messages, and the view lock is released for every task that was sent.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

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
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * 制定中-调整制定人
 */
public class FormulateAdjustFormulatorOp extends HRDataBaseOp {

    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();

    private static final ActEvalObjDetailApplicationService ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE = ActEvalObjDetailApplicationService.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // These keys make the loaded data entities carry the fields the validator reads through
        // paths such as "flowruproc.actevalobj", "handler.name", "handler.id" and "flowrunode.id".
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
                ExtendedDataEntity[] dataEntities = this.getDataEntities();

                // 获取制定对象
                List<Long> objIds = Arrays.stream(dataEntities).
                        map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
                // Both lookups run once for the whole batch, before the loop, so the loop only
                // reads from maps. `objMap` is keyed by evaluation object id and `curNodeTaskMap`
                // by run node id.
                Map<Long, DynamicObject> objMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjById(objIds);
                Map<Long, List<DynamicObject>> curNodeTaskMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.validateTaskOfSameHandler(dataEntities);
                Set<Long> passIds = new HashSet<>();

                // 调整后制定人不允许重复
                String selectSize = this.getOption().getVariableValue("select_size");
                for (ExtendedDataEntity task : dataEntities) {
                    long ruNodeId = task.getDataEntity().getLong("flowrunode.id");
                    long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    String taskStatus = task.getDataEntity().getString("taskstatus");
                    String handlerNameStr = task.getDataEntity().getString("handler.name");
                    String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
                    String desc = objDy.getString("person.name") + " " + objDy.getString("person.number");
                    // The object counts as formulating only when the node status, the assess node
                    // id and the node index all match the target-formulating values; any one
                    // mismatch rejects the task.
                    if (!HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus()) || !HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId()) || objDy.getLong("nodeindex") != AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId().longValue()) {
                        this.addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("{0} {1}：制定对象当前活动状态已不在“制定中”，不能调整制定人。", "FormulateAdjustFormulatorOp_0", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"))));
                        continue;
                    } else if (isCannotSet(curNodeTaskMap, selectSize, ruNodeId)) {
                        this.addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("{0}：不能将同一个制定对象下同一个角色的多个制定任务的制定人调整为同一个制定人。", "FormulateAdjustFormulatorOp_1", "opmc-epa-opplugin", desc, handlerName)));
                        continue;
                    } else if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
                        this.addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("{0}：{1}任务状态处于“已处理”不能调整制定人。", "FormulateAdjustFormulatorOp_2", "opmc-epa-opplugin", desc, handlerName)));
                        continue;
                    } else if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                        this.addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("{0}：{1}任务状态处于“已失效”不能调整制定人。", "FormulateAdjustFormulatorOp_3", "opmc-epa-opplugin", desc, handlerName)));
                        continue;
                    } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                        this.addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("{0}：{1}任务状态处于“已退回”不能调整制定人。", "FormulateAdjustFormulatorOp_4", "opmc-epa-opplugin", desc, handlerName)));
                        continue;
                    }
                    // Only tasks that clear every check reach this point; the workflow call and
                    // the lock release below see no others.
                    passIds.add(task.getDataEntity().getLong("id"));
                }

                // Filtering the original array keeps the input order of the tasks that passed.
                List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities).filter(task -> passIds.contains(task.getDataEntity().getLong("id"))).collect(Collectors.toList());
                if (ObjectUtils.isEmpty(taskEntities)) {
                    return;
                }
                // 调用工作流服务,调整当前步骤的经办人
                String returnStr = this.getOption().getVariableValue("return_str");
                // "return_str" is a Base64-serialized map of string keys to lists of Long ids,
                // which is handed unchanged to the workflow service.
                Map<String, List<Long>> handlerInfo = (Map) SerializationUtils.deSerializeFromBase64(returnStr);
                List<AssignHandlerVO> assignHandlerVOS;
                try {
                    assignHandlerVOS = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.modifyHandlerAfterStartProcess(taskEntities, handlerInfo);
                } catch (Exception e) {
                    // If the workflow call throws, every sent task is marked failed and nothing
                    // below runs, so no view lock is released. If building those per-person
                    // messages throws too, a single generic error goes on the first sent task.
                    try {
                        for (ExtendedDataEntity dataEntity : taskEntities) {
                            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                            DynamicObject objDy = objMap.get(objId);
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("{0} {1}:调用绩效工作流失败，请联系IT管理员；", "FormulateAdjustFormulatorOp_5", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number")));
                        }
                        return;
                    } catch (Exception exception) {
                        this.addErrorMessage(taskEntities.get(0), ResManager.loadKDString("调用绩效工作流失败，请联系IT管理员；", "FormulateAdjustFormulatorOp_6", "opmc-epa-opplugin"));
                        return;
                    }
                }
                // Results are keyed by task id; when the service returns the same task twice, the
                // later entry wins.
                Map<Long, Tuple<Boolean, String>> resMap = assignHandlerVOS.stream().collect(Collectors.toMap(AssignHandlerVO::getTaskId, task -> new Tuple(task.isSucess(), task.getErrorMessage()), (task1, task2) -> task2));
                for (ExtendedDataEntity dataEntity : taskEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    long handlerId = dataEntity.getDataEntity().getLong("handler.id");
                    long taskId = dataEntity.getDataEntity().getLong("id");
                    // The view lock is released for each sent task, whether or not the workflow
                    // reported success for it.
                    ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.releaseViewLock(taskId, handlerId);
                    // A task that is missing from the results or reported success gets no error.
                    Tuple<Boolean, String> taskRet = resMap.get(dataEntity.getBillPkId());
                    if (taskRet != null && !taskRet.item1) {
                        DynamicObject objDy = objMap.get(objId);
                        // The workflow's own error text is used as the message template, with the
                        // person's name and number passed as its arguments.
                        this.addErrorMessage(dataEntity, ResManager.loadKDString(taskRet.item2, "FormulateAdjustFormulatorOp_7", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number")));
                    }
                }
            }

            // True only when the node has more than one current task and the option value is above
            // 1. For example, a node with 2 tasks and "select_size" of "2" is rejected, while "1"
            // is allowed. Short-circuiting means `parseInt` runs only when the earlier conditions
            // hold.
            private boolean isCannotSet(Map<Long, List<DynamicObject>> curNodeTaskMap, String selectSize, long ruNodeId) {
                return !ObjectUtils.isEmpty(curNodeTaskMap) && !ObjectUtils.isEmpty(curNodeTaskMap.get(ruNodeId))
                        && curNodeTaskMap.get(ruNodeId).size() > 1 && Integer.parseInt(selectSize) > 1;
            }
        });
    }
}
