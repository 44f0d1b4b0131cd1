/*
 * Validates a batch of formulation tasks before their formulator is removed, then removes the
 * formulators of the tasks that pass through the workflow service and turns its per-task results
 * into validation errors. onPreparePropertys loads the process, status, handler, node and role
 * fields that the validator reads. The validator first looks up each task's evaluation object and
 * every task under the same run roles. A task passes only if its object is still in formulating,
 * its role keeps another task, and its status is not processed, expired or returned. Passing tasks
 * get their view lock released whatever the workflow result is.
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
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * @desc 删除制定人
 **/
public class FormulateDelFormulatorOp extends HRDataBaseOp {

    /**
     * Service instances are fetched once and shared by every run; the manage service both supplies
     * evaluation objects and performs the handler deletion.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Every field the validator reads through these references is loaded here: the process for
        // its evaluation object, task status, handler name and id, the node, and the run role.
        args.getFieldKeys().add("flowruproc");
        args.getFieldKeys().add("taskstatus");
        args.getFieldKeys().add("handler");
        args.getFieldKeys().add("flowrunode");
        args.getFieldKeys().add("flowrurole");
    }

    /**
     * Used only to release a task's view lock once the deletion call has returned.
     */
    private static final ActEvalObjDetailApplicationService ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE = ActEvalObjDetailApplicationService.getInstance();

    /**
     * 删除制定人前配置校验
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator also performs the deletion itself, so tasks that fail a check are simply
        // left out of the workflow call.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Evaluation object ids are gathered one per task, duplicates included, and
                // resolved in one query into a map keyed by object id.
                List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> {
                    return dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                }).collect(Collectors.toList());

                Map<Long, DynamicObject> objMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjById(objIds);
                // The map is read only for emptiness, so the validator stops early exactly when
                // the batch holds no task entities.
                Map<Long, Long> taskRoleMap = Arrays.stream(dataEntities).collect(Collectors.toMap(task -> {
                    return task.getDataEntity().getLong("id");
                }, task -> {
                    return task.getDataEntity().getLong("flowrurole.id");
                }));
                if (ObjectUtils.isEmpty(taskRoleMap)) {
                    return;
                }
                List<Long> roleIds = Arrays.stream(dataEntities).map(task -> {
                    return task.getDataEntity().getLong("flowrurole.id");
                }).collect(Collectors.toList());
                // Loads every task under the selected roles, not only the selected ones, so the
                // number of tasks each role holds can be counted below.
                DynamicObject[] taskDys = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByRunRoleIds(roleIds);
                Set<Long> passIds = new HashSet<>();
                for (ExtendedDataEntity task : dataEntities) {
                    long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    String taskStatus = task.getDataEntity().getString("taskstatus");
                    String handlerNameStr = task.getDataEntity().getString("handler.name");
                    String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
                    // The object is read without a null check, so each task's evaluation object
                    // must have come back from the query.
                    String desc = objDy.getString("person.name") + " " + objDy.getString("person.number");
                    // The object counts as formulating only when status, node id and node index
                    // all match the formulating node; any mismatch gives one error and skips the
                    // task checks.
                    if (!(HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                            && HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId())
                            && objDy.getLong("nodeindex") == AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId())) {
                        this.addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("{0} {1}：制定对象当前活动状态已不在“制定中”，不能删除制定人。",
                                "FormulateDelFormulatorOp_0", "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number")})));
                    } else {
                        long roleId = task.getDataEntity().getLong("flowrurole.id");
                        // Removal is refused when the role would be left without a task: if role 7
                        // holds tasks A and B the count is 2 and A may go, but if it holds only A
                        // the count is 1 and A is kept.
                        if (ObjectUtils.isEmpty(taskDys) || Arrays.stream(taskDys).filter(dy -> dy.getLong("flowrurole.id") == roleId).count() <= 1) {
                            this.addErrorMessage(task, ResManager.loadKDString("{0}：{1}任务对应角色至少要有一个制定任务，不能删除。",
                                    "FormulateDelFormulatorOp_1", "opmc-epa-opplugin", new Object[]{desc, handlerName}));
                            continue;
                        }
                        // Status checks run in order and the first match records its one message,
                        // so a task never gets two status errors.
                        if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
                            this.addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("{0}：{1}任务状态处于“已处理”不能删除制定人。",
                                    "FormulateDelFormulatorOp_2", "opmc-epa-opplugin", new Object[]{desc, handlerName})));
                            continue;
                        }
                        if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                            this.addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("{0}：{1}任务状态处于“已失效”不能删除制定人。",
                                    "FormulateDelFormulatorOp_3", "opmc-epa-opplugin", new Object[]{desc, handlerName})));
                            continue;
                        }
                        if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                            this.addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("{0}：{1}任务状态处于“已退回”不能删除制定人。",
                                    "FormulateDelFormulatorOp_4", "opmc-epa-opplugin", new Object[]{desc, handlerName})));
                            continue;
                        }
                        // Only task ids reaching this point are handed to the workflow.
                        passIds.add(task.getDataEntity().getLong("id"));
                    }
                }
                List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities).filter(task -> passIds.contains(task.getDataEntity().getLong("id"))).collect(Collectors.toList());
                if (ObjectUtils.isEmpty(taskEntities)) {
                    return;
                }
                List<AssignHandlerVO> assignHandlerVOS;
                try {
                    // Only passing tasks are sent, and an exception here rejects all of them with
                    // no per-task results.
                    assignHandlerVOS = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.deleteHandlerAfterStartProcess(taskEntities, "1");
                } catch (Exception ex) {
                    // If building a named message fails, for example because an object is missing
                    // from the map, one generic message is put on the first passing task instead.
                    try {
                        for (ExtendedDataEntity dataEntity : taskEntities) {
                            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                            DynamicObject objDy = objMap.get(objId);
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("{0} {1}:调用绩效工作流失败，请联系IT管理员；",
                                    "FormulateDelFormulatorOp_5", "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number")}));
                        }
                    } catch (Exception exception) {
                        this.addErrorMessage(taskEntities.get(0), ResManager.loadKDString("调用绩效工作流失败，请联系IT管理员；", "FormulateDelFormulatorOp_6", "opmc-epa-opplugin", new Object[]{}));
                    }
                    return;
                }
                // Results are keyed by task id; a second result for the same id replaces the
                // first, and each keeps its success flag and error text.
                Map<Long, Tuple<Boolean, String>> resMap = assignHandlerVOS.stream().collect(Collectors.toMap(AssignHandlerVO::getTaskId, task -> new Tuple(task.isSucess(), task.getErrorMessage()), (task1, task2) -> task2));
                for (ExtendedDataEntity dataEntity : taskEntities) {
                    long handlerId = dataEntity.getDataEntity().getLong("handler.id");
                    long taskId = dataEntity.getDataEntity().getLong("id");
                    // The view lock is released for every passing task before its result is
                    // checked, so a failed deletion still frees the lock.
                    ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.releaseViewLock(taskId, handlerId);

                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    // A task without a returned result gets no error and is treated as deleted.
                    Tuple<Boolean, String> taskRet = resMap.get(dataEntity.getBillPkId());
                    if (taskRet != null && !taskRet.item1.booleanValue()) {
                        DynamicObject objDy = objMap.get(objId);
                        // The workflow's error text is used as the message pattern, filled with
                        // the object person's name and number.
                        this.addErrorMessage(dataEntity, ResManager.loadKDString(taskRet.item2, "FormulateDelFormulatorOp_7", "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number")}));
                    }
                }
            }
        });
    }
}
