/*
 * Validates a batch of interview workflow tasks for a return (rollback) operation and, inside that
 * validation, sends the accepted tasks to the workflow in one rollback call. The tasks' evaluation
 * objects are loaded in one query and reused for every message. A task is accepted only if its
 * object is still in the to-be-executed activity status and its task status is none of the seven
 * rejected statuses. The workflow result is then mapped back to the tasks: per-task error text on
 * failure, or release of each returned task's view lock on success.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;

public class InterviewReturnOp extends HRDataBaseOp {

    /**
     * Used only in the catch block, to log any exception raised while calling the workflow or
     * handling its result.
     */
    private static final Log LOG = LogFactory.getLog(InterviewReturnOp.class);

    private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();

    private static final InterviewObjApplication INTERVIEW_OBJ_APPLICATION  = InterviewObjApplication.getInstance();

    /**
     * Only its releaseViewLock is called, once for each task after a successful rollback.
     */
    private static final ActEvalObjDetailApplicationService ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE = ActEvalObjDetailApplicationService.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the task fields the validator reads (process, status, handler, node, role) to the
        // operation's field keys.
        e.getFieldKeys().add("flowruproc");
        e.getFieldKeys().add("taskstatus");
        e.getFieldKeys().add("handler");
        e.getFieldKeys().add("flowrunode");
        e.getFieldKeys().add("flowrurole");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // All the work of the operation runs in this validator, so a rejected task is reported
        // through addErrorMessage rather than by throwing.
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> {
                    return dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                }).collect(Collectors.toList());
                // One batch query for all tasks; the map is keyed by evaluation-object id, and
                // every later objMap.get uses the task's flowruproc.actevalobj value as the key.
                Map<Long, DynamicObject> objMap = INTERVIEW_OBJ_APPLICATION.queryEvalObjById(objIds);
                // Keyed by task id; Collectors.toMap with no merge function throws
                // IllegalStateException if two entities share an id. The map is used only for the
                // emptiness check below.
                Map<Long, Long> taskRoleMap = Arrays.stream(dataEntities).collect(Collectors.toMap(task ->
                                task.getDataEntity().getLong("id"),
                        task -> task.getDataEntity().getLong("flowrurole.id")));
                // The map is empty only when the batch has no entities, so an empty batch returns
                // before any workflow call.
                if (ObjectUtils.isEmpty(taskRoleMap)) {
                    return;
                }
                // Collects one rollback parameter per task that passes every check; tasks that are
                // rejected never reach this list.
                List<RollbackParamBo> request = new ArrayList<>(10);
                // The return reason comes from the operation option and defaults to an empty
                // string; the same reason is sent for every task.
                String reason = this.getOption().getVariableValue("reason", "");
                for (ExtendedDataEntity task : dataEntities) {
                    // 逐个校验任务状态，可退回的任务加入退回请求列表
                    long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    String taskStatus = task.getDataEntity().getString("taskstatus");
                    String handlerNameStr = task.getDataEntity().getString("handler.name");
                    // A missing handler name becomes an empty string, so the message shows nothing
                    // in its place instead of null.
                    String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
                    String desc = objDy.getString("person.name") + " " + objDy.getString("person.number");
                    String activityStatus = objDy.getString("interstatus");
                    // The activity status is checked first, and continue skips the task-status
                    // checks, so a task with a wrong activity status gets exactly one message.
                    if (!HRStringUtils.equals(ActivityStatusEnum.TO_BE_EXECUTE.getValue(), activityStatus)) {
                        this.addErrorMessage(task,
                            ResManager.loadKDString("{0} {1}：面谈对象当前活动状态已不在“面谈中”，不能退回。",
                                "InterviewReturnOp_0", "opmc-epa-opplugin",
                                objDy.getString("person.name"), objDy.getString("person.number")));
                        continue;
                    }
                    // Each rejected task status adds its own message; only a status that matches
                    // none of these branches reaches addPassTask.
                    if (FlowRuTaskStatusEnum.PENDING.getCode().equals(taskStatus)) {
                        this.addErrorMessage(task,
                                ResManager.loadKDString("{0}：{1}任务状态处于“已挂起”不能退回。",
                                        "InterviewReturnOp_1", "opmc-epa-opplugin",
                                        desc, handlerName));
                    } else if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                        this.addErrorMessage(task,
                                ResManager.loadKDString("{0}：{1}任务状态处于“已失效”不能退回。",
                                        "InterviewReturnOp_2", "opmc-epa-opplugin",
                                        desc, handlerName));
                    } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                        this.addErrorMessage(task,
                                ResManager.loadKDString("{0}：{1}任务状态处于“已退回”不能退回。",
                                        "InterviewReturnOp_3", "opmc-epa-opplugin",
                                        desc, handlerName));
                    } else if (FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatus)) {
                        this.addErrorMessage(task,
                                ResManager.loadKDString("{0}：{1}任务状态处于“处理中”不能退回。",
                                        "InterviewReturnOp_4", "opmc-epa-opplugin",
                                        desc, handlerName));
                    } else if (FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(taskStatus)) {
                        this.addErrorMessage(task,
                                ResManager.loadKDString("{0}：{1}任务状态处于“未激活”不能退回。",
                                        "InterviewReturnOp_5", "opmc-epa-opplugin",
                                        desc, handlerName));
                    } else if (FlowRuTaskStatusEnum.BE_WAITTING.getCode().equals(taskStatus)) {
                        this.addErrorMessage(task,
                                ResManager.loadKDString("{0}：{1}任务状态处于“等待中”不能退回。",
                                        "InterviewReturnOp_6", "opmc-epa-opplugin",
                                        desc, handlerName));
                    } else if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                        this.addErrorMessage(task,
                                ResManager.loadKDString("{0}：{1}任务状态处于“待处理”不能退回。",
                                        "InterviewReturnOp_7", "opmc-epa-opplugin",
                                        desc, handlerName));
                    } else {
                        addPassTask(request, reason, task, objDy);
                    }
                }

                // 面谈工作流调用退回接口
                if (HRCollUtil.isEmpty(request)) {
                    return;
                }
                try {
                    // A single rollback call covers every accepted task, and its result code
                    // decides which of the two branches below runs.
                    FlowValidateResultBo resultBo = INTERVIEW_OBJ_APPLICATION.rollbackTask(request);
                    Map<Long, String> validateMap = resultBo.getValidateMap();
                    List<Long> allObjList = new ArrayList<>(10);
                    List<Long> failObjList = new ArrayList<>(10);
                    List<Long> successObjList = new ArrayList<>(10);
                    // On a failed result with per-task details, every entity in the batch is
                    // visited, not only the requested ones; an entity with no entry in validateMap
                    // gets no message here.
                    if (!HRStringUtils.equals(resultBo.getCode(), "1")
                        && !ObjectUtils.isEmpty(validateMap)) {
                        for (ExtendedDataEntity task : dataEntities) {
                            // 按对象返回信息
                            long taskId = task.getDataEntity().getLong("id");
                            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                            allObjList.add(objId);
                            DynamicObject objDy = objMap.get(objId);
                            String taskRet = validateMap.get(taskId);
                            if (HRStringUtils.isNotEmpty(taskRet)) {
                                failObjList.add(objId);
                                // The workflow's own text is passed as the resource text, with the
                                // person's name and number supplied as its format arguments.
                                this.addErrorMessage(task,
                                        ResManager.loadKDString(taskRet,
                                        "InterviewReturnOp_8", "opmc-epa-opplugin",
                                        objDy.getString("person.name"), objDy.getString("person.number")));
                            }
                        }
                        // 筛选出所有未报错的对象
                        for (Long objId : allObjList) {
                            if (!failObjList.contains(objId)) {
                                successObjList.add(objId);
                            }
                        }
                    }

                    // 退回成功
                    if (HRStringUtils.equals(resultBo.getCode(), "1")) {
                        for (ExtendedDataEntity task : dataEntities) {
                            // Tasks rejected earlier are skipped here, so a view lock is released
                            // only for tasks that were really returned.
                            if (request.stream().noneMatch(bo -> bo.getRuTaskId() == task.getDataEntity().getLong("id"))) {
                                continue;
                            }
                            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                            successObjList.add(objId);

                            // 成功后释放视图锁
                            long handlerId = task.getDataEntity().getLong("handler.id");
                            long taskId = task.getDataEntity().getLong("id");
                            // The lock is released per task id and handler id taken from the same
                            // task row.
                            ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.releaseViewLock(taskId, handlerId);
                        }
                    }
                } catch (Exception e) {
                    LOG.error(e);
                    try {
                        for (ExtendedDataEntity task : dataEntities) {
                            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                            DynamicObject objDy = objMap.get(objId);

                            this.addErrorMessage(task,
                                ResManager.loadKDString("{0} {1}:调用绩效工作流失败，请联系IT管理员；",
                                        "InterviewReturnOp_9", "opmc-epa-opplugin",
                                        objDy.getString("person.name"), objDy.getString("person.number")));
                        }
                    } catch (Exception exception) {
                        // If adding per-object messages itself throws, one generic message goes on
                        // the first entity; the batch is known to be non-empty, because an empty
                        // one returned earlier.
                        this.addErrorMessage(dataEntities[0],
                            ResManager.loadKDString("调用绩效工作流失败，请联系IT管理员；",
                                "InterviewReturnOp_10", "opmc-epa-opplugin"));
                    }
                }
            }
        });
    }

    /**
     * Builds one rollback parameter from the task row and its evaluation object: the activity id
     * comes from the object's interact reference, and the process, node and task ids come from the
     * task. The rollback type is always "3" and the reason is shared by the whole batch.
     */
    private void addPassTask(List<RollbackParamBo> request, String reason, ExtendedDataEntity task,
                             DynamicObject objDy) {
        RollbackParamBo tmp = new RollbackParamBo();
        tmp.setActivityId(objDy.getDynamicObject("interact").getLong("id"));
        tmp.setActevalobjId(objDy.getLong("id"));
        tmp.setRuProcId(task.getDataEntity().getLong("flowruproc.id"));
        tmp.setRuNodeId(task.getDataEntity().getLong("flowrunode.id"));
        tmp.setRuTaskId(task.getDataEntity().getLong("id"));
        tmp.setRollbackType("3");
        tmp.setReason(reason);
        request.add(tmp);
    }

}
