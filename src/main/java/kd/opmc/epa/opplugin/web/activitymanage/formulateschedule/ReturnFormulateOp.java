/*
 * Validates and returns formulation tasks in a batch, with the rollback itself run inside the
 * validator. Each task is traced through its run process to its evaluation object. A task passes
 * only if that object is at the TARGET_FORMULATING node and the task status is none of seven
 * blocking statuses. Passing tasks become RollbackParamBo entries sent together to
 * rollBackTargetTask with the reason taken from the operation option. The result code and per-task
 * messages decide which objects count as succeeded; on full success each task's view lock is
 * released, and weights and indicator scores are then reset for the succeeded objects.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;

/**
 * 退回操作
 */
public class ReturnFormulateOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(ReturnFormulateOp.class);
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    /**
     * Used for the rollback call. The field below is a second reference from the same getInstance
     * and is used only to release view locks.
     */
    private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();
    private static final ActivityEvaluationObjectApplicationService ACTIVITY_EVALUATION_OBJECT_APPLICATION_SERVICE
        = ActivityEvaluationObjectApplicationService.getInstance();

    private static final ActEvalObjDetailApplicationService ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE
        = ActEvalObjDetailApplicationService.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // flowruproc brings in the run process and its actevalobj, the evaluation object each task
        // belongs to. The other fields supply the handler name and id, the node id and the role id
        // read by the validator.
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
                // One evaluation object id per task, so two tasks on the same object give the same
                // id twice.
                List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity ->
                    dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(
                    Collectors.toList());
                // objMap supplies the person name, number and node fields for each object, because
                // the task rows do not load them.
                Map<Long, DynamicObject> objMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjById(objIds);
                // Built from every task but read only for the emptiness check, which holds exactly
                // when the batch is empty.
                Map<Long, Long> taskRoleMap = Arrays.stream(dataEntities)
                    .collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"),
                        task -> task.getDataEntity().getLong("flowrurole.id")));
                if (ObjectUtils.isEmpty(taskRoleMap)) {
                    return;
                }
                List<Long> passIds = new ArrayList<>(10);
                for (ExtendedDataEntity task : dataEntities) {
                    long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    String taskStatus = task.getDataEntity().getString("taskstatus");
                    String handlerNameStr = task.getDataEntity().getString("handler.name");
                    // A missing handler name becomes an empty string so the message argument is
                    // never null.
                    String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
                    // desc fills {0} in the task-status messages as name, a space, then number.
                    String desc = objDy.getString("person.name") + " " + objDy.getString("person.number");
                    // Same three-field check as the reset: nodestatus, assessnode.id and nodeindex
                    // must all equal the TARGET_FORMULATING values, otherwise the task gets the
                    // ReturnFormulateOp_0 error.
                    if (HRStringUtils.equals(objDy.getString("nodestatus"),
                        AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                        && HRStringUtils.equals(objDy.getString("assessnode.id"),
                        ProcessManageApEnum.TARGET_FORMULATING.getLabId())
                        && objDy.getLong("nodeindex")
                        == AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId()) {
                        //判断任务是否可退回
                        if (FlowRuTaskStatusEnum.PENDING.getCode().equals(taskStatus)) {
                            addErrorMessage(task, ResManager.loadKDString("{0}：{1}任务状态处于“已挂起”不能退回。",
                                "ReturnFormulateOp_1", "opmc-epa-opplugin", desc, handlerName));
                        } else if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                            addErrorMessage(task, ResManager.loadKDString("{0}：{1}任务状态处于“已失效”不能退回。",
                                "ReturnFormulateOp_2", "opmc-epa-opplugin", desc, handlerName));
                        } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                            addErrorMessage(task, ResManager.loadKDString("{0}：{1}任务状态处于“已退回”不能退回。",
                                "ReturnFormulateOp_3", "opmc-epa-opplugin", desc, handlerName));
                        } else if (FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatus)) {
                            addErrorMessage(task, ResManager.loadKDString("{0}：{1}任务状态处于“处理中”不能退回。",
                                "ReturnFormulateOp_4", "opmc-epa-opplugin", desc, handlerName));
                        } else if (FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(taskStatus)) {
                            addErrorMessage(task, ResManager.loadKDString("{0}：{1}任务状态处于“未激活”不能退回。",
                                "ReturnFormulateOp_5", "opmc-epa-opplugin", desc, handlerName));
                        } else if (FlowRuTaskStatusEnum.BE_WAITTING.getCode().equals(taskStatus)) {
                            addErrorMessage(task, ResManager.loadKDString("{0}：{1}任务状态处于“等待中”不能退回。",
                                "ReturnFormulateOp_6", "opmc-epa-opplugin", desc, handlerName));
                        } else if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                            addErrorMessage(task, ResManager.loadKDString("{0}：{1}任务状态处于“待处理”不能退回。",
                                "ReturnFormulateOp_7", "opmc-epa-opplugin", desc, handlerName));
                        } else {
                            passIds.add(task.getDataEntity().getLong("id"));
                        }
                    } else {
                        //当前单据活动状态不在制定中,则不能退回
                        this.addErrorMessage(task,
                            ResManager.loadKDString("{0} {1}：制定对象当前活动状态已不在“制定中”，不能退回。",
                                "ReturnFormulateOp_0", "opmc-epa-opplugin",
                                objDy.getString("person.name"), objDy.getString("person.number")));
                    }

                }
                // When every task was rejected, the workflow is not called.
                if (ObjectUtils.isEmpty(passIds)) {
                    return;
                }
                // The reason defaults to an empty string when the option has no "reason" variable,
                // and every rollback entry shares it.
                String reason = getOption().getVariableValue("reason", "");
                try {
                    List<RollbackParamBo> rollbackParamBos = new ArrayList<>(10);
                    // Only passed tasks are converted; each entry carries the run process, run
                    // node and task ids that identify the task in the workflow.
                    for (ExtendedDataEntity task : dataEntities) {
                        long taskId = task.getDataEntity().getLong("id");
                        if (!passIds.contains(taskId)) {
                            continue;
                        }
                        long procId = task.getDataEntity().getLong("flowruproc.id");
                        long nodeId = task.getDataEntity().getLong("flowrunode.id");
                        RollbackParamBo bo = new RollbackParamBo();
                        bo.setReason(reason);
                        bo.setRuProcId(procId);
                        bo.setRuNodeId(nodeId);
                        bo.setRuTaskId(taskId);
                        bo.setRollbackType("1");
                        rollbackParamBos.add(bo);
                    }
                    // validateMap in this result is keyed by task id, not by object id.
                    FlowValidateResultBo resultBo = APP_SERVICE.rollBackTargetTask(rollbackParamBos);
                    Map<Long, String> validateMap = resultBo.getValidateMap();
                    //全部制定对象ID
                    List<Long> allObjList = new ArrayList<>(10);
                    //退回失败的制定对象ID
                    List<Long> failObjList = new ArrayList<>(10);
                    //退回成功的制定对象ID
                    List<Long> successObjList = new ArrayList<>(10);
                    // The split runs only for a non-success code that has messages. A non-success
                    // code with an empty map leaves all three lists empty, so no object counts as
                    // succeeded and no lock is released.
                    if (!HRStringUtils.equals(resultBo.getCode(), FlowValidateResultBo.SUCCESS) && !ObjectUtils.isEmpty(validateMap)) {
                        for (ExtendedDataEntity task : dataEntities) {
                            long taskId = task.getDataEntity().getLong("id");
                            if (!passIds.contains(taskId)) {
                                continue;
                            }
                            // An object fails if any of its passed tasks has a message. Example:
                            // tasks A and B on object 10 and task C on object 20, with a message
                            // only for A, give allObjList [10, 10, 20], failObjList [10] and
                            // successObjList [20].
                            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                            allObjList.add(objId);
                            DynamicObject objDy = objMap.get(objId);
                            String taskRet = validateMap.get(taskId);
                            if (HRStringUtils.isNotEmpty(taskRet)) {
                                failObjList.add(objId);
                                this.addErrorMessage(task,
                                    ResManager.loadKDString(taskRet,
                                        "ReturnFormulateOp_8", "opmc-epa-opplugin",
                                        objDy.getString("person.name"),
                                        objDy.getString("person.number")));
                            }
                        }
                        for (Long objId : allObjList) {
                            if (!failObjList.contains(objId)) {
                                successObjList.add(objId);
                            }
                        }
                    }
                    // Code "1" is taken as full success. Every returned task has its object
                    // counted as succeeded and the view lock held by its handler released.
                    if (HRStringUtils.equals(resultBo.getCode(), FlowValidateResultBo.SUCCESS)) {
                        for (ExtendedDataEntity task : dataEntities) {
                            if (!passIds.contains(task.getDataEntity().getLong("id"))) {
                                continue;
                            }
                            // On full success one id is added per passed task, so an object with
                            // several tasks appears more than once in the list given to the weight
                            // and score reset. That reset runs after both branches, even when the
                            // list is empty.
                            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                            successObjList.add(objId);
                            // Locks are released by task and handler id only on full success, not
                            // for the succeeded part of a partial failure.
                            long handlerId = task.getDataEntity().getLong("handler.id");
                            long taskId = task.getDataEntity().getLong("id");
                            //释放锁定
                            ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.releaseViewLock(taskId, handlerId);
                        }
                    }
                    //重置权重和指标覆盖分
                    ACTIVITY_EVALUATION_OBJECT_APPLICATION_SERVICE.batchUpdateWeightAndIndctrScore(successObjList);
                } catch (Exception e) {
                    // On any exception every task in the batch, not only the passed ones, gets the
                    // workflow-failure error, with name and number taken from objMap.
                    LOG.error(e);
                    try {
                        for (ExtendedDataEntity task : dataEntities) {
                            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                            DynamicObject objDy = objMap.get(objId);
                            this.addErrorMessage(task,
                                ResManager.loadKDString("{0} {1}:调用绩效工作流失败，请联系IT管理员；",
                                    "ReturnFormulateOp_9", "opmc-epa-opplugin",
                                    objDy.getString("person.name"),
                                    objDy.getString("person.number")));
                        }
                    } catch (Exception exception) {
                        // Fallback when building those messages throws: one generic error is
                        // attached to the first task only.
                        this.addErrorMessage(dataEntities[0],ResManager.loadKDString("调用绩效工作流失败，请联系IT管理员；",
                            "ReturnFormulateOp_10","opmc-epa-opplugin"));
                    }
                }
            }
        });
    }
}
