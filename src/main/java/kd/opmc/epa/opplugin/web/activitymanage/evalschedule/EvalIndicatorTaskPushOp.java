/*
 * Sends reminders for the evaluation tasks linked to the selected indicator rows, and reports each
 * row that could not be reminded. The work happens inside a validator, so an error message on a
 * row blocks that row. The validator collects the rows' tasks and maps each task to its evaluation
 * object through "flowruproc.actevalobj". It then sends reminders only for tasks in PROCESSING or
 * WAITING status. Each row whose task got no result, or a failed one, gets either a
 * disabled-handler message or a message naming the task's current status. The transaction hooks
 * are empty.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * 评估指标负责人-任务催办
 *
 */
public class EvalIndicatorTaskPushOp extends HRDataBaseOp {
    /**
     * Shared service instance that the validator uses for the task and object queries and for
     * sending the reminders.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Both fields must be loaded, because the validator reads "rutask.id", "rutask.taskstatus"
        // and "rutask.handler.name" from each row.
        e.getFieldKeys().add("indicator");
        e.getFieldKeys().add("rutask");
    }

    /**
     * Left empty, so nothing runs before the transaction; the reminders are sent during validation
     * instead.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // This validator performs the reminder push itself as a side effect; addErrorMessage is
        // how each row's failure is reported.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // distinct() means that when several indicator rows share one task, that task is
                // queried only once.
                List<Object> taskIdObjs = Arrays.stream(dataEntities)
                        .map(dataEntity -> dataEntity.getDataEntity().get("rutask.id")).distinct().collect(Collectors.toList());
                //查询任务对应目标对象id
                DynamicObject[] taskDys = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryTaskById(taskIdObjs);
                // Maps task id to evaluation object id; if a task id repeats, the merge keeps the
                // first entry. The map's values are the object ids queried next.
                Map<Long, Long> taskMap = Arrays.stream(taskDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("flowruproc.actevalobj"), (k1, k2) -> k1));
                //查询目标对象
                Map<Long, DynamicObject> objMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjById(new ArrayList<>(taskMap.values()));
                //筛状态
                List<Long> taskIds = Arrays.stream(dataEntities)
                        .filter(dataEntity -> HRStringUtils.equals(dataEntity.getDataEntity().getString("rutask.taskstatus"), FlowRuTaskStatusEnum.PROCESSING.getCode())
                                || HRStringUtils.equals(dataEntity.getDataEntity().getString("rutask.taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode()))
                        .map(dataEntity -> dataEntity.getDataEntity().getLong("rutask.id")).distinct().collect(Collectors.toList());
                //发送任务催办
                Map<Long, ReminderVO> resultMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.pushTask(taskIds);
                //任务校验
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // The row's task id gives the object id through taskMap, then the object
                    // through objMap, and also keys resultMap.
                    Long taskId = dataEntity.getDataEntity().getLong("rutask.id");
                    Long objId = taskMap.get(taskId);
                    DynamicObject objDy = objMap.get(objId);
                    // Rows that share a task share one ReminderVO, so each of them gets the same
                    // outcome.
                    ReminderVO reminderVO = resultMap.get(taskId);
                    // A null result covers any task left out because its status was neither
                    // PROCESSING nor WAITING, as well as any task for which pushTask returned no
                    // entry.
                    if (reminderVO == null || !reminderVO.isSucess()) {
                        String taskStatus = dataEntity.getDataEntity().getString("rutask.taskstatus");
                        // Converts the stored status code into the display name of the
                        // "taskstatus" combo field on "epa_evalflowrutask", for use in the
                        // message.
                        String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_evalflowrutask", "taskstatus", taskStatus);
                        // The null check is required because this branch is also reached when
                        // reminderVO is null.
                        if (reminderVO != null && reminderVO.getErrorType() == ReminderVO.HANDLER_DISABLED) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("评估对象-{0} {1}：评估人-{2}已经被禁用，任务状态变更为“已挂起”，不能催办。", "EvalIndicatorTaskPushOp_0", "opmc-epa-opplugin", objDy.getString("person.name"),
                                    objDy.getString("person.number"), dataEntity.getDataEntity().getString("rutask.handler.name")));
                        } else {
                            // Placeholders, in order: object person name, person number, handler
                            // name, task status display name.
                            addErrorMessage(dataEntity, ResManager.loadKDString("评估对象-{0} {1}：评估人-{2}在当前节点的评估任务处在“{3}”，无需催办", "EvalIndicatorTaskPushOp_1", "opmc-epa-opplugin", objDy.getString("person.name"),
                                    objDy.getString("person.number"), dataEntity.getDataEntity().getString("rutask.handler.name"), taskStatusStr));
                        }
                    }
                }
            }
        });
    }

    /**
     * Left empty; nothing runs at the end of the transaction.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {

    }
}
