/*
 * Covers the schedule operations on evaluation tasks, their per-indicator rows and evaluation
 * objects: sending, reminding, deleting, reassigning, returning, resetting and removing
 * cooperators. The store is loaded from store.json before each test. run loads the given rows
 * fresh, turns each name=value string into an operation variable and runs the operation. errors
 * maps each refused row's primary key to its message, so a test can say which row failed and why.
 * Most tests mix accepted and refused rows in one batch. Reminders are read through
 * FormulateScheduleOpTest.reminders as task-user pairs.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import static kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.FormulateScheduleOpTest.reminders;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Store (store.json): objects 301/302 evaluating, 303 evaluated, 304 formulating, 305 evaluating without flow,
 * 306 completed, 307 evaluated with an interview flow; evaluation tasks 601-608 (status codes in the names below),
 * cross rows 801-807 (task, indicator); users 1001/1002/1004 enabled, 1003 disabled.
 */
class EvalScheduleOpTest {
    /**
     * Entity names for the tasks, their per-indicator rows and the evaluation objects.
     */
    private static final String TASK = "epa_evalflowrutask";
    private static final String ENTRY = "epa_evaltaskentry";
    private static final String OBJ = "epa_actevalobj";

    @BeforeEach
    void seed() throws IOException {
        // Some tests call seed again partway through to start another case from the loaded data.
        try (InputStream in = getClass().getResourceAsStream("store.json")) {
            DataStore.readJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Runs the operation on the rows with these ids; options as name=value. */
    private static OperationResult run(String entity, String op, long[] ids, String... options) {
        OperateOption option = OperateOption.create();
        for (String pair : options) {
            // Splits at the first '=', so a value may itself contain '='. A pair with no '=' makes
            // indexOf return -1, and substring then throws.
            option.setVariableValue(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        // Each row is loaded fresh, so a run sees what earlier runs saved.
        DynamicObject[] rows = java.util.Arrays.stream(ids).mapToObj(id -> DataStore.load(entity, id)).toArray(DynamicObject[]::new);
        return OperationServiceHelper.executeOperate(op, entity, rows, option);
    }

    private static Map<Object, String> errors(OperationResult result) {
        Map<Object, String> map = new LinkedHashMap<>();
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            // Keyed by primary key. A second error for the same row replaces the first and keeps
            // the key's original position.
            map.put(info.getPkValue(), info.getMessage());
        }
        return map;
    }

    private static void setStatus(long taskId, String status) {
        DynamicObject task = DataStore.load(TASK, taskId);
        task.set("taskstatus", status);
        // Saves the status straight to the store, outside any operation, to set up a case.
        DataStore.save(TASK, new DynamicObject[] {task});
    }

    private static String status(long taskId) {
        return DataStore.load(TASK, taskId).getString("taskstatus");
    }

    @Test
    void sendSendsOnlyWaitingEvalTasksOrTasksOfFormulatingObjects() {
        // 601 is sent and afterwards reads status 2; 602 is refused because its task is no longer
        // waiting.
        OperationResult result = run(TASK, "sendevaltask", new long[] {601, 602});
        assertEquals(List.of(601L), result.getSuccessPkIds());
        assertEquals("2", status(601));
        assertEquals("评估对象-员工A（E001）：评估人-李评在当前节点的评估任务已不在“等待中”", errors(result).get(602L));

        // With OP_SOURCE=formulate, the same operation runs on formulation tasks and checks the
        // object's formulating state instead.
        result = run("epa_formulateflowrutask", "sendevaltask", new long[] {701, 702}, "OP_SOURCE=formulate");
        assertEquals(List.of(701L), result.getSuccessPkIds());
        assertEquals("2", DataStore.load("epa_formulateflowrutask", 701).getString("taskstatus"));
        assertEquals("员工B E002：制定对象当前活动状态已不在“制定中”，不可发送制定任务。", errors(result).get(702L));
    }

    @Test
    void pushRemindsOpenTasksAndSuspendsDisabledHandlers() {
        // Only 602 is reminded, as the single pair 602-1002. 601 is still waiting. 604's handler
        // is disabled, so that task is set to status 7 and refused.
        OperationResult result = run(TASK, "evaltaskpush", new long[] {601, 602, 604});
        assertEquals(List.of(602L), result.getSuccessPkIds());
        assertEquals(List.of("602-1002"), reminders());
        assertEquals("评估对象-员工A E001：评估人-张评在当前节点的评估任务处在“等待中”，无需催办", errors(result).get(601L));
        assertEquals("评估对象-员工B E002：评估人-王禁已经被禁用，任务状态变更为“已挂起”，不能催办。", errors(result).get(604L));
        assertEquals("7", status(604));
    }

    @Test
    void indicatorPushRemindsTheTaskBehindEachRowOnce() {
        // Rows 801 and 803 both succeed but produce only one reminder, 602-1002, so rows behind
        // the same task remind it once. 805's task is still waiting.
        OperationResult result = run(ENTRY, "evalindicatortaskpush", new long[] {801, 803, 805});
        assertEquals(List.of(801L, 803L), result.getSuccessPkIds());
        assertEquals(List.of("602-1002"), reminders());
        assertEquals("评估对象-员工A E001：评估人-张评在当前节点的评估任务处在“等待中”，无需催办", errors(result).get(805L));
    }

    @Test
    void pushStatisticsRunThrough() {
        // Both statistics operations accept object 303 as well as 301.
        assertEquals(List.of(301L, 303L), run(OBJ, "evalobjpush", new long[] {301, 303}).getSuccessPkIds());
        assertEquals(List.of(301L, 303L), run(OBJ, "evalingpush", new long[] {301, 303}).getSuccessPkIds());
    }

    @Test
    void deleteEvaluatorDeletesOpenTaskUnlessLastOfItsRole() {
        // Only 601 is deleted, and its row 805 goes with it. 605's object is no longer evaluating,
        // 606 is its role's only evaluator, and 607 is already processed.
        OperationResult result = run(TASK, "deleteevaltask", new long[] {601, 605, 606, 607});
        assertEquals(List.of(601L), result.getSuccessPkIds());
        assertNull(DataStore.load(TASK, 601));
        assertNull(DataStore.load(ENTRY, 805));
        assertEquals("评估对象-员工C（E003）：已不在评估中，不可删除评估人", errors(result).get(605L));
        assertEquals("评估对象-员工A（E001）：评估人-赵新是该评估角色唯一的评估人，不可删除。", errors(result).get(606L));
        assertEquals("评估对象-员工B（E002）：评估人-李评在当前节点的评估任务“已处理”，不可删除", errors(result).get(607L));
        // the role's remaining task is processed: the role is finished
        run(TASK, "deleteevaltask", new long[] {603, 604});
        assertEquals("2", DataStore.load("pbs_flowrurole", 521).getString("rolestatus"));
    }

    @Test
    void modifyEvaluatorHandsOpenTasksOver() {
        // evaluaties names the new handler. 602 passes to 1004 and its cooperators are cleared,
        // and 603 is handed over and reads status 2. 604 is refused because the new handler is
        // already an evaluator at that node, and 605's object is not evaluating.
        OperationResult result = run(TASK, "modifyevalperson", new long[] {602, 603, 604, 605}, "evaluaties=1004");
        assertEquals(List.of(602L, 603L), result.getSuccessPkIds());
        assertEquals(1004L, DataStore.load(TASK, 602).getLong("handler.id"));
        assertTrue(DataStore.load(TASK, 602).getDynamicObjectCollection("cooperatorentry").isEmpty());
        assertEquals("2", status(603));
        assertEquals("评估对象-员工B（E002）：赵新已是当前节点的评估人，不可重复设置。", errors(result).get(604L));
        assertEquals("评估对象-员工C（E003）：已不在评估中，不可调整评估人", errors(result).get(605L));
    }

    @Test
    void newEvaluatorMustBeOneEnabledOtherUser() {
        // Both the bare id and the bracketed list form are accepted. A list of two users is
        // refused with no object prefix. The disabled user 1003 and the current handler 1002 are
        // refused too, and 602 keeps handler 1002.
        assertEquals("请选择一位新的评估人。", errors(run(TASK, "modifyevalperson", new long[] {602}, "evaluaties=[1001,1004]")).get(602L));
        assertEquals("评估对象-员工A（E001）：新的评估人不存在或已禁用。", errors(run(TASK, "modifyevalperson", new long[] {602}, "evaluaties=[1003]")).get(602L));
        assertEquals("评估对象-员工A（E001）：新的评估人与原评估人-李评相同。", errors(run(TASK, "modifyevalperson", new long[] {602}, "evaluaties=1002")).get(602L));
        assertEquals(1002L, DataStore.load(TASK, 602).getLong("handler.id"));
    }

    @Test
    void modifyCrossMovesRowsToTheNewEvaluatorsTask() {
        // 801 moves onto task 601, which belongs to 1001. 803's indicator already has that
        // evaluator, and 804's object is not evaluating.
        OperationResult result = run(ENTRY, "modifyevalcross", new long[] {801, 803, 804}, "evaluaties=1001");
        assertEquals(List.of(801L), result.getSuccessPkIds());
        assertEquals(601L, DataStore.load(ENTRY, 801).getLong("rutask.id"));
        assertEquals("评估对象-员工A（E001）：张评已是该指标的评估人，不可重复设置。", errors(result).get(803L));
        assertEquals("评估对象-员工C（E003）：已不在评估中，不可调整评估人。", errors(result).get(804L));
        // no task of 1004 in the role: a new one is made; the emptied processing task goes
        run(ENTRY, "modifyevalcross", new long[] {802}, "evaluaties=1004");
        DynamicObject task = DataStore.load(ENTRY, 802).getDynamicObject("rutask");
        assertEquals(1004L, task.getLong("handler.id"));
        // The new task for 1004 is placed in role 521 and starts at status 2.
        assertEquals(521L, task.getLong("flowrurole.id"));
        assertEquals("2", task.getString("taskstatus"));
        assertNull(DataStore.load(TASK, 603));
    }

    @Test
    void returnRollsBackTheBatchOnlyWhenAllObjectsAreEvaluating() {
        // Because 605's object is not evaluating, the whole batch fails with one result message
        // and 607 stays at status 4.
        OperationResult result = run(TASK, "returneval", new long[] {607, 605}, "reason=x");
        assertEquals("退回失败，原因：评估对象已不在评估中。", result.getMessage());
        assertEquals("4", status(607));

        // Run alone, 607 goes back to status 2 and stores the reason it was given.
        assertEquals(List.of(607L), run(TASK, "returneval", new long[] {607}, "reason=请补充评语").getSuccessPkIds());
        assertEquals("2", status(607));
        assertEquals("请补充评语", DataStore.load(TASK, 607).getString("returnreason"));
        // a processed task of an earlier node: the run goes back to that node
        setStatus(601, "4");
        // This moves process 401's current node to 411.
        run(TASK, "returneval", new long[] {601}, "reason=x");
        assertEquals(411L, DataStore.load("pbs_flowruproc", 401).getLong("currentnode.id"));
    }

    @Test
    void returnCrossReturnsIndicatorsOfProcessedTasks() {
        // Only 806 passes. Its processed task 607 goes back to status 2, and only 806 is flagged
        // returned, with the reason. 807 stays unflagged, 801's task is still pending, and 804's
        // object is not evaluating.
        OperationResult result = run(ENTRY, "returnevalcross", new long[] {806, 801, 804}, "reason=偏高");
        assertEquals(List.of(806L), result.getSuccessPkIds());
        assertEquals("2", status(607));
        assertTrue(DataStore.load(ENTRY, 806).getBoolean("returned"));
        assertEquals("偏高", DataStore.load(ENTRY, 806).getString("returnreason"));
        assertNull(DataStore.load(ENTRY, 807).get("returned"));
        assertEquals("评估对象-员工A（E001）：评估人-李评在当前节点的评估任务“待处理”，不可退回。", errors(result).get(801L));
        assertEquals("评估对象-员工C（E003）：已不在评估中", errors(result).get(804L));
    }

    @Test
    void deleteCrossKeepsAnotherEvaluatorPerIndicator() throws IOException {
        // Only 803 is deleted. 805 and 801 are each refused as the only evaluator of their
        // indicator, and 804's object is not evaluating.
        OperationResult result = run(ENTRY, "deleteevalcross", new long[] {803, 805, 801, 804});
        assertEquals(List.of(803L), result.getSuccessPkIds());
        assertNull(DataStore.load(ENTRY, 803));
        assertEquals("评估对象-员工A（E001）：该指标仅有评估人-张评，不可删除。", errors(result).get(805L));
        assertEquals("评估对象-员工A（E001）：该指标仅有评估人-李评，不可删除。", errors(result).get(801L));
        assertEquals("评估对象-员工C（E003）：已不在评估中，不可删除评估人", errors(result).get(804L));

        seed();
        // Once 602 is marked processed, 805 can be deleted.
        setStatus(602, "4");
        assertEquals(List.of(805L), run(ENTRY, "deleteevalcross", new long[] {805}).getSuccessPkIds());
        // the task left without rows goes too; the role's remaining task is processed: the role is finished
        assertNull(DataStore.load(TASK, 601));
        assertEquals("2", DataStore.load("pbs_flowrurole", 511).getString("rolestatus"));
        // One row for indicator 9002 remains.
        assertEquals(1, DataStore.query(ENTRY, new QFilter("indicator", "=", 9002L)).size());
    }

    @Test
    void resetRestartsTheEvaluationFlow() {
        // Only 301 restarts: task 602 goes back to status 2, 606 to status 0, and process 401's
        // node to 411. 303 is not evaluating and 305 has no flow.
        OperationResult result = run(OBJ, "reseteval", new long[] {301, 303, 305});
        assertEquals(List.of(301L), result.getSuccessPkIds());
        assertEquals("2", status(602));
        assertEquals("0", status(606));
        assertEquals(411L, DataStore.load("pbs_flowruproc", 401).getLong("currentnode.id"));
        assertEquals("评估对象-员工C（E003）：已不在绩效评估中，不可重置。", errors(result).get(303L));
        assertEquals("评估对象-员工E（E005）：未找到评估流程，不可重置。", errors(result).get(305L));
    }

    @Test
    void resetCompleteResetsFinishedEvaluationsUnlessRefused() {
        // 303 and 306 are reset. 307 is refused because it has an interview flow, and 301 because
        // its evaluation is not complete.
        OperationResult result = run(OBJ, "resetevalcomplete", new long[] {303, 306, 307, 301}, "activity=900", "nodeindex=2");
        assertEquals(List.of(303L, 306L), result.getSuccessPkIds());
        DynamicObject obj = DataStore.load(OBJ, 306);
        assertEquals("20", obj.getString("assessstaus"));
        assertEquals("10", obj.getString("nodestatus"));
        assertNull(obj.getDate("completetime"));
        assertEquals("2", status(608));
        // Role 561 is reopened with rolestatus 1.
        assertEquals("1", DataStore.load("pbs_flowrurole", 561).getString("rolestatus"));
        assertEquals("评估对象-员工G（E007）：已发起绩效面谈，不可重置。", errors(result).get(307L));
        assertEquals("评估对象-员工A（E001）：已不在绩效评估-已完成。", errors(result).get(301L));

        // Once activity 900 has activitystatus 40, the same unchanged 307 gets the activity
        // message instead, so the activity check runs before the interview check.
        DynamicObject activity = DataStore.load("epa_activity", 900);
        activity.set("activitystatus", "40");
        DataStore.save("epa_activity", new DynamicObject[] {activity});
        assertEquals("评估对象-员工G（E007）：考核活动已完成，不可重置。",
                errors(run(OBJ, "resetevalcomplete", new long[] {307}, "activity=900", "nodeindex=2")).get(307L));
    }

    @Test
    void deleteCooperatorsOfOpenTasksOfEvaluatingObjects() throws IOException {
        // Only 602's cooperators are cleared. 605 keeps its one cooperator because its object is
        // not evaluating, and 607's task is processed.
        OperationResult result = run(TASK, "evaldelcooperator", new long[] {602, 605, 607});
        assertEquals(List.of(602L), result.getSuccessPkIds());
        assertTrue(DataStore.load(TASK, 602).getDynamicObjectCollection("cooperatorentry").isEmpty());
        assertEquals(1, DataStore.load(TASK, 605).getDynamicObjectCollection("cooperatorentry").size());
        assertEquals("员工C E003：评估对象当前活动状态已不在“评估中”，不能删除协办人。", errors(result).get(605L));
        assertEquals("员工B E002：李评任务状态处于“已处理”不能删除协办人。", errors(result).get(607L));

        seed();
        // On indicator rows the operation clears the cooperators of the row's task, so 801 empties
        // task 602's list.
        result = run(ENTRY, "evalcrossdelcooperator", new long[] {801, 804});
        assertEquals(List.of(801L), result.getSuccessPkIds());
        assertTrue(DataStore.load(TASK, 602).getDynamicObjectCollection("cooperatorentry").isEmpty());
        assertEquals("员工C E003：评估对象当前活动状态已不在“评估中”，不能删除协办人。", errors(result).get(804L));

        // an entry whose task is gone does not stop the others
        seed();
        DataStore.delete(TASK, List.of(603L));
        result = run(ENTRY, "evalcrossdelcooperator", new long[] {801, 802});
        assertEquals(List.of(801L, 802L), result.getSuccessPkIds());
        assertTrue(DataStore.load(TASK, 602).getDynamicObjectCollection("cooperatorentry").isEmpty());
    }
}
