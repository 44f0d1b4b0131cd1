/*
 * Maintains who handles the tasks of running flow instances. It can replace a run role's whole set
 * of handlers, add handlers to a role, hand a task to another user, delete a task, send a
 * processed task back, or restart an instance at its first node. Each task points to a run
 * process, a run node and a run role. A task counts as live unless its status is in DEAD, and the
 * live tasks of a role decide the role's status. Public methods return one outcome per row and go
 * on after a failed row, so a batch can partly succeed. The steps sit in public static helpers
 * that take the task helper as an argument.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * 流程运行时的处理人维护：设置、新增、调整、删除处理人，退回任务，重置流程。
 * 任务所在实体按流程类型（1 指标制定、2 绩效评估、3 绩效面谈）。
 * 调整、删除、退回、重置的失败信息是以 {0} {1}（对象姓名、工号）开头的模板。
 */
public class FlowRuHandlerDomainService {
    /**
     * Single shared instance; the class holds no per-call state, only static helpers.
     */
    private static final FlowRuHandlerDomainService INSTANCE = new FlowRuHandlerDomainService();
    /**
     * Helpers for the shared run-role, run-process, run-node and user entities. The task entity
     * differs by flow type, so its helper is built per call.
     */
    private static final HRBaseServiceHelper ROLE_HELPER = new HRBaseServiceHelper("pbs_flowrurole");
    private static final HRBaseServiceHelper PROC_HELPER = new HRBaseServiceHelper("pbs_flowruproc");
    private static final HRBaseServiceHelper NODE_HELPER = new HRBaseServiceHelper("pbs_flowrunode");
    private static final HRBaseServiceHelper USER_HELPER = new HRBaseServiceHelper("bos_user");
    /**
     * Resource project passed to every loadKDString lookup in this class.
     */
    private static final String PROJECT = "opmc-epa-business";
    /** 已不再有效的任务状态 */
    public static final List<String> DEAD = Arrays.asList(FlowRuTaskStatusEnum.EXPIRED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode());
    /** 已结束的任务状态 */
    public static final List<String> CLOSED = Arrays.asList(FlowRuTaskStatusEnum.PROCESSED.getCode(),
            FlowRuTaskStatusEnum.EXPIRED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode());

    public static FlowRuHandlerDomainService getInstance() {
        return INSTANCE;
    }

    /** 流程类型的任务实体 */
    private static HRBaseServiceHelper taskHelper(String flowType) {
        // Flow type "1" selects TASK_ENTITIES[0], "2" selects [1], and so on. A non-numeric type
        // makes Integer.parseInt throw NumberFormatException.
        return new HRBaseServiceHelper(FlowRuTaskEntityService.TASK_ENTITIES[Integer.parseInt(flowType) - 1]);
    }

    /**
     * 设置运行角色的处理人：角色原有任务删除，每位处理人一个任务；流程运行中且角色在当前节点时任务待处理，否则未激活。
     * 结果按运行角色 id
     */
    public List<AssignHandlerVO> setRoleHandlers(List<Long> roleIds, List<Long> userIds) {
        List<AssignHandlerVO> result = new ArrayList<>();
        // A null roleIds list is treated as empty and gives an empty result.
        for (Long roleId : roleIds == null ? Collections.<Long>emptyList() : roleIds) {
            DynamicObject role = ROLE_HELPER.queryOne(roleId);
            DynamicObject proc = role == null ? null : role.getDynamicObject("flowruproc");
            // The checks run in order and the first failure wins: a missing role, process or flow
            // type, then an empty user list, then the first user that checkUser rejects.
            String error = proc == null || proc.getString("flowtype") == null
                    ? ResManager.loadKDString("运行角色不存在或已被删除。", "FlowRuHandlerDomainService_0", PROJECT)
                    : userIds == null || userIds.isEmpty() ? ResManager.loadKDString("请选择处理人。", "FlowRuHandlerDomainService_1", PROJECT)
                    : userIds.stream().map(FlowRuHandlerDomainService::checkUser).filter(Objects::nonNull).findFirst().orElse(null);
            if (error != null) {
                result.add(new AssignHandlerVO(roleId, false, error));
                continue;
            }
            HRBaseServiceHelper helper = taskHelper(proc.getString("flowtype"));
            // Every existing task of the role is deleted whatever its status, processed tasks
            // included, before the new batch is saved. The role's tasks are therefore replaced,
            // not merged.
            helper.deleteByFilter(new QFilter[] {new QFilter("flowrurole", "=", roleId)});
            // Example: a process with status "1" and currentnode 7, with the role on node 7, gives
            // waiting "2". A process still at "0", or a role on node 8, gives "0".
            boolean current = FlowRuProcStatusEnum.RUNNING.getCode().equals(proc.getString("procstatus"))
                    && proc.getLong("currentnode.id") == role.getLong("flowrunode.id");
            String status = current ? FlowRuTaskStatusEnum.WAITING.getCode() : FlowRuTaskStatusEnum.NOT_ACTIVE.getCode();
            // distinct() gives a user listed twice only one task. All new tasks share the status
            // just chosen and are saved in one batch.
            helper.save(userIds.stream().distinct().map(userId -> newTask(helper, proc.getLong("id"), role.getLong("flowrunode.id"), roleId, userId, status))
                    .toArray(DynamicObject[]::new));
            result.add(new AssignHandlerVO(roleId, true, null));
        }
        return result;
    }

    /**
     * 已启动的流程中，为所选任务的角色新增处理人（每个角色一次）：新任务与所选任务同处一个节点，
     * 所选任务尚未激活或等待中时同其状态，否则待处理。结果按所选任务 id，失败信息为完整文本
     */
    public List<AssignHandlerVO> addHandlers(List<ExtendedDataEntity> rows, List<Long> userIds) {
        List<AssignHandlerVO> result = new ArrayList<>();
        // Records the roles already handled in this call.
        Set<Long> doneRoles = new HashSet<>();
        for (ExtendedDataEntity row : rows) {
            DynamicObject task = row.getDataEntity();
            long taskId = task.getLong("id");
            long roleId = task.getLong("flowrurole.id");
            // Set.add returns false for a role seen before, so a second selected task of the same
            // role is skipped and gets no result entry.
            if (!doneRoles.add(roleId)) {
                continue;
            }
            if (userIds == null || userIds.isEmpty()) {
                result.add(new AssignHandlerVO(taskId, false, ResManager.loadKDString("请选择处理人。", "FlowRuHandlerDomainService_1", PROJECT)));
                continue;
            }
            // New tasks go into the entity the selected row came from, not one chosen by flow
            // type.
            HRBaseServiceHelper helper = new HRBaseServiceHelper(task.getDataEntityType().getName());
            String status = task.getString("taskstatus");
            // Example: a selected task in "0" or "1" passes that status on. One in "4" (processed)
            // gives new tasks status "2" (waiting).
            String newStatus = FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(status) || FlowRuTaskStatusEnum.BE_WAITTING.getCode().equals(status)
                    ? status : FlowRuTaskStatusEnum.WAITING.getCode();
            boolean success = true;
            // Each user is checked and saved on its own. A failing user adds a failure entry and
            // the remaining users are still added, so one task id can gather several failures. A
            // success entry is added only when no user failed.
            for (Long userId : userIds) {
                String error = checkUser(userId);
                // The duplicate check runs only after checkUser passed, so the name lookup in the
                // message finds an existing user.
                if (error == null && isHandlerOn(helper, "flowrurole", roleId, userId)) {
                    error = ResManager.loadKDString("处理人{0}已是该角色的处理人，不能重复新增。", "FlowRuHandlerDomainService_3", PROJECT,
                            USER_HELPER.queryOne(userId).getString("name"));
                }
                if (error != null) {
                    success = false;
                    result.add(new AssignHandlerVO(taskId, false, error));
                    continue;
                }
                // The new task copies the process, node and role of the selected task.
                helper.saveOne(newTask(helper, task.getLong("flowruproc.id"), task.getLong("flowrunode.id"), roleId, userId, newStatus));
            }
            if (success) {
                result.add(new AssignHandlerVO(taskId, true, null));
            }
        }
        return result;
    }

    /**
     * 调整处理人：任务交给 userIds 中的第一位；其须可用，且不是该角色其他有效任务的处理人。
     * 处理中、已挂起的任务变为待处理，新处理人不再是该任务的协办人
     */
    public List<AssignHandlerVO> modifyHandler(List<ExtendedDataEntity> rows, List<Long> userIds) {
        // A null list, an empty list or a null first entry becomes 0, which fails every row with
        // the choose-a-handler message. Entries after the first are ignored.
        long userId = userIds == null || userIds.isEmpty() || userIds.get(0) == null ? 0L : userIds.get(0);
        List<AssignHandlerVO> result = new ArrayList<>();
        for (ExtendedDataEntity row : rows) {
            // The task is reloaded by primary key from the row's own entity, so edits held only on
            // the row object are not used.
            HRBaseServiceHelper helper = new HRBaseServiceHelper(row.getDataEntity().getDataEntityType().getName());
            DynamicObject task = helper.queryOne(row.getBillPkId());
            String error = null;
            if (task == null) {
                error = ResManager.loadKDString("{0} {1}：任务不存在或已被删除。", "FlowRuHandlerDomainService_4", PROJECT);
            } else if (userId == 0L) {
                error = ResManager.loadKDString("{0} {1}：请选择一位新的处理人。", "FlowRuHandlerDomainService_5", PROJECT);
            } else if (checkUser(userId) != null) {
                error = ResManager.loadKDString("{0} {1}：新的处理人不存在或已禁用。", "FlowRuHandlerDomainService_6", PROJECT);
            } else if (isHandlerOn(helper, "flowrurole", task.getLong("flowrurole.id"), userId)) {
                error = ResManager.loadKDString("{0} {1}：新的处理人已是该角色的处理人。", "FlowRuHandlerDomainService_7", PROJECT);
            } else {
                // handOver changes the task only in memory; saveOne then persists it.
                handOver(task, userId);
                helper.saveOne(task);
            }
            // The cast assumes the primary key is a Long.
            result.add(new AssignHandlerVO((Long) row.getBillPkId(), error == null, error));
        }
        return result;
    }

    /**
     * 删除处理人（删除其任务）：角色须另有有效的任务；删除后角色其余有效任务都已处理时，角色为已完成
     */
    public List<AssignHandlerVO> deleteHandlers(List<ExtendedDataEntity> rows, String flowType) {
        // One task entity, chosen by flowType, serves every row.
        HRBaseServiceHelper helper = taskHelper(flowType);
        List<AssignHandlerVO> result = new ArrayList<>();
        for (ExtendedDataEntity row : rows) {
            Long taskId = (Long) row.getBillPkId();
            DynamicObject task = helper.queryOne(taskId);
            String error = null;
            if (task == null) {
                error = ResManager.loadKDString("{0} {1}：任务不存在或已被删除。", "FlowRuHandlerDomainService_4", PROJECT);
            } else if (!deleteTask(helper, task)) {
                error = ResManager.loadKDString("{0} {1}：角色至少要保留一个有效的处理人，不能删除。", "FlowRuHandlerDomainService_8", PROJECT);
            }
            result.add(new AssignHandlerVO(taskId, error == null, error));
        }
        return result;
    }

    /**
     * 退回：已处理的任务回到其处理人（待处理）并记下原因，已完成的角色回到进行中，流程的当前节点回到任务所在节点。
     * 有任务退回失败时 code 为 "0"，validateMap 按任务 id 记下信息
     */
    public FlowValidateResultBo rollback(List<RollbackParamBo> params) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        for (RollbackParamBo param : params) {
            // The rollback type doubles as the flow type that selects the task entity.
            HRBaseServiceHelper helper = taskHelper(param.getRollbackType());
            DynamicObject task = helper.queryOne(param.getRuTaskId());
            // Only a processed task ("4") can be sent back. For example, a waiting task ("2") gets
            // the not-yet-submitted message.
            if (task == null || !FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"))) {
                // The code is set to FAIL but the loop goes on, so tasks that were sent back
                // successfully stay saved even when the overall result fails.
                result.setCode(FlowValidateResultBo.FAIL);
                result.getValidateMap().put(param.getRuTaskId(), task == null
                        ? ResManager.loadKDString("{0} {1}：任务不存在或已被删除，不能退回。", "FlowRuHandlerDomainService_9", PROJECT)
                        : ResManager.loadKDString("{0} {1}：任务尚未提交，不能退回。", "FlowRuHandlerDomainService_10", PROJECT));
                continue;
            }
            returnTask(helper, task, param.getReason());
        }
        // When every task succeeds, the code is never set and keeps the default of
        // FlowValidateResultBo.
        return result;
    }

    /** 任务退回处理人：待处理并记下原因，已完成的角色回到进行中，流程的当前节点回到任务所在节点（运行中） */
    public static void returnTask(HRBaseServiceHelper helper, DynamicObject task, String reason) {
        // The task is saved before the role and process are touched, so it is already waiting when
        // they are updated.
        task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
        task.set("returnreason", reason);
        helper.saveOne(task);
        DynamicObject role = ROLE_HELPER.queryOne(task.getLong("flowrurole.id"));
        // Only a finished role is reopened. A role in any other status, expired for example, keeps
        // it.
        if (role != null && FlowRuRoleStatusEnum.FINISHED.getCode().equals(role.getString("rolestatus"))) {
            role.set("rolestatus", FlowRuRoleStatusEnum.PROCESSING.getCode());
            ROLE_HELPER.saveOne(role);
        }
        DynamicObject proc = PROC_HELPER.queryOne(task.getLong("flowruproc.id"));
        if (proc != null) {
            // Example: a finished process ("2") at node 9, with the task on node 7, becomes
            // running ("1") at node 7. A missing process is skipped.
            proc.set("currentnode", task.getLong("flowrunode.id"));
            proc.set("procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
            PROC_HELPER.saveOne(proc);
        }
    }

    /** 任务交给新处理人：处理中、已挂起的任务变为待处理，新处理人不再是该任务的协办人 */
    public static void handOver(DynamicObject task, long userId) {
        // The previous handler is overwritten and not kept on the task.
        task.set("handler", userId);
        String status = task.getString("taskstatus");
        // Example: status "3" or "7" becomes "2". A task in "0" or "4" keeps its status.
        if (FlowRuTaskStatusEnum.PROCESSING.getCode().equals(status) || FlowRuTaskStatusEnum.PENDING.getCode().equals(status)) {
            task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
        }
        // Drops every cooperator entry for the new handler, so the same user is never both handler
        // and cooperator of the task.
        task.getDynamicObjectCollection("cooperatorentry").removeIf(coop -> coop.getLong("cooperator.id") == userId);
    }

    /** 删除任务：角色须另有有效的任务，否则不删、返回 false；删除后按 finishRoleIfDone 更新角色 */
    public static boolean deleteTask(HRBaseServiceHelper helper, DynamicObject task) {
        long roleId = task.getLong("flowrurole.id");
        // The check looks for another live task of the same role, other than this one. Example: a
        // role with task A (waiting) and task B (expired): deleting A finds only B, which is dead,
        // so it returns false.
        if (!helper.isExists(new QFilter("flowrurole", "=", roleId).and(new QFilter("id", "!=", task.getLong("id")))
                .and(new QFilter("taskstatus", "not in", DEAD)))) {
            return false;
        }
        helper.delete(new Object[] {task.getLong("id")});
        // The role is re-evaluated right after the delete, so removing the last unprocessed task
        // can close the role.
        finishRoleIfDone(helper, roleId);
        return true;
    }

    /** 角色其余有效的任务都已处理时，角色为已完成 */
    public static void finishRoleIfDone(HRBaseServiceHelper helper, long roleId) {
        DynamicObject role = ROLE_HELPER.queryOne(roleId);
        // allMatch on an empty stream is true, so a role with no live tasks left would also be
        // marked finished. Example: live tasks "4" and "2" leave the role as it is; "4" and "4"
        // make it "2" (finished).
        if (role != null && Arrays.stream(helper.query("id,taskstatus", new QFilter[] {new QFilter("flowrurole", "=", roleId),
                new QFilter("taskstatus", "not in", DEAD)})).allMatch(task -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus")))) {
            role.set("rolestatus", FlowRuRoleStatusEnum.FINISHED.getCode());
            ROLE_HELPER.saveOne(role);
        }
    }

    /**
     * 重置流程：key true 的对象（已预创建流程）的流程实例（对象的 insField）回到第一个节点：该节点任务待处理，
     * 其后节点任务未激活（已失效、已退回的不变），角色进行中，实例运行中；ruProcIdMap 记下对象 id -> 流程实例 id。
     * key false 的对象未预创建流程，不能重置
     */
    public FlowValidateResultBo resetProcs(Map<Boolean, List<Long>> objIdMap, String objEntity, String insField) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        // Objects under the false key get a message without being loaded.
        for (Long objId : objIdMap.getOrDefault(Boolean.FALSE, Collections.emptyList())) {
            result.getValidateMap().put(objId, ResManager.loadKDString("{0} {1}：未预创建流程，不能重置流程。", "FlowRuHandlerDomainService_11", PROJECT));
        }
        HRBaseServiceHelper objHelper = new HRBaseServiceHelper(objEntity);
        for (DynamicObject obj : objHelper.loadDynamicObjectArray(objIdMap.getOrDefault(Boolean.TRUE, Collections.emptyList()).toArray())) {
            // insField names the reference field on the object entity; its ".id" is the run
            // process id.
            DynamicObject proc = PROC_HELPER.queryOne(obj.getLong(insField + ".id"));
            // Because of short-circuiting, restartProc runs only for an existing process with a
            // flow type. It returns false when the instance has no nodes.
            if (proc == null || proc.getString("flowtype") == null || !restartProc(proc)) {
                result.getValidateMap().put(obj.getLong("id"), ResManager.loadKDString("{0} {1}：未找到流程实例，不能重置流程。", "FlowRuHandlerDomainService_12", PROJECT));
                continue;
            }
            result.getRuProcIdMap().put(obj.getLong("id"), proc.getLong("id"));
        }
        // Any message, from either key, sets FAIL. Restarts that succeeded stay saved and stay in
        // ruProcIdMap. Example: {false:[5], true:[6]} gives a message for 5, restarts 6, maps 6 to
        // its process and fails overall.
        if (!result.getValidateMap().isEmpty()) {
            result.setCode(FlowValidateResultBo.FAIL);
        }
        return result;
    }

    /**
     * 流程实例回到第一个节点：该节点任务待处理，其后节点任务未激活（已失效、已退回的不变），角色进行中，实例运行中。
     * 实例没有节点时不变，返回 false
     */
    public boolean restartProc(DynamicObject proc) {
        // The node with the smallest id is taken as the first node.
        DynamicObject firstNode = Arrays.stream(NODE_HELPER.query("id", new QFilter[] {new QFilter("flowruproc", "=", proc.getLong("id"))}))
                .min(Comparator.comparingLong(node -> node.getLong("id"))).orElse(null);
        if (firstNode == null) {
            return false;
        }
        HRBaseServiceHelper helper = taskHelper(proc.getString("flowtype"));
        // Only live tasks are rewritten, so expired and returned tasks keep their status.
        DynamicObject[] tasks = helper.query("id", new QFilter[] {new QFilter("flowruproc", "=", proc.getLong("id")),
                new QFilter("taskstatus", "not in", DEAD)});
        for (DynamicObject task : tasks) {
            // Example: with first node 7, a task on node 7 becomes "2" and a task on node 8
            // becomes "0". The return reason is cleared so an earlier rollback reason does not
            // carry over.
            task.set("taskstatus", task.getLong("flowrunode.id") == firstNode.getLong("id")
                    ? FlowRuTaskStatusEnum.WAITING.getCode() : FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
            task.set("returnreason", null);
        }
        helper.save(tasks);
        // Every role except an expired one ("4") goes back to processing ("1"), finished roles
        // included.
        DynamicObject[] roles = ROLE_HELPER.query("id", new QFilter[] {new QFilter("flowruproc", "=", proc.getLong("id")),
                new QFilter("rolestatus", "!=", FlowRuRoleStatusEnum.EXPIRED.getCode())});
        Arrays.stream(roles).forEach(role -> role.set("rolestatus", FlowRuRoleStatusEnum.PROCESSING.getCode()));
        ROLE_HELPER.save(roles);
        proc.set("procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
        proc.set("currentnode", firstNode.getLong("id"));
        PROC_HELPER.saveOne(proc);
        return true;
    }

    /** 处理人须存在且可用；否则返回提示 */
    public static String checkUser(Long userId) {
        // A null id skips the query and counts as a missing user.
        DynamicObject user = userId == null ? null : USER_HELPER.queryOne(userId);
        // The && binds before the ||, so a user entity with no enable property counts as usable.
        // Only an existing enable flag set to false rejects the user.
        if (user == null || user.containsProperty("enable") && !user.getBoolean("enable")) {
            // The message shows the user's name, or the raw id when the user is missing.
            return ResManager.loadKDString("处理人{0}不存在或已禁用。", "FlowRuHandlerDomainService_2", PROJECT,
                    user == null ? String.valueOf(userId) : user.getString("name"));
        }
        return null;
    }

    /** 该用户已是角色（scope flowrurole）或节点（flowrunode）某个有效任务的处理人 */
    public static boolean isHandlerOn(HRBaseServiceHelper helper, String scope, long scopeId, long userId) {
        // scope is the reference field to filter on. Example: isHandlerOn(helper, "flowrunode", 7,
        // 42) is true when user 42 handles any live task on node 7.
        return helper.isExists(new QFilter(scope, "=", scopeId).and(new QFilter("handler", "=", userId))
                .and(new QFilter("taskstatus", "not in", DEAD)));
    }

    /**
     * Builds the task in memory only; every caller saves it, alone or in a batch. Fields not set
     * here keep the defaults of generateEmptyDynamicObject.
     */
    private static DynamicObject newTask(HRBaseServiceHelper helper, long procId, long nodeId, long roleId, long userId, String status) {
        DynamicObject task = helper.generateEmptyDynamicObject();
        task.set("flowruproc", procId);
        task.set("flowrunode", nodeId);
        task.set("flowrurole", roleId);
        task.set("handler", userId);
        task.set("taskstatus", status);
        return task;
    }
}
