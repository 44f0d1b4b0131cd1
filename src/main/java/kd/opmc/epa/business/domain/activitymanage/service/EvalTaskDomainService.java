/*
 * Carries out bulk operations on evaluation tasks and their cross-evaluation rows: sending waiting
 * tasks, replacing or deleting evaluators, returning processed work and restarting an evaluation
 * object's flow. Each public method walks its input one item at a time and checks it against the
 * task status, the evaluation object's node state and the candidate user. It records a per-item
 * outcome keyed by id in an insertion-ordered map, so one failing item does not stop the rest.
 * Status changes and handler hand-over go through FlowRuHandlerDomainService, while this class
 * reads and writes task, entry, user and evaluation-object records through its static helpers.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * 评估任务领域服务：发送任务、调整/删除评估人、退回、重置评估。
 * 评估任务在 epa_evalflowrutask；交叉评估行在 epa_evaltaskentry（评估任务 rutask 下的一个指标 indicator）。
 */
public class EvalTaskDomainService {
    /**
     * Shared instance returned by getInstance; everything else the class uses is held in static
     * final helpers and constants.
     */
    private static final EvalTaskDomainService INSTANCE = new EvalTaskDomainService();
    private static final String TASK_ENTITY = "epa_evalflowrutask";
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper(TASK_ENTITY);
    private static final HRBaseServiceHelper TASK_ENTRY_HELPER = new HRBaseServiceHelper("epa_evaltaskentry");
    private static final HRBaseServiceHelper USER_HELPER = new HRBaseServiceHelper("bos_user");
    private static final HRBaseServiceHelper EVAL_OBJ_HELPER = new HRBaseServiceHelper("epa_actevalobj");
    private static final String PROJECT = "opmc-epa-business";
    /** 评估流程（flowruproc.flowtype） */
    private static final String EVAL_FLOW_TYPE = "2";
    /** 可调整评估人的任务状态 */
    private static final List<String> MODIFIABLE = Arrays.asList(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(),
            FlowRuTaskStatusEnum.BE_WAITTING.getCode(), FlowRuTaskStatusEnum.WAITING.getCode(),
            FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PENDING.getCode());

    public static EvalTaskDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 发送任务：等待中且有处理人的任务变为待处理；其余任务不发送（false）
     */
    public Map<Long, Boolean> sendTask(List<Long> taskIds) {
        // Keyed by task id in query order; ids the query does not return get no entry.
        Map<Long, Boolean> result = new LinkedHashMap<>();
        List<DynamicObject> sent = new ArrayList<>();
        for (DynamicObject task : FlowRuTaskEntityService.getInstance().queryTaskByIds(taskIds)) {
            // A task is sendable only in the BE_WAITTING state with a handler already set; a
            // handler id of zero means none is assigned.
            boolean canSend = FlowRuTaskStatusEnum.BE_WAITTING.getCode().equals(task.getString("taskstatus"))
                    && task.getLong("handler.id") != 0L;
            if (canSend) {
                task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
                sent.add(task);
            }
            result.put(task.getLong("id"), canSend);
        }
        // Only tasks whose status changed are saved, in one batch after the loop; rejected tasks
        // are left untouched.
        FlowRuTaskEntityService.getInstance().save(sent.toArray(new DynamicObject[0]));
        return result;
    }

    /**
     * 调整评估人：evaluaties 为一位新评估人（用户 id，或只含一个 id 的 JSON 数组）。
     * 新评估人须为可用用户、不同于原评估人、且不是同一节点其他任务的评估人；处理中或已挂起的任务交给新评估人后为待处理。
     */
    public Map<Long, AssignHandlerVO> modifyEvalPerson(List<DynamicObject> tasks, String evaluaties) {
        Map<Long, AssignHandlerVO> result = new LinkedHashMap<>();
        List<Long> userIds = parseIds(evaluaties);
        // Node-user keys already given out in this call, so one batch cannot put the same user on
        // two tasks of one node: with two tasks on node 5 and user 7, the first adds "5-7" and the
        // second finds it and fails.
        Set<String> assigned = new HashSet<>();
        for (DynamicObject task : tasks) {
            // The user is 0 unless parseIds gave exactly one id, so "[12,34]" fails
            // checkNewEvaluator with the select-one message.
            long userId = userIds.size() == 1 ? userIds.get(0) : 0L;
            String error = checkNewEvaluator(task, userId);
            // The duplicate check runs only after the basic checks pass; because of
            // short-circuiting, the key is added to assigned only when isHandlerOn reports false.
            if (error == null && (FlowRuHandlerDomainService.isHandlerOn(TASK_HELPER, "flowrunode", task.getLong("flowrunode.id"), userId)
                    || !assigned.add(task.getLong("flowrunode.id") + "-" + userId))) {
                error = ResManager.loadKDString("评估对象-{0}（{1}）：{2}已是当前节点的评估人，不可重复设置。",
                        "EvalTaskDomainService_0", PROJECT, personName(task), personNumber(task), userName(userId));
            }
            if (error == null) {
                // handOver changes the task in memory and saveOne persists it at once, so each
                // success is stored whatever happens to later tasks.
                FlowRuHandlerDomainService.handOver(task, userId);
                TASK_HELPER.saveOne(task);
            }
            // A task id that appears twice in the input overwrites its earlier result entry.
            result.put(task.getLong("id"), new AssignHandlerVO(task.getLong("id"), error == null, error));
        }
        return result;
    }

    /**
     * 删除评估人：删除其评估任务及任务下的交叉评估行；评估角色须另有有效（未失效、未退回，已处理的也算）的评估任务。
     * 删除后角色其余有效的任务都已处理时，角色为已完成（FlowRuHandlerDomainService.deleteTask）。
     */
    public Map<Long, AssignHandlerVO> deleteEvalPerson(List<DynamicObject> tasks) {
        Map<Long, AssignHandlerVO> result = new LinkedHashMap<>();
        for (DynamicObject task : tasks) {
            long taskId = task.getLong("id");
            String error = null;
            // A false return from deleteTask is reported as the role's only evaluator; rows are
            // removed only after it succeeds, so a refused deletion keeps the task's rows.
            if (!FlowRuHandlerDomainService.deleteTask(TASK_HELPER, task)) {
                error = ResManager.loadKDString("评估对象-{0}（{1}）：评估人-{2}是该评估角色唯一的评估人，不可删除。",
                        "EvalTaskDomainService_1", PROJECT, personName(task), personNumber(task), task.getString("handler.name"));
            } else {
                // Removes every cross-evaluation row whose rutask reference is this task.
                TASK_ENTRY_HELPER.deleteByFilter(new QFilter[] {new QFilter("rutask", "=", taskId)});
            }
            result.put(taskId, new AssignHandlerVO(taskId, error == null, error));
        }
        return result;
    }

    /**
     * 交叉评估删除评估人：删除所选的指标行；任务须未结束，指标在该评估对象下须另有评估人。
     * 任务下不再有指标行时，任务一并删除。结果按行 id。
     */
    public Map<Long, AssignHandlerVO> deleteEvalPersonCross(List<DynamicObject> rows, Map<Object, Long> roleToEvalObjMap) {
        Map<Long, AssignHandlerVO> result = new LinkedHashMap<>();
        // Row ids removed earlier in this call; they no longer count as another evaluator of the
        // indicator.
        Set<Long> deleted = new HashSet<>();
        for (DynamicObject row : rows) {
            long rowId = row.getLong("id");
            DynamicObject task = row.getDynamicObject("rutask");
            // The map is keyed by role id; a role missing from it gives a null object id, which
            // makes indicatorRows return nothing, so the row is refused as the indicator's only
            // evaluator.
            Long objId = roleToEvalObjMap.get(row.getLong("rutask.flowrurole.id"));
            String error = null;
            // Closed tasks are rejected first, before any row lookup.
            if (FlowRuHandlerDomainService.CLOSED.contains(task.getString("taskstatus"))) {
                error = taskStatusError(task, "评估对象-{0}（{1}）：评估人-{2}在当前节点的评估任务“{3}”，不可删除。", "EvalTaskDomainService_2");
            } else if (indicatorRows(row.getLong("indicator"), objId).stream()
                    .noneMatch(other -> other.getLong("id") != rowId && !deleted.contains(other.getLong("id")))) {
                // Example: an indicator with rows A and B under one object, both selected: A is
                // removed because B remains, then B is refused because A is in deleted.
                error = ResManager.loadKDString("评估对象-{0}（{1}）：该指标仅有评估人-{2}，不可删除。",
                        "EvalTaskDomainService_3", PROJECT, personName(task), personNumber(task), task.getString("handler.name"));
            } else {
                deleted.add(rowId);
                // The row is deleted before dropTaskIfEmpty, which would otherwise still find it
                // and keep the task.
                TASK_ENTRY_HELPER.delete(new Object[] {rowId});
                dropTaskIfEmpty(task);
            }
            result.put(rowId, new AssignHandlerVO(rowId, error == null, error));
        }
        return result;
    }

    /**
     * 交叉评估调整评估人：所选指标行移到新评估人在同一评估角色下的任务（没有时新建）；
     * 原任务不再有指标行时删除。每行都有结果。
     */
    public Map<Long, AssignHandlerVO> modifyEvalPersonCross(List<DynamicObject> rows, String evaluaties) {
        Map<Long, AssignHandlerVO> result = new LinkedHashMap<>();
        List<Long> userIds = parseIds(evaluaties);
        for (DynamicObject row : rows) {
            long rowId = row.getLong("id");
            DynamicObject task = row.getDynamicObject("rutask");
            long userId = userIds.size() == 1 ? userIds.get(0) : 0L;
            // obj may be null; isEvaluating then fails, so the later obj.getLong runs only for a
            // non-null object.
            DynamicObject obj = task.getDynamicObject("flowruproc.actevalobj");
            String error;
            // Checks run in a fixed order and only the first failure is reported: object state,
            // then task status, then the candidate user.
            if (!isEvaluating(obj)) {
                error = ResManager.loadKDString("评估对象-{0}（{1}）：已不在评估中，不可调整评估人。", "EvalTaskDomainService_4",
                        PROJECT, personName(task), personNumber(task));
            } else if (!MODIFIABLE.contains(task.getString("taskstatus"))) {
                error = taskStatusError(task, "评估对象-{0}（{1}）：评估人-{2}在当前节点的评估任务“{3}”，不可调整。", "EvalTaskDomainService_5");
            } else {
                error = checkNewEvaluator(task, userId);
            }
            // Any row of the same indicator under this object already held by the new user blocks
            // the move, including rows on other tasks.
            if (error == null && indicatorRows(row.getLong("indicator"), obj.getLong("id")).stream()
                    .anyMatch(other -> other.getLong("rutask.handler.id") == userId)) {
                error = ResManager.loadKDString("评估对象-{0}（{1}）：{2}已是该指标的评估人，不可重复设置。", "EvalTaskDomainService_6",
                        PROJECT, personName(task), personNumber(task), userName(userId));
            }
            if (error == null) {
                // Reuses the new user's task in the same role when one exists in a modifiable
                // status; only its id is needed.
                DynamicObject target = TASK_HELPER.queryOne("id", new QFilter[] {new QFilter("flowrurole", "=", task.getLong("flowrurole.id")),
                        new QFilter("handler", "=", userId), new QFilter("taskstatus", "in", MODIFIABLE)});
                if (target == null) {
                    // A new task copies process, node, role and status from the source task and is
                    // saved before use so its id can be written onto the row.
                    target = TASK_HELPER.generateEmptyDynamicObject();
                    for (String field : new String[] {"flowruproc", "flowrunode", "flowrurole", "taskstatus"}) {
                        target.set(field, task.get(field));
                    }
                    FlowRuHandlerDomainService.handOver(target, userId);
                    TASK_HELPER.saveOne(target);
                }
                // Moves the row by repointing rutask; saving the row before dropTaskIfEmpty lets
                // the source task be deleted when this was its last row.
                row.set("rutask", target.getLong("id"));
                TASK_ENTRY_HELPER.saveOne(row);
                dropTaskIfEmpty(task);
            }
            result.put(rowId, new AssignHandlerVO(rowId, error == null, error));
        }
        return result;
    }

    /**
     * 交叉评估退回：已处理的任务退回评估人重新处理（待处理），所列指标行记为已退回并记下原因。
     * 返回失败任务的信息。
     */
    public Map<Long, String> returnEvalPersonCross(Map<Long, List<Long>> taskIdToIndicatorIds, String reason) {
        Map<Long, String> result = new LinkedHashMap<>();
        // Tasks are loaded from the map keys; ids that do not load get no entry, and the result
        // holds failures only.
        for (DynamicObject task : TASK_HELPER.loadDynamicObjectArray(taskIdToIndicatorIds.keySet().toArray())) {
            // Only PROCESSED tasks can be returned; any other status gets a message and the task
            // is skipped.
            if (!FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"))) {
                result.put(task.getLong("id"), taskStatusError(task,
                        "评估对象-{0}（{1}）：评估人-{2}在当前节点的评估任务“{3}”，不可退回。", "EvalTaskDomainService_7"));
                continue;
            }
            FlowRuHandlerDomainService.returnTask(TASK_HELPER, task, reason);
            // Flags only those rows of this task whose indicator is in the list given for it.
            DynamicObject[] entries = TASK_ENTRY_HELPER.query("id", new QFilter[] {new QFilter("rutask", "=", task.getLong("id")),
                    new QFilter("indicator", "in", taskIdToIndicatorIds.get(task.getLong("id")))});
            for (DynamicObject entry : entries) {
                entry.set("returned", true);
                entry.set("returnreason", reason);
            }
            TASK_ENTRY_HELPER.save(entries);
        }
        return result;
    }

    /**
     * 批量退回评估任务：评估对象都在评估中时，已处理的任务退回评估人重新处理（待处理）并记下原因，code 为 "1"；
     * 有评估对象已不在评估中时不退回任何任务，code 为 "0"，validateMap 记下这些任务。
     */
    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        DynamicObject[] tasks = TASK_HELPER.loadDynamicObjectArray(taskIds.toArray());
        // First pass only validates: one object not in evaluation marks the whole result as
        // failed.
        for (DynamicObject task : tasks) {
            if (!isEvaluating(task.getDynamicObject("flowruproc.actevalobj"))) {
                result.setCode(FlowValidateResultBo.FAIL);
                result.getValidateMap().put(task.getLong("id"), ResManager.loadKDString("评估对象-{0}（{1}）：已不在评估中。",
                        "EvalTaskDomainService_8", PROJECT, personName(task), personNumber(task)));
            }
        }
        // The second pass runs only when validation left the code at success, so one failing
        // object blocks every return; tasks not PROCESSED are skipped without a message.
        if (FlowValidateResultBo.SUCCESS.equals(result.getCode())) {
            Arrays.stream(tasks).filter(task -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus")))
                    .forEach(task -> FlowRuHandlerDomainService.returnTask(TASK_HELPER, task, reason));
        }
        return result;
    }

    /**
     * 重置评估：对象的评估流程实例（evalflowins）回到第一个节点（FlowRuHandlerDomainService.restartProc），
     * 评估对象回到评估中。返回不能重置的对象的信息。
     */
    public Map<Long, String> resetEval(List<Long> evalObjIds) {
        Map<Long, String> result = new LinkedHashMap<>();
        for (DynamicObject obj : EVAL_OBJ_HELPER.loadDynamicObjectArray(evalObjIds.toArray())) {
            DynamicObject proc = obj.getDynamicObject("evalflowins");
            // Short-circuit order: restartProc is called only for a present process of the
            // evaluation flow type, and a false return gets the same not-found message.
            if (proc == null || !EVAL_FLOW_TYPE.equals(proc.getString("flowtype")) || !FlowRuHandlerDomainService.getInstance().restartProc(proc)) {
                result.put(obj.getLong("id"), ResManager.loadKDString("评估对象-{0}（{1}）：未找到评估流程，不可重置。",
                        "EvalTaskDomainService_9", PROJECT, obj.getString("person.name"), obj.getString("person.number")));
                continue;
            }
            // assessnode and nodeindex both take the evaluating node id, and completetime is
            // cleared because the object is open again.
            obj.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
            obj.set("nodeindex", AssessNodeStatusEnum.EVALUATING.getNodeId());
            obj.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
            obj.set("assessstaus", AssessStausEnum.ASSESSING.getStatus());
            obj.set("completetime", null);
            EVAL_OBJ_HELPER.saveOne(obj);
        }
        return result;
    }

    /** 评估对象在评估节点且评估中 */
    private static boolean isEvaluating(DynamicObject obj) {
        // A null object counts as not evaluating; the node id and the node status must both match.
        return obj != null && NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(obj.getLong("assessnode.id"))
                && AssessNodeStatusEnum.EVALUATING.getStatus().equals(obj.getString("nodestatus"));
    }

    /** 新评估人的校验：须选一位、可用、不同于原评估人；通过时为 null */
    private static String checkNewEvaluator(DynamicObject task, long userId) {
        // 0 is what callers pass when parseIds gave no id or more than one.
        if (userId == 0L) {
            return ResManager.loadKDString("请选择一位新的评估人。", "EvalTaskDomainService_10", PROJECT);
        }
        // Any non-null result from checkUser is treated as a missing or disabled user and replaced
        // by this message.
        if (FlowRuHandlerDomainService.checkUser(userId) != null) {
            return ResManager.loadKDString("评估对象-{0}（{1}）：新的评估人不存在或已禁用。", "EvalTaskDomainService_11",
                    PROJECT, personName(task), personNumber(task));
        }
        if (userId == task.getLong("handler.id")) {
            return ResManager.loadKDString("评估对象-{0}（{1}）：新的评估人与原评估人-{2}相同。", "EvalTaskDomainService_12",
                    PROJECT, personName(task), personNumber(task), task.getString("handler.name"));
        }
        return null;
    }

    /** 评估对象下该指标的交叉评估行 */
    private static List<DynamicObject> indicatorRows(long indicatorId, Long objId) {
        // Queries every row of the indicator across all objects, then keeps in memory only those
        // under the given evaluation object; a null objId yields an empty list.
        return Arrays.stream(TASK_ENTRY_HELPER.query("id,rutask", new QFilter[] {new QFilter("indicator", "=", indicatorId)}))
                .filter(row -> objId != null && row.getLong("rutask.flowruproc.actevalobj") == objId).collect(Collectors.toList());
    }

    /** 任务下不再有交叉评估行时删除任务，并按 FlowRuHandlerDomainService.finishRoleIfDone 更新其角色 */
    private static void dropTaskIfEmpty(DynamicObject task) {
        // Must run after the row's deletion or move is saved; otherwise the row still counts and
        // the task is kept.
        if (!TASK_ENTRY_HELPER.isExists(new QFilter("rutask", "=", task.getLong("id")))) {
            TASK_HELPER.delete(new Object[] {task.getLong("id")});
            // The role is checked after the task is gone, so only its remaining tasks decide
            // completion.
            FlowRuHandlerDomainService.finishRoleIfDone(TASK_HELPER, task.getLong("flowrurole.id"));
        }
    }

    private static String taskStatusError(DynamicObject task, String text, String key) {
        // Turns the stored status code into its display name, which fills placeholder {3} after
        // name, number and handler.
        String status = EntityMetaDataUtils.getEntityComboFieldItemName(TASK_ENTITY, "taskstatus", task.getString("taskstatus"));
        return ResManager.loadKDString(text, key, PROJECT, personName(task), personNumber(task), task.getString("handler.name"), status);
    }

    private static String personName(DynamicObject task) {
        return task.getString("flowruproc.actevalobj.person.name");
    }

    private static String personNumber(DynamicObject task) {
        return task.getString("flowruproc.actevalobj.person.number");
    }

    private static String userName(long userId) {
        DynamicObject user = USER_HELPER.queryOne(userId);
        // Falls back to the id as text when no user is found.
        return user == null ? String.valueOf(userId) : user.getString("name");
    }

    /** 用户 id，或用户 id 的 JSON 数组 */
    private static List<Long> parseIds(String text) {
        // Null or blank input yields no ids.
        if (text == null || text.trim().isEmpty()) {
            return Collections.emptyList();
        }
        String value = text.trim();
        // Text starting with "[" is read as a JSON array, anything else as one number;
        // Long.parseLong throws NumberFormatException on non-numeric text.
        return value.startsWith("[") ? JSON.parseArray(value, Long.class) : Collections.singletonList(Long.parseLong(value));
    }
}
