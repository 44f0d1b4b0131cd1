/*
 * Deletes handlers from running interview workflow tasks, after validating each selected task row.
 * The extra fields requested in onPreparePropertys are what the validator reads from each row. The
 * validator looks up the interview object behind each task and rejects rows by interview status,
 * role status or task status, or when the row's role has no other task. It passes the remaining
 * rows in one batch to the activity evaluation object service to remove their handlers. It then
 * releases each passing task's view lock and reports any per-task failure the workflow returns.
 */
package kd.opmc.epa.opplugin.web.interview;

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
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

public class InterviewDelFormulatorOp extends HRDataBaseOp {
    /**
     * Service singletons, fetched once when the class loads and shared by every call.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static final InterviewObjApplication INTERVIEW_OBJ_APPLICATION = InterviewObjApplication.getInstance();

    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();

    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // Adds these fields to the loaded rows; the validator reads paths under them, such as
        // flowruproc.actevalobj, handler.name and flowrurole.rolestatus.
        evt.getFieldKeys().add("flowruproc");
        evt.getFieldKeys().add("taskstatus");
        evt.getFieldKeys().add("handler");
        evt.getFieldKeys().add("flowrunode");
        evt.getFieldKeys().add("flowrurole");
    }

    private static final ActEvalObjDetailApplicationService ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE = ActEvalObjDetailApplicationService.getInstance();


    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // Interview object ids are collected from every row so that their objects are
                // fetched in one call; objMap, keyed by those ids, supplies each row's person
                // name, person number and interstatus.
                List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
                Map<Long, DynamicObject> objMap = INTERVIEW_OBJ_APPLICATION.queryEvalObjById(objIds);
                Map<Long, Long> taskRoleMap = Arrays.stream(dataEntities).collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"), task -> task.getDataEntity().getLong("flowrurole.id")));
                // The map is empty only when no rows are selected, so the validator returns before
                // any query below runs.
                if (ObjectUtils.isEmpty(taskRoleMap)) return;
                List<Long> roleIds = Arrays.stream(dataEntities).map(task -> task.getDataEntity().getLong("flowrurole.id")).collect(Collectors.toList());
                // Tasks are queried once for the roles of all selected rows together. The
                // single-handler check below counts the tasks of each row's own role.
                DynamicObject[] taskDys = FLOW_RU_TASK_ENTITY_SERVICE.queryTasksByRunRoleIds(roleIds);
                Set<Long> passIds = new HashSet<>();
                for (ExtendedDataEntity task : dataEntities) {
                    long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    String roleStatus = task.getDataEntity().getString("flowrurole.rolestatus");
                    String taskStatus = task.getDataEntity().getString("taskstatus");
                    String handlerNameStr = task.getDataEntity().getString("handler.name");
                    String handlerNumberStr = task.getDataEntity().getString("handler.number");
                    // A missing handler name or number becomes an empty string, so the label keeps
                    // the form "name number" with blank parts.
                    String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
                    String handlerNumber = HRStringUtils.isEmpty(handlerNumberStr) ? "" : handlerNumberStr;
                    String handler = handlerName + " " + handlerNumber;
                    String desc = objDy.getString("person.name") + " " + objDy.getString("person.number");
                    String activityStatus = objDy.getString("interstatus");
                    // The checks run in order, and only the first failing one is reported for a
                    // row; a row reaches passIds only when all four pass. The interview status
                    // must equal TO_BE_EXECUTE or the row is rejected.
                    if (!HRStringUtils.equals(ActivityStatusEnum.TO_BE_EXECUTE.getValue(), activityStatus)) {
                        addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(
                                ResManager.loadKDString("{0}：面谈对象当前面谈状态已不在“面谈中”，不可删除处理人。",
                                        "InterviewDelFormulatorOp_7", "opmc-epa-opplugin", desc)));
                    } else if (getCanRoleStatus().contains(roleStatus)) {
                        String text = FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(roleStatus).getText();
                        addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager
                                .loadKDString("{0}：处理人-{1}在当前任务对应的角色状态为“{2}”，不可删除处理人。",
                                        "InterviewDelFormulatorOp_8", "opmc-epa-opplugin", desc, handler, text)));
                    } else if ((getCanTaskStatus().contains(taskStatus))) {
                        String taskStatusStr = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus).getText();
                        addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager
                                .loadKDString("{0}：处理人-{1}当前面谈任务状态为“{2}“，不可删除处理人。",
                                        "InterviewDelFormulatorOp_0", "opmc-epa-opplugin", desc, handler, taskStatusStr)));
                    } else if (ObjectUtils.isEmpty(taskDys) || Arrays.stream(taskDys)
                            .filter(dy -> dy.getLong("flowrurole.id") == task.getDataEntity().getLong("flowrurole.id")).count() <= 1) {
                        addErrorMessage(task, ResManager
                                .loadKDString("{0}：处理人-{1}为当前角色下面谈任务的惟一有效处理人，不可删除处理人。", "InterviewDelFormulatorOp_4",
                                        "opmc-epa-opplugin", desc, handler));
                    } else {
                        passIds.add(task.getDataEntity().getLong("id"));
                    }
                }
                // Only rows that passed every check go on; rows with errors are left out of the
                // workflow call.
                List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities).filter(task -> passIds.contains(task.getDataEntity().getLong("id"))).collect(Collectors.toList());
                if (ObjectUtils.isEmpty(taskEntities)) return;
                List<AssignHandlerVO> assignHandlerVOS;
                // If the workflow call throws, each passing row gets an error with its person's
                // name and number and the method returns, so no view lock is released. If building
                // those messages itself throws, a single generic error is put on the first passing
                // row.
                try {
                    assignHandlerVOS = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.deleteHandlerAfterStartProcess(taskEntities, "3");
                } catch (Exception e) {
                    try {
                        for (ExtendedDataEntity dataEntity : taskEntities) {
                            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                            DynamicObject objDy = objMap.get(objId);
                            addErrorMessage(dataEntity, ResManager
                                    .loadKDString("{0} {1}:调用绩效工作流失败，请联系IT管理员；", "InterviewDelFormulatorOp_6",
                                            "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number")));
                        }
                        return;
                    } catch (Exception exception) {
                        addErrorMessage(taskEntities.get(0), ResManager.loadKDString("调用绩效工作流失败，请联系IT管理员；",
                                "InterviewDelFormulatorOp_5", "opmc-epa-opplugin"));
                        return;
                    }
                }
                // Results are keyed by task id; when two results share an id, the later one is
                // kept.
                Map<Long, Tuple<Boolean, String>> resMap = assignHandlerVOS.stream().collect(Collectors.toMap(
                        AssignHandlerVO::getTaskId, task -> new Tuple<>(task.isSucess(), task.getErrorMessage()), (task1, task2) -> task2));

                for (ExtendedDataEntity dataEntity : taskEntities) {
                    long handlerId = dataEntity.getDataEntity().getLong("handler.id");
                    long taskId = dataEntity.getDataEntity().getLong("id");
                    //解锁
                    ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.releaseViewLock(taskId, handlerId);
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    // Rows with no returned result, or with a successful one, get no message. A
                    // failed result's own error text is used as the message, filled with the
                    // person's name and number.
                    Tuple<Boolean, String> taskRet = resMap.get(dataEntity.getBillPkId());
                    if (taskRet != null && !taskRet.item1) {
                        DynamicObject objDy = objMap.get(objId);
                        addErrorMessage(dataEntity, ResManager.loadKDString(taskRet.item2, "InterviewDelFormulatorOp_3",
                                "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number")));
                    }
                }

            }
        });
    }

    /**
     * 获取不可删除处理人的角色状态
     *
     * @return 角色状态集合
     */
    private HashSet<String> getCanRoleStatus() {
        // A new set is built on each call, once for each row that reaches this check.
        return new HashSet<>(Arrays.asList(FlowRuRoleStatusEnum.FINISHED.getCode(), FlowRuRoleStatusEnum.EXPIRED.getCode(), FlowRuRoleStatusEnum.RETURNED.getCode()));
    }

    /**
     * 获取不可删除处理人的任务状态
     *
     * @return 任务状态集合
     */
    private HashSet<String> getCanTaskStatus() {
        return new HashSet<>(Arrays.asList(FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.EXPIRED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode()));
    }
}
