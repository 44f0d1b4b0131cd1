/*
 * Application-level entry points for an activity's evaluation objects and their workflows. Most
 * methods load rows through HRBaseServiceHelper or FlowRuTaskEntityService, change fields in
 * memory and save them back. Handler, evaluator, send and reset operations are passed straight to
 * EvalTaskDomainService or FlowRuHandlerDomainService. dealWithAfterResetFormulate and
 * dealWithAfterResetInterview take a map from object id to flow instance id and write those
 * instances onto the objects after the matching reset. The class is a singleton whose only state
 * is static helpers shared by all callers.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.entity.ToBeFormulateActRecordBO;
import kd.opmc.epa.business.domain.activitymanage.entityservice.CoorganizerEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.EvalTaskDomainService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.epa.common.enums.interview.InterStatusEnum;
import kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * 活动考核对象管理应用服务
 */
public class ActEvalObjManageApplicationService {
    private static final ActEvalObjManageApplicationService INSTANCE = new ActEvalObjManageApplicationService();
    private static final HRBaseServiceHelper EVAL_OBJ_HELPER = new HRBaseServiceHelper("epa_actevalobj");
    private static final HRBaseServiceHelper INTERVIEW_OBJ_HELPER = new HRBaseServiceHelper("epa_interviewobj");
    private static final EvalTaskDomainService EVAL_TASK_DOMAIN_SERVICE = EvalTaskDomainService.getInstance();
    private static final FlowRuHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = FlowRuHandlerDomainService.getInstance();
    /** 超过该条数时重置内置汇总规则按后台批量任务处理 */
    private static final int RESET_RULE_SYNC_LIMIT = 100;

    public static ActEvalObjManageApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 按 id 查询考核对象
     */
    public Map<Long, DynamicObject> queryEvalObjById(List<Long> evalObjIds) {
        // Only id is loaded. The LinkedHashMap keeps query order, and the merge function keeps the
        // first row if an id repeats.
        return Arrays.stream(EVAL_OBJ_HELPER.query("id", new QFilter[] {new QFilter("id", "in", evalObjIds)}))
                .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity(), (a, b) -> a, LinkedHashMap::new));
    }

    /**
     * 催办任务：待处理、处理中的任务给处理人发一条催办消息（pbs_message）；处理人不存在或已禁用的任务改为已挂起（errorType 2）；
     * 其他状态不可催办（errorType 1）
     */
    public Map<Long, ReminderVO> pushTask(List<Long> taskIds) {
        // Entries follow the order of the loaded tasks, and an id that loads no task gets no
        // entry.
        Map<Long, ReminderVO> result = new LinkedHashMap<>();
        for (DynamicObject task : FlowRuTaskEntityService.getInstance().queryTaskByIds(taskIds)) {
            String status = task.getString("taskstatus");
            // Only WAITING and PROCESSING tasks can be reminded. Any other status is reported as
            // not remindable and the task is left unchanged.
            if (!FlowRuTaskStatusEnum.WAITING.getCode().equals(status) && !FlowRuTaskStatusEnum.PROCESSING.getCode().equals(status)) {
                result.put(task.getLong("id"), new ReminderVO(false, ReminderVO.STATUS_NOT_REMINDABLE));
                continue;
            }
            // A non-null result from checkUser moves the task to PENDING and saves it right away,
            // one task per save, instead of sending a message.
            if (FlowRuHandlerDomainService.checkUser(task.getLong("handler.id")) != null) {
                task.set("taskstatus", FlowRuTaskStatusEnum.PENDING.getCode());
                FlowRuTaskEntityService.getInstance().save(new DynamicObject[] {task});
                result.put(task.getLong("id"), new ReminderVO(false, ReminderVO.HANDLER_DISABLED));
            } else {
                // The reminder goes to the single handler, and the task itself is neither modified
                // nor saved.
                MsgSendDomainService.getInstance().sendMessageWithUrl(null, Collections.singletonList(task.getLong("handler.id")), task,
                        new HashMap<>(), ResManager.loadKDString("任务催办", "ActEvalObjManageApplicationService_2", "opmc-epa-business"));
                result.put(task.getLong("id"), new ReminderVO(true, 0));
            }
        }
        return result;
    }

    /**
     * 设置任务协办人（cooperatorentry.cooperator）：新增、调整（替换为给定人员）或删除全部。
     * 处理人本人或已是协办人的人员不再新增，记入 erroMsgMap（任务 id -> 人员 id -> 信息）；找不到任务时 code 为 0
     */
    public CommonResultBo setCooperator(Map<Long, List<Long>> mainTaskIdToCooperatorIds, FlowCooperatorEnum action) {
        CommonResultBo result = new CommonResultBo();
        // Tasks for all map keys are loaded at once. If fewer come back than keys were given, the
        // method returns code 0 without touching any task.
        DynamicObject[] tasks = FlowRuTaskEntityService.getInstance().queryTaskByIds(mainTaskIdToCooperatorIds.keySet());
        if (tasks.length < mainTaskIdToCooperatorIds.size()) {
            result.setCode(0);
            result.setSumResult(ResManager.loadKDString("任务不存在或已被删除。", "ActEvalObjManageApplicationService_0", "opmc-epa-business"));
            return result;
        }
        for (DynamicObject task : tasks) {
            DynamicObjectCollection entry = task.getDynamicObjectCollection("cooperatorentry");
            // Every action except ADD_COOPERATOR clears the entry first. So DEL_COOPERATOR removes
            // all cooperators, and any other action replaces them with the given list.
            if (action != FlowCooperatorEnum.ADD_COOPERATOR) {
                entry.clear();
            }
            if (action != FlowCooperatorEnum.DEL_COOPERATOR) {
                List<Long> userIds = mainTaskIdToCooperatorIds.get(task.getLong("id"));
                // A task id that maps to a null list adds nobody.
                for (Long userId : userIds == null ? Collections.<Long>emptyList() : userIds) {
                    // The duplicate test also sees rows added earlier in this loop. For a task
                    // handled by 7, the list [5, 5] adds 5 once and records an error for the
                    // second 5, and 7 itself is never added.
                    if (userId == task.getLong("handler.id")
                            || entry.stream().anyMatch(row -> row.getLong("cooperator.id") == userId)) {
                        // Errors are grouped by task id and then by user id in insertion order,
                        // and they do not stop processing of the other users or tasks.
                        result.getErroMsgMap().computeIfAbsent(task.getLong("id"), k -> new LinkedHashMap<>()).put(userId,
                                ResManager.loadKDString("已是该任务的处理人或协办人。", "ActEvalObjManageApplicationService_1", "opmc-epa-business"));
                        continue;
                    }
                    entry.addNew().set("cooperator", userId);
                }
            }
        }
        // All tasks are saved together, including those that only collected errors.
        FlowRuTaskEntityService.getInstance().save(tasks);
        return result;
    }

    /**
     * 评估对象重置为内置汇总规则（清除手动规则与生效规则，规则来源为内置），并重新计算绩效汇总。
     * 不超过 100 条时逐条返回计算错误（operationType "0"）；超过时作为后台批量任务（operationType "1"），结果稍后查看
     */
    public PerfSumCalResultBo resetDefaultRule(List<Long> evalObjIds) {
        // The cleared rule fields are saved before the recalculation is requested, and the
        // calculation receives the original id list rather than the loaded objects.
        DynamicObject[] evalObjs = EVAL_OBJ_HELPER.loadDynamicObjectArray(evalObjIds.toArray());
        for (DynamicObject evalObj : evalObjs) {
            evalObj.set("mprule", 0L);
            evalObj.set("mprealrule", 0L);
            evalObj.set("ismprmodify", false);
            evalObj.set("mprsource", "2");
        }
        EVAL_OBJ_HELPER.save(evalObjs);
        PerfSumCalResultBo result = PerfSumCalDomainService
                .getInstance().calPerfSumData(evalObjIds, PerfSumTaskTypeEnum.RESET_RULE);
        // The result returned by the calculation is kept; only its operation type is overridden
        // for batches above the limit.
        if (evalObjIds.size() > RESET_RULE_SYNC_LIMIT) {
            result.setOperationType(PerfSumCalResultBo.BACKGROUND);
        }
        return result;
    }

    /**
     * 协组评价重复校验：同一评估对象、同一协组人在一条业务线上只能有一条评价（新增时按所选的全部业务线）。
     * 重复时返回提示，否则返回 null
     */
    public String checkDupCoorganizer(DynamicObject coorganizer) {
        // A new record (id 0), or one without thisbusiness, is checked against its whole
        // comma-separated business list. A saved record is checked against its own line only.
        String lines = coorganizer.getLong("id") == 0L || coorganizer.getString("thisbusiness") == null
                ? coorganizer.getString("business") : coorganizer.getString("thisbusiness");
        // Splitting "a,,b" gives a, an empty string and b. Dropping empty parts leaves [a, b], and
        // a null string gives an empty list.
        List<String> lineList = Arrays.stream(lines == null ? new String[0] : lines.split(","))
                .filter(line -> !line.isEmpty()).collect(Collectors.toList());
        // Excluding the record's own id lets a saved record be checked without matching itself.
        DynamicObject[] duplicates = CoorganizerEntityService.getInstance().query(new QFilter[] {
                new QFilter("actevalobj", "=", coorganizer.getLong("actevalobj.id")),
                new QFilter("coorganizer", "=", coorganizer.getLong("coorganizer.id")),
                new QFilter("thisbusiness", "in", lineList), new QFilter("id", "!=", coorganizer.getLong("id"))});
        if (duplicates.length == 0) {
            return null;
        }
        // Only the first duplicate's line is named, even when several lines clash.
        return ResManager.loadKDString("协组人“{0}”已评价过业务线“{1}”，不可重复评价。", "ActEvalObjManageApplicationService_50",
                "opmc-epa-business", coorganizer.getString("coorganizer.name"), duplicates[0].getString("thisbusiness"));
    }

    /**
     * 保存按业务线拆出的协组评价
     */
    public void saveCoorganizer(DynamicObject[] coorganizers) {
        CoorganizerEntityService.getInstance().save(coorganizers);
    }

    /**
     * 同步附件：把协组评价的附件（epa_coorgattach）复制给同一次新增拆出的其他业务线评价（同一评估对象、协组人和业务线串），
     * 替换其原有附件
     */
    public void syncAttach(DynamicObject coorganizer) {
        HRBaseServiceHelper attachHelper = new HRBaseServiceHelper("epa_coorgattach");
        // The source attachments are read once and copied to every sibling.
        DynamicObject[] attachments = attachHelper.query("id,coorganizer,name,url",
                new QFilter[] {new QFilter("coorganizer", "=", coorganizer.getLong("id"))});
        // Siblings share the evaluation object, the coorganizer and the exact business string, and
        // the record itself is excluded.
        DynamicObject[] siblings = CoorganizerEntityService.getInstance().query(new QFilter[] {
                new QFilter("actevalobj", "=", coorganizer.getLong("actevalobj.id")),
                new QFilter("coorganizer", "=", coorganizer.getLong("coorganizer.id")),
                new QFilter("business", "=", coorganizer.getString("business")), new QFilter("id", "!=", coorganizer.getLong("id"))});
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject sibling : siblings) {
            // Each sibling's existing attachments are deleted before the copies are added, so
            // repeated syncs do not pile up rows.
            attachHelper.deleteByFilter(new QFilter[] {new QFilter("coorganizer", "=", sibling.getLong("id"))});
            for (DynamicObject attachment : attachments) {
                // A separate clone is made for each sibling and attachment: two siblings and three
                // attachments give six new rows, each pointed at its own sibling.
                DynamicObject copy = (DynamicObject) new CloneUtils(false, true).clone(attachment);
                copy.set("coorganizer", sibling.getLong("id"));
                copies.add(copy);
            }
        }
        // All copies are saved in one call, after every deletion has run; with no siblings, an
        // empty array is saved.
        attachHelper.save(copies.toArray(new DynamicObject[0]));
    }

    /**
     * 结束流程实例：实例置为已结束，进行中的角色和未完结的任务置为已失效
     */
    public void endProcess(long flowInstanceId) {
        HRBaseServiceHelper procHelper = new HRBaseServiceHelper("pbs_flowruproc");
        DynamicObject proc = procHelper.queryOne(flowInstanceId);
        // An unknown instance id returns at once, and no roles or tasks are touched.
        if (proc == null) {
            return;
        }
        proc.set("procstatus", FlowRuProcStatusEnum.FINISHED.getCode());
        procHelper.saveOne(proc);
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("pbs_flowrurole");
        // Only roles still in PROCESSING are expired; roles in any other status keep it.
        DynamicObject[] roles = roleHelper.query("id,rolestatus", new QFilter[] {new QFilter("flowruproc", "=", flowInstanceId),
                new QFilter("rolestatus", "=", FlowRuRoleStatusEnum.PROCESSING.getCode())});
        Arrays.stream(roles).forEach(role -> role.set("rolestatus", FlowRuRoleStatusEnum.EXPIRED.getCode()));
        roleHelper.save(roles);
        // Tasks already in one of the CLOSED statuses keep them, and every other task of the
        // instance becomes EXPIRED.
        DynamicObject[] tasks = FlowRuTaskEntityService.getInstance().queryTasks(new QFilter("flowruproc", "=", flowInstanceId)
                .and(new QFilter("taskstatus", "not in", FlowRuHandlerDomainService.CLOSED)));
        Arrays.stream(tasks).forEach(task -> task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode()));
        FlowRuTaskEntityService.getInstance().save(tasks);
    }

    /**
     * 退出考核：保存已标记退出的评估对象（所在节点的流程由退出操作按节点以 endProcess 结束）
     */
    public void exitObject(DynamicObject[] evalObjs) {
        EVAL_OBJ_HELPER.save(evalObjs);
    }

    /**
     * 由方案考核对象生成并保存活动的评估对象（未开始）
     */
    public void saveAssessObject(DynamicObject activity, DynamicObject[] assessObjects) {
        List<DynamicObject> evalObjs = new ArrayList<>(assessObjects.length);
        // All objects created in one call share the same creator and creation time.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (DynamicObject assessObject : assessObjects) {
            // Each source object yields one new evaluation object. Scheme and period come from the
            // activity; person, file, organisation and group come from the source.
            DynamicObject evalObj = EVAL_OBJ_HELPER.generateEmptyDynamicObject();
            evalObj.set("activity", activity.getPkValue());
            evalObj.set("scheme", activity.getLong("scheme.id"));
            evalObj.set("assessperiod", activity.getString("period"));
            evalObj.set("person", assessObject.getLong("person.id"));
            evalObj.set("perffile", assessObject.getLong("perfile.id"));
            evalObj.set("affiliateadminorg", assessObject.getLong("perfile.affiliateadminorg.id"));
            evalObj.set("assgroup", assessObject.getLong("assgroup.id"));
            evalObj.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            // Responsible persons are copied row by row into the new object's own collection by
            // their fbasedataid values.
            for (DynamicObject resPerson : assessObject.getDynamicObjectCollection("resperson")) {
                evalObj.getDynamicObjectCollection("resperson").addNew().set("fbasedataid", resPerson.getLong("fbasedataid"));
            }
            evalObj.set("creator", userId);
            evalObj.set("createtime", now);
            evalObjs.add(evalObj);
        }
        // The whole batch is saved in one call.
        EVAL_OBJ_HELPER.save(evalObjs.toArray(new DynamicObject[0]));
    }

    /**
     * 按主键加载考核对象
     */
    public DynamicObject[] queryByPkValues(Object[] pks) {
        return EVAL_OBJ_HELPER.loadDynamicObjectArray(pks);
    }

    /**
     * 运行角色 id -> 其流程所属考核对象 id
     */
    public Map<Object, Long> getEvalObjMap(List<Long> ruRoleIds) {
        Map<Object, Long> result = new LinkedHashMap<>();
        for (DynamicObject role : new HRBaseServiceHelper("pbs_flowrurole").query("id,flowruproc.actevalobj",
                new QFilter[] {new QFilter("id", "in", ruRoleIds)})) {
            // Keys are Long role ids stored in an Object-keyed map, and each value is the
            // actevalobj of the role's flow instance.
            result.put(role.getLong("id"), role.getLong("flowruproc.actevalobj"));
        }
        return result;
    }

    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return FlowRuTaskEntityService.getInstance().queryTaskByIds(taskIds);
    }

    public DynamicObject[] queryTaskById(List<Object> taskIds) {
        // Each id passes through its string form, so a Long, an Integer or a numeric String all
        // work, and a non-numeric value throws NumberFormatException.
        return queryTaskByIds(taskIds.stream().map(id -> Long.valueOf(String.valueOf(id))).collect(Collectors.toList()));
    }

    /**
     * 加载交叉评估行（评估任务下的指标行 epa_evaltaskentry）
     */
    public DynamicObject[] loadTaskEntryDy(Long[] taskEntryIds) {
        return new HRBaseServiceHelper("epa_evaltaskentry").loadDynamicObjectArray(taskEntryIds);
    }

    /**
     * 发送等待中的任务，结果按任务 id
     */
    public Map<Long, Boolean> sendTask(List<Long> taskIds) {
        return EVAL_TASK_DOMAIN_SERVICE.sendTask(taskIds);
    }

    /**
     * 调整评估任务的评估人（evaluaties：新评估人的用户 id），结果按任务 id
     */
    public Map<Long, AssignHandlerVO> modifyEvalPerson(List<DynamicObject> tasks, String evaluaties) {
        return EVAL_TASK_DOMAIN_SERVICE.modifyEvalPerson(tasks, evaluaties);
    }

    public Map<Long, AssignHandlerVO> deleteEvalPerson(List<DynamicObject> tasks) {
        return EVAL_TASK_DOMAIN_SERVICE.deleteEvalPerson(tasks);
    }

    public Map<Long, AssignHandlerVO> deleteEvalPersonCross(List<DynamicObject> rows,
            Map<Object, Long> roleToEvalObjMap) {
        return EVAL_TASK_DOMAIN_SERVICE.deleteEvalPersonCross(rows, roleToEvalObjMap);
    }

    public Map<Long, AssignHandlerVO> modifyEvalPersonCross(List<DynamicObject> rows, String evaluaties) {
        return EVAL_TASK_DOMAIN_SERVICE.modifyEvalPersonCross(rows, evaluaties);
    }

    public Map<Long, String> returnEvalPersonCross(Map<Long, List<Long>> taskIdToIndicatorIds, String reason) {
        return EVAL_TASK_DOMAIN_SERVICE.returnEvalPersonCross(taskIdToIndicatorIds, reason);
    }

    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {
        return EVAL_TASK_DOMAIN_SERVICE.batchRollbackTasks(taskIds, reason);
    }

    public Map<Long, String> resetEval(List<Long> evalObjIds) {
        return EVAL_TASK_DOMAIN_SERVICE.resetEval(evalObjIds);
    }

    /**
     * 为运行角色设置处理人（评估人、面谈人等）：角色原有任务换为每位处理人一个任务，结果按运行角色 id
     */
    public List<AssignHandlerVO> setEvaluatorByRoleRuId(List<Long> ruRoleIds, List<Long> handlerIds) {
        // This makes the same setRoleHandlers call as setFormulatorByRoleRuId, so the two behave
        // identically.
        return FLOW_HANDLER_DOMAIN_SERVICE.setRoleHandlers(ruRoleIds, handlerIds);
    }

    /**
     * 为运行角色设置制定人，结果按运行角色 id
     */
    public List<AssignHandlerVO> setFormulatorByRoleRuId(List<Long> ruRoleIds, List<Long> handlerIds) {
        return FLOW_HANDLER_DOMAIN_SERVICE.setRoleHandlers(ruRoleIds, handlerIds);
    }

    /**
     * 流程启动后为所选任务的角色新增处理人（handlerInfo 的 handlers）
     */
    public List<AssignHandlerVO> addHandlerAfterStartProcess(List<ExtendedDataEntity> tasks, Map<String, List<Long>> handlerInfo) {
        // A null handlerInfo, or one without a handlers key, passes null handlers to the domain
        // service.
        return FLOW_HANDLER_DOMAIN_SERVICE.addHandlers(tasks, handlerInfo == null ? null : handlerInfo.get("handlers"));
    }

    /**
     * 流程启动后调整所选任务的处理人（handlerInfo 的 handlers 中的第一位）
     */
    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<ExtendedDataEntity> tasks, Map<String, List<Long>> handlerInfo) {
        // Null handling matches addHandlerAfterStartProcess, and the domain service receives the
        // whole handlers list.
        return FLOW_HANDLER_DOMAIN_SERVICE.modifyHandler(tasks, handlerInfo == null ? null : handlerInfo.get("handlers"));
    }

    /**
     * 流程启动后删除处理人（删除任务）；flowType 为流程类型：1 指标制定，2 绩效评估，3 绩效面谈
     */
    public List<AssignHandlerVO> deleteHandlerAfterStartProcess(List<ExtendedDataEntity> tasks, String flowType) {
        return FLOW_HANDLER_DOMAIN_SERVICE.deleteHandlers(tasks, flowType);
    }

    /**
     * 所选任务按运行节点分组（节点 id -> 任务）
     */
    public Map<Long, List<DynamicObject>> validateTaskOfSameHandler(ExtendedDataEntity[] tasks) {
        // The tasks' data entities are grouped by flowrunode.id, keeping the order in which each
        // node is first met.
        return Arrays.stream(tasks).map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.groupingBy(task -> task.getLong("flowrunode.id"), LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * 考核对象的待制定活动记录：其指标制定流程实例已不在启动中时为已启动，对象已不在“待开始”时为已统一派发
     */
    public Map<Long, ToBeFormulateActRecordBO> queryActRecordByObjIds(List<Long> evalObjIds) {
        Map<Long, ToBeFormulateActRecordBO> result = new LinkedHashMap<>();
        for (DynamicObject obj : EVAL_OBJ_HELPER.query("id,nodestatus,formulateflowins", new QFilter[] {new QFilter("id", "in", evalObjIds)})) {
            // A missing instance (id 0) gives a null status, which counts as not started.
            String procStatus = obj.getLong("formulateflowins.id") == 0L ? null : obj.getString("formulateflowins.procstatus");
            // A NOTACTIVE status gives false, and any other non-null status gives true.
            boolean process = procStatus != null && !FlowRuProcStatusEnum.NOTACTIVE.getCode().equals(procStatus);
            // Every node status other than TO_BE_FORMULATED gives true.
            boolean distri = !AssessNodeStatusEnum.TO_BE_FORMULATED.getStatus().equals(obj.getString("nodestatus"));
            result.put(obj.getLong("id"), new ToBeFormulateActRecordBO(process, distri));
        }
        return result;
    }

    /**
     * 重置指标制定流程：key TRUE 为已预创建流程的考核对象，FALSE 为未预创建的（不能重置）
     */
    public FlowValidateResultBo resetFormulate(Map<Boolean, List<Long>> evalObjIdMap) {
        return FLOW_HANDLER_DOMAIN_SERVICE.resetProcs(evalObjIdMap, "epa_actevalobj", "formulateflowins");
    }

    /**
     * 重置指标制定后：对象记下流程实例；从制定完成页重置的对象回到“制定中”；重置权重和指标覆盖分
     */
    public void dealWithAfterResetFormulate(Map<Long, Long> ruProcIdMap, boolean isFormulatingForm) {
        // Objects are loaded by the map keys, and each takes its new instance id from the same
        // map.
        DynamicObject[] objs = EVAL_OBJ_HELPER.loadDynamicObjectArray(ruProcIdMap.keySet().toArray());
        AssessNodeStatusEnum formulating = AssessNodeStatusEnum.TARGET_FORMULATING;
        for (DynamicObject obj : objs) {
            obj.set("formulateflowins", ruProcIdMap.get(obj.getLong("id")));
            // When called from the formulating page, the node fields are left as they are.
            // Otherwise node, node index and status move to TARGET_FORMULATING, and the node index
            // takes the node id.
            if (!isFormulatingForm) {
                obj.set("assessnode", formulating.getNodeId());
                obj.set("nodeindex", formulating.getNodeId());
                obj.set("nodestatus", formulating.getStatus());
            }
        }
        EVAL_OBJ_HELPER.save(objs);
        // Weight and indicator score are then cleared for the same ids through
        // ActivityEvaluationObjectApplicationService, which loads and saves those objects
        // separately.
        ActivityEvaluationObjectApplicationService.getInstance().batchUpdateWeightAndIndctrScore(new ArrayList<>(ruProcIdMap.keySet()));
    }

    /**
     * 重置面谈流程：key true 为已预创建流程的面谈对象，false 为未预创建的（不能重置）
     */
    public FlowValidateResultBo resetInterviewPro(Map<Boolean, List<Long>> interObjIdMap) {
        return FLOW_HANDLER_DOMAIN_SERVICE.resetProcs(interObjIdMap, "epa_interviewobj", "interflowins");
    }

    /**
     * 重置面谈后：面谈对象记下流程实例并回到“面谈中”
     */
    public void dealWithAfterResetInterview(Map<Long, Long> ruProcIdMap) {
        // Unlike the formulate variant, every object here returns to INTERVIEWING wherever the
        // reset was started.
        DynamicObject[] objs = INTERVIEW_OBJ_HELPER.loadDynamicObjectArray(ruProcIdMap.keySet().toArray());
        for (DynamicObject obj : objs) {
            obj.set("interflowins", ruProcIdMap.get(obj.getLong("id")));
            obj.set("interstatus", InterStatusEnum.INTERVIEWING.getStatus());
        }
        INTERVIEW_OBJ_HELPER.save(objs);
    }
}
