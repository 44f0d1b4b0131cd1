/*
 * Runs the formulation-schedule operations through OperationServiceHelper against a DataStore that
 * is reseeded from store.json before every test. Each test calls run with a fixed id list and
 * "name=value" options, then checks three things: the success ids, the per-row messages collected
 * by errors, and the stored state read back through task, cooperators, roleTasks or reminders.
 * Role-level operations (setformulator) load pbs_flowrurole rows, object-level ones
 * (formulatepush, resetformulate) load epa_actevalobj rows, and the rest load task rows. The
 * public static helpers run, returnStr, reminders and errors are imported by the interview test
 * classes.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Store (store.json): objects 101/102 formulating (flows 301/302 running), 103 formulated, 104/105 to be formulated
 * (flows not started), 106 formulating with flow 306 not started; tasks 700-706; user 14 disabled.
 */
public class FormulateScheduleOpTest {
    /**
     * Entity of the formulation tasks; task, cooperators and roleTasks all read this entity.
     */
    private static final String TASK = "epa_formulateflowrutask";

    /**
     * Reseeding before each test means state changed by an earlier test or by an earlier step is
     * never seen by the next test; steps inside one test do see each other's changes.
     */
    @BeforeEach
    void seed() throws IOException {
        // The resource name is relative to this class's package; if the file is absent, in is null
        // and readAllBytes throws a NullPointerException.
        try (InputStream in = getClass().getResourceAsStream("store.json")) {
            DataStore.readJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Rows are loaded in the order of ids and passed as one batch, so one call can mix rows that
     * pass with rows that are refused.
     */
    public static OperationResult run(String entity, String op, long[] ids, String... options) {
        OperateOption option = OperateOption.create();
        for (String pair : options) {
            // Splitting on the first '=' keeps any later '=' in the value, which matters for the
            // Base64 return_str, whose padding ends in '='; "OP_SOURCE=epa_toformulateobj" gives
            // name OP_SOURCE. An option with no '=' makes indexOf return -1 and substring throw.
            option.setVariableValue(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        DynamicObject[] rows = Arrays.stream(ids).mapToObj(id -> DataStore.load(entity, id)).toArray(DynamicObject[]::new);
        return OperationServiceHelper.executeOperate(op, entity, rows, option);
    }

    /**
     * Builds the return_str option that carries a dialog's choice: the selected row ids and the
     * chosen handler user ids, Base64-serialized as one map.
     */
    public static String returnStr(List<Long> selectIds, List<Long> handlers) {
        Map<String, List<Long>> map = new HashMap<>();
        // Both lists are copied into ArrayLists, so the serialized map holds ArrayLists whatever
        // list type the caller passed, including the immutable List.of lists.
        map.put("selectIds", new ArrayList<>(selectIds));
        map.put("handlers", new ArrayList<>(handlers));
        return "return_str=" + SerializationUtils.serializeToBase64(map);
    }

    /** 催办消息（pbs_message）：任务 id-接收人 id */
    public static List<String> reminders() {
        // Each saved message becomes "bizid-receiver", for example "701-11" for task 701 sent to
        // user 11, in the order the query returns them.
        return DataStore.query("pbs_message").stream().map(m -> m.getLong("bizid") + "-" + m.getLong("receiver.id")).collect(Collectors.toList());
    }

    /**
     * Groups the messages by primary key in first-seen order; a key with two messages maps to
     * "first|second". Tests look messages up with Long keys, so they match only when getPkValue
     * returns a Long.
     */
    public static Map<Object, String> errors(OperationResult result) {
        Map<Object, String> map = new LinkedHashMap<>();
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            map.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        return map;
    }

    private static String task(long id, String field) {
        // Returns the field as text, so a handler id of 15 reads as "15".
        return DataStore.load(TASK, id).getString(field);
    }

    private static List<Long> cooperators(long taskId) {
        // Cooperator ids come back in entry order, so the assertions also check where a new
        // cooperator was added.
        return DataStore.load(TASK, taskId).getDynamicObjectCollection("cooperatorentry").stream()
                .map(row -> row.getLong("cooperator.id")).collect(Collectors.toList());
    }

    private static List<String> roleTasks(long roleId) {
        // Lists every task of the role as "handler:status"; "13:0" is handler 13 with task status
        // 0.
        return DataStore.query(TASK, new QFilter("flowrurole", "=", roleId)).stream()
                .map(t -> t.getLong("handler.id") + ":" + t.getString("taskstatus")).collect(Collectors.toList());
    }

    @Test
    void setFormulatorReplacesRoleTasksAndReportsRefusedAndFailedRows() {
        // From the to-formulate page only role 504 passes; 501, 506 and 507 each get their own
        // refusal message.
        OperationResult result = run("pbs_flowrurole", "setformulator", new long[] {504, 501, 506, 507},
                returnStr(List.of(504L, 501L, 506L, 507L), List.of(13L, 15L)), "OP_SOURCE=epa_toformulateobj");
        assertEquals(List.of(504L), result.getSuccessPkIds());
        // The role now has one task per chosen handler, in handler order, each with status "0".
        assertEquals(List.of("13:0", "15:0"), roleTasks(504));
        Map<Object, String> errors = errors(result);
        assertEquals("A P1：该对象已启动指标制定流程，无法设置，请刷新。", errors.get(501L));
        assertEquals("F P6：该对象已统一派发，无法设置，请刷新。", errors.get(506L));
        assertEquals("E P5：该对象制定流程发生变化，无法设置，请刷新。", errors.get(507L));

        // a failure of the service reaches the row (the check looks up the row key)
        result = run("pbs_flowrurole", "setformulator", new long[] {504}, returnStr(List.of(504L), List.of(14L)),
                "OP_SOURCE=epa_toformulateobj");
        // The failure comes from the service for disabled user 14, yet it is reported against row
        // 504.
        assertEquals("D P4_：处理人赵六不存在或已禁用。", errors(result).get(504L));
        // The failed call leaves the tasks created by the first call untouched.
        assertEquals(List.of("13:0", "15:0"), roleTasks(504));

        // from the detail view (the default source) a refused role keeps its tasks
        result = run("pbs_flowrurole", "setformulator", new long[] {501}, returnStr(List.of(501L), List.of(13L)));
        assertEquals("A P1：该对象已启动指标制定流程，无法设置，请刷新。", errors(result).get(501L));
        // Refused from the default source, role 501 keeps its tasks for handlers 11 and 12 with
        // statuses 3 and 2.
        assertEquals(List.of("11:3", "12:2"), roleTasks(501));
    }

    @Test
    void cooperatorsAreAddedSetAdjustedAndDeletedOnPassedTasksOnly() {
        // User 15 is appended after the existing cooperator 12 of task 701. Task 705 is refused
        // because its object is no longer formulating, so its list stays empty.
        OperationResult result = run(TASK, "addcooperator", new long[] {701, 705}, returnStr(List.of(701L, 705L), List.of(15L)));
        assertEquals(List.of(12L, 15L), cooperators(701));
        assertEquals(List.of(), cooperators(705));
        assertEquals("C P3：制定对象当前活动状态已不在“制定中”，不能新增协办人。", errors(result).get(705L));

        // setcooperator replaces the list: task 701 goes from [12, 15] to [12]. Task 702 is
        // refused because user 12 is its formulator.
        result = run(TASK, "setcooperator", new long[] {701, 702}, returnStr(List.of(701L, 702L), List.of(12L)));
        assertEquals(List.of(12L), cooperators(701));
        assertEquals("A P1：任务的协办人不能为该任务的制定人李四。", errors(result).get(702L));

        // Task 703 is refused because it is already processed; only 702 passes and gets cooperator
        // 13.
        result = run(TASK, "adjustcooperator", new long[] {702, 703}, returnStr(List.of(702L, 703L), List.of(13L)));
        assertEquals(List.of(702L), result.getSuccessPkIds());
        assertEquals(List.of(13L), cooperators(702));
        assertEquals("B P2：王五任务状态处于“已处理”不能调整协办人。", errors(result).get(703L));

        // delcooperator needs no return_str and clears every cooperator of both tasks.
        result = run(TASK, "delcooperator", new long[] {701, 702});
        assertEquals(List.of(701L, 702L), result.getSuccessPkIds());
        assertEquals(List.of(), cooperators(701));
        assertEquals(List.of(), cooperators(702));
    }

    @Test
    void addFormulatorAddsTasksToTheRoleAndReportsExistingHandlers() {
        // Although rows 701 and 704 are passed, selectIds holds only 701. User 15 becomes a new
        // task of role 501 with status "2", while user 12 is already a handler of that role.
        OperationResult result = run(TASK, "addformulator", new long[] {701, 704}, returnStr(List.of(701L), List.of(15L, 12L)));
        assertEquals(List.of("11:3", "12:2", "15:2"), roleTasks(501));
        Map<Object, String> errors = errors(result);
        // Task 704 is refused because its role is completed.
        assertEquals("B P2：赵六任务对应角色状态处于“已完成”不能新增制定人。", errors.get(704L));
        // the service's failures go on the first row
        assertEquals("处理人李四已是该角色的处理人，不能重复新增。", errors.get(701L));
    }

    @Test
    void adjustFormulatorHandsTasksOverAndReleasesLocks() {
        // Both tasks pass: task 701 moves to user 15 with status "2", and view lock 1 is deleted.
        OperationResult result = run(TASK, "adjustformulator", new long[] {701, 704}, "select_size=2",
                returnStr(List.of(701L, 704L), List.of(15L)));
        assertEquals(List.of(701L, 704L), result.getSuccessPkIds());
        assertEquals("15", task(701, "handler.id"));
        assertEquals("2", task(701, "taskstatus"));
        assertNull(DataStore.load("pbs_taskviewlock", 1));

        // several tasks of one role cannot get the same formulator; a handler of the role cannot take another task
        result = run(TASK, "adjustformulator", new long[] {701, 702}, "select_size=2", returnStr(List.of(701L, 702L), List.of(13L)));
        // Moving tasks 701 and 702, both of role 501, to the same user 13 is refused, and the
        // message is keyed on 701.
        assertEquals("A P1：不能将同一个制定对象下同一个角色的多个制定任务的制定人调整为同一个制定人。", errors(result).get(701L));
        result = run(TASK, "adjustformulator", new long[] {702}, "select_size=1", returnStr(List.of(702L), List.of(15L)));
        // User 15 already handles a task of role 501 after the first step, so handing 702 to that
        // user is refused and 702 keeps handler 12.
        assertEquals("A P1：新的处理人已是该角色的处理人。", errors(result).get(702L));
        assertEquals("12", task(702, "handler.id"));
    }

    @Test
    void delFormulatorKeepsOneTaskOfTheRole() {
        // Tasks 701 and 702 are the only tasks of role 501. Deleting 701 leaves one, so 702 is
        // refused and the role is left with "12:2".
        OperationResult result = run(TASK, "delformulator", new long[] {701, 702});
        assertEquals(List.of(701L), result.getSuccessPkIds());
        assertEquals("A P1：角色至少要保留一个有效的处理人，不能删除。", errors(result).get(702L));
        assertEquals(List.of("12:2"), roleTasks(501));

        // Task 703 is refused as processed. Task 704 is deleted, and its role 502 is set to status
        // "2".
        result = run(TASK, "delformulator", new long[] {703, 704});
        assertEquals("B P2：王五任务状态处于“已处理”不能删除制定人。", errors(result).get(703L));
        assertNull(DataStore.load(TASK, 704));
        assertEquals("2", DataStore.load("pbs_flowrurole", 502).getString("rolestatus"));

        // the last task of each of two roles: the count is per role
        result = run(TASK, "delformulator", new long[] {702, 703});
        assertEquals("A P1：李四任务对应角色至少要有一个制定任务，不能删除。", errors(result).get(702L));
    }

    @Test
    void pushRemindsOpenTasksOfTheCurrentNodeAndSuspendsDisabledHandlers() {
        // Only object 101 passes. Reminders go to task 701 for user 11 and task 702 for user 12.
        OperationResult result = run("epa_actevalobj", "formulatepush", new long[] {101, 102, 103});
        assertEquals(List.of(101L), result.getSuccessPkIds());
        assertEquals(List.of("701-11", "702-12"), reminders());
        // The task of disabled user 14 is set to status "7" and its object 102 is refused.
        assertEquals("7", task(704, "taskstatus"));
        Map<Object, String> errors = errors(result);
        assertEquals("制定对象-B P2：制定人-赵六已经被禁用，任务状态变更为“已挂起”，不能催办。", errors.get(102L));
        assertEquals("C P3：制定对象当前活动状态已不在“制定中”，不能催办。", errors.get(103L));
    }

    @Test
    void resetRestartsTheFlowFromItsFirstNode() {
        // From the formulating page only object 101 is reset. Object 103 is not formulating, and
        // object 106's flow is still starting.
        OperationResult result = run("epa_actevalobj", "resetformulate", new long[] {101, 103, 106}, "OP_SOURCE=epa_formulatingobj");
        assertEquals(List.of(101L), result.getSuccessPkIds());
        // After the reset, task 700 has status "2", tasks 701 and 702 are back to "0", flow 301
        // points at node 400 again, and the object's weight is cleared.
        assertEquals(List.of("2", "0", "0"), List.of(task(700, "taskstatus"), task(701, "taskstatus"), task(702, "taskstatus")));
        assertEquals(400L, DataStore.load("pbs_flowruproc", 301).getLong("currentnode.id"));
        assertNull(DataStore.load("epa_actevalobj", 101).get("weight"));
        Map<Object, String> errors = errors(result);
        assertEquals("C P3：制定对象当前活动状态已不在“制定中”，不能重置流程。", errors.get(103L));
        assertEquals("F P6：制定对象的指标制定流程正在“启动中”，不能重置流程。", errors.get(106L));

        // from the formulated page the object goes back to formulating; one without a pre-created flow is refused
        DynamicObject obj = DataStore.load("epa_actevalobj", 102);
        // Object 102 is given node status "30" and no formulation flow, so the formulated-page
        // reset meets an object with no pre-created flow.
        obj.set("nodestatus", "30");
        obj.set("formulateflow", null);
        DataStore.save("epa_actevalobj", new DynamicObject[] {obj});
        result = run("epa_actevalobj", "resetformulate", new long[] {102, 103}, "OP_SOURCE=epa_formulatedobj");
        // Object 103 passes from this page: it returns to node status "10" and role 503 to status
        // "1", while 102 is refused.
        assertEquals(List.of(103L), result.getSuccessPkIds());
        assertEquals("10", DataStore.load("epa_actevalobj", 103).getString("nodestatus"));
        assertEquals("1", DataStore.load("pbs_flowrurole", 503).getString("rolestatus"));
        assertEquals("B P2：未预创建流程，不能重置流程。", errors(result).get(102L));
    }

    @Test
    void returnSendsSubmittedTasksBackWithTheReason() {
        // Only submitted task 703 is returned. It gets status "2" and the reason, role 502 gets
        // status "1", object 102's weight is cleared, and view lock 2 is deleted.
        OperationResult result = run(TASK, "returnformulate", new long[] {701, 703}, "reason=不完整");
        assertEquals(List.of(703L), result.getSuccessPkIds());
        assertEquals("2", task(703, "taskstatus"));
        assertEquals("不完整", task(703, "returnreason"));
        assertEquals("1", DataStore.load("pbs_flowrurole", 502).getString("rolestatus"));
        assertNull(DataStore.load("epa_actevalobj", 102).get("weight"));
        assertNull(DataStore.load("pbs_taskviewlock", 2));
        // the refused row keeps its lock and its object's weight
        assertEquals("A P1：张三任务状态处于“处理中”不能退回。", errors(result).get(701L));
        // The refused task 701 keeps view lock 1, and its object 101 keeps weight 100.
        assertTrue(DataStore.load("pbs_taskviewlock", 1) != null);
        assertEquals(100, DataStore.load("epa_actevalobj", 101).getInt("weight"));

        // a task the workflow refuses: the object of a row refused before keeps its weight too
        DynamicObject task = DataStore.load(TASK, 702);
        // Task 702 is given status "6" before the call, and the workflow then refuses it as not
        // submitted.
        task.set("taskstatus", "6");
        DataStore.save(TASK, new DynamicObject[] {task});
        result = run(TASK, "returnformulate", new long[] {705, 702});
        assertEquals("A P1：任务尚未提交，不能退回。", errors(result).get(702L));
        // Object 103's weight of 100 is still there after this call.
        assertEquals(100, DataStore.load("epa_actevalobj", 103).getInt("weight"));
    }
}
