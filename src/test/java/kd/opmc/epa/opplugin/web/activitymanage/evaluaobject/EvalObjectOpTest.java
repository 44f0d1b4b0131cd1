/*
 * Covers operations on evaluation objects and assessment objects: delete, exit, re-add,
 * responsible-person sync and removal, joining an activity, and setting evaluators on flow roles.
 * The seed sets up eight people with performance files, one scheme with a yearly cycle and a
 * quarterly cycle entry, activity 11 with groups 41 and 42, and objects in a range of assess
 * states. Each test can then send a mixed batch and check which rows are refused and which change.
 * Helpers load rows fresh, run an operation with optional variables, and read error messages or
 * responsible-person ids.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class EvalObjectOpTest {
    @BeforeEach
    void seed() {
        // Person 50i gets file 60i with empposrel 7i, for i from 1 to 8. Only file 605 gets start
        // and end dates, and both fall before activity 11's period.
        StringBuilder people = new StringBuilder();
        StringBuilder files = new StringBuilder();
        for (int i = 1; i <= 8; i++) {
            // A comma goes before every entry but the first, so the pieces join into JSON arrays.
            // Ids are built as text, 50 followed by i, which stays three digits only while i is
            // below 10.
            people.append(i > 1 ? "," : "").append("{'id': 50").append(i).append(", 'name': 'N").append(i).append("', 'number': 'P").append(i).append("'}");
            files.append(i > 1 ? "," : "").append("{'id': 60").append(i).append(", 'person': 50").append(i).append(", 'empposrel': 7").append(i)
                    .append(i == 5 ? ", 'startdate': '2020-01-01', 'enddate': '2022-12-31'}" : "}");
        }
        // Group 41 is the default; group 43 has another object scope and is not among activity
        // 11's groups. Assess objects 802 and 808 have responsible persons 507 and 501. Evaluation
        // objects 101 to 104 carry assess statuses 10, 20, 30 and 40. 106 belongs to activity 12.
        DataStore.readJson(("{'pbs_cycletype': [{'id': 1, 'number': 'Y'}, {'id': 2, 'number': 'Q'}],"
                + "'epa_scheme': [{'id': 21, 'cycletype': 1, 'cycleentry': [{'id': 211, 'cycletype': 2}]}],"
                + "'epa_executescheme': [{'id': 22, 'assessscope': 31, 'cycletype': 1}],"
                + "'epa_assessgroup': [{'id': 41, 'name': 'G1', 'scheme': 21, 'objectscope': 31, 'isdefault': true},"
                + "{'id': 42, 'name': 'G2', 'scheme': 21, 'objectscope': 31}, {'id': 43, 'name': 'G3', 'scheme': 21, 'objectscope': 32}],"
                + "'epa_activity': [{'id': 11, 'name': 'A11', 'scheme': 21, 'executescheme': 22, 'period': '2024Y01', 'periodstartdate': '2024-01-01',"
                + "'periodenddate': '2024-12-31', 'assgroupentry': [{'id': 111, 'assgroup': 41}, {'id': 112, 'assgroup': 42}]}, {'id': 12, 'name': 'A12', 'period': '2024Y01'}],"
                + "'pbs_person': [" + people + "], 'pbs_perffile': [" + files + "],"
                + "'epa_assessobject': [{'id': 801, 'scheme': 21, 'person': 501, 'perfile': 601, 'assgroup': 41, 'startcycle': '2024Y01', 'endcycle': '2024Y01'},"
                + "{'id': 802, 'scheme': 21, 'person': 502, 'perfile': 602, 'assgroup': 41, 'startcycle': '2024Y01', 'resperson': [{'id': 8021, 'fbasedataid': 507}]},"
                + "{'id': 804, 'scheme': 21, 'person': 504, 'perfile': 604, 'assgroup': 42}, {'id': 805, 'scheme': 21, 'person': 505, 'perfile': 605, 'assgroup': 41},"
                + "{'id': 806, 'scheme': 21, 'person': 506, 'perfile': 606, 'assgroup': 42, 'startcycle': '2024Y01'}, {'id': 807, 'scheme': 21, 'person': 507, 'perfile': 607, 'assgroup': 43},"
                + "{'id': 808, 'scheme': 21, 'person': 508, 'perfile': 608, 'assgroup': 42, 'startcycle': '2024Y01', 'resperson': [{'id': 8081, 'fbasedataid': 501}]}],"
                + "'epa_actevalobj': [{'id': 101, 'activity': 11, 'person': 501, 'perffile': 601, 'assessstaus': '10'},"
                + "{'id': 102, 'activity': 11, 'person': 502, 'perffile': 602, 'assessstaus': '20', 'assessnode': 2, 'nodeindex': 2, 'nodestatus': '10', 'evalflowins': 901},"
                + "{'id': 103, 'activity': 11, 'person': 503, 'perffile': 603, 'assessstaus': '30'}, {'id': 104, 'activity': 11, 'person': 504, 'perffile': 604, 'assessstaus': '40'},"
                + "{'id': 105, 'activity': 11, 'person': 505, 'perffile': 605, 'assessstaus': '20', 'assessnode': 3, 'nodestatus': '30'},"
                + "{'id': 106, 'activity': 12, 'person': 506, 'perffile': 606, 'assessstaus': '20'},"
                + "{'id': 107, 'activity': 11, 'person': 507, 'assessstaus': '20', 'assessnode': 1, 'nodeindex': 1, 'nodestatus': '30'}], 'bos_user': [{'id': 81}],"
                + "'pbs_flowruproc': [{'id': 901, 'actevalobj': 102, 'procstatus': '1'}, {'id': 902, 'actevalobj': 107, 'procstatus': '0', 'flowtype': '2'}],"
                + "'pbs_flowrurole': [{'id': 911, 'flowruproc': 901, 'rolestatus': '1'}, {'id': 912, 'flowruproc': 902, 'flowrunode': 932}],"
                + "'epa_evalflowrutask': [{'id': 921, 'flowruproc': 901, 'taskstatus': '3'}, {'id': 922, 'flowruproc': 901, 'taskstatus': '4'}]}"));
    }

    private static OperationResult run(String entity, String op, OperateOption option, long... ids) {
        // Rows are loaded fresh, so each call sees what earlier calls saved.
        DynamicObject[] rows = java.util.Arrays.stream(ids).mapToObj(id -> DataStore.load(entity, id)).toArray(DynamicObject[]::new);
        return OperationServiceHelper.executeOperate(op, entity, rows, option);
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    private static OperateOption option(String name, String value) {
        OperateOption option = OperateOption.create();
        option.setVariableValue(name, value);
        return option;
    }

    /**
     * Writes straight to the store, bypassing operations, to set up a case.
     */
    private static void set(String entity, long id, String field, Object value) {
        DynamicObject row = DataStore.load(entity, id);
        row.set(field, value);
        DataStore.save(entity, new DynamicObject[] {row});
    }

    private static List<Long> resPersons(String entity, long id) {
        // Collects fbasedataid from each resperson row, in stored order.
        return DataStore.load(entity, id).getDynamicObjectCollection("resperson").stream().map(r -> r.getLong("fbasedataid")).collect(Collectors.toList());
    }

    @Test
    void deleteRemovesNotStartedObjectsAndUnlocksTheirCycles() {
        // 102, with status 20, is refused. The second call still deletes 101, so 101 survived the
        // refused batch.
        assertEquals(List.of("N2-P2：考核进度为“未开始”的评估对象才可删除"), messages(run("epa_actevalobj", "delete", null, 101, 102)));
        assertEquals(List.of(101L), run("epa_actevalobj", "delete", null, 101).getSuccessPkIds());
        // 801 shares person 501 and file 601 with object 101, and its endcycle, which held a cycle
        // value, is cleared.
        assertEquals("", DataStore.load("epa_assessobject", 801).getString("endcycle"));
    }

    @Test
    void exitEndsTheRunningFlowAndRefusesConfirmedCompletedOrNotStarted() {
        // 105 is refused as its result is confirmed, 103 as completed and 101 as not started; 102
        // draws no message.
        assertEquals(List.of("N5-P5：绩效结果已确认，不可退出考核", "N3-P3：考核已完成，不可退出考核", "N1-P1：未开始考核，无需退出考核"),
                messages(run("epa_actevalobj", "exitassess", null, 105, 103, 101, 102)));
        assertEquals(List.of(102L), run("epa_actevalobj", "exitassess", null, 102).getSuccessPkIds());
        assertEquals("40", DataStore.load("epa_actevalobj", 102).getString("assessstaus"));
        // Process 901 becomes 2, and open task 921 goes from 3 to 8 while processed task 922 keeps
        // 4. 802's startcycle is cleared.
        assertEquals("2", DataStore.load("pbs_flowruproc", 901).getString("procstatus"));
        assertEquals("8", DataStore.load("epa_evalflowrutask", 921).getString("taskstatus"));
        assertEquals("4", DataStore.load("epa_evalflowrutask", 922).getString("taskstatus"));
        assertEquals("", DataStore.load("epa_assessobject", 802).getString("startcycle"));
    }

    @Test
    void reAddRebuildsExitedObjectsFromTheirPerformanceFilesInTheDefaultGroup() {
        // Exited object 104, with status 40, loses assess object 804 in group 42. It gets a new
        // assess object in the default group 41 and a new evaluation object with status 10, both
        // found through file 604.
        run("epa_actevalobj", "readd", null, 104);
        assertNull(DataStore.load("epa_assessobject", 804));
        DynamicObject assessObj = DataStore.query("epa_assessobject", new QFilter("perfile", "=", 604L)).get(0);
        assertEquals(41L, assessObj.getLong("assgroup.id"));
        DynamicObject evalObj = DataStore.query("epa_actevalobj", new QFilter("perffile", "=", 604L)).get(0);
        assertEquals("10", evalObj.getString("assessstaus"));
    }

    @Test
    void responsiblePersonsFollowTheObjectsAndAreClearedOnBothSides() {
        DynamicObject first = DataStore.load("epa_actevalobj", 101);
        first.getDynamicObjectCollection("resperson").addNew().set("fbasedataid", 503L);
        first.getDynamicObjectCollection("resperson").addNew().set("fbasedataid", 504L);
        // 101 is saved with responsible persons 503 and 504, and 102 with none. The lists are
        // copied to 801 and 802, so 802 loses its earlier 507.
        OperationServiceHelper.executeOperate("save", "epa_actevalobj", new DynamicObject[] {first, DataStore.load("epa_actevalobj", 102)}, null);
        assertEquals(List.of(503L, 504L), resPersons("epa_assessobject", 801));
        assertEquals(List.of(), resPersons("epa_assessobject", 802));

        // Removing from the evaluation object clears both it and its assess object 801.
        run("epa_actevalobj", "removeresperson", null, 101);
        assertEquals(List.of(), resPersons("epa_actevalobj", 101));
        assertEquals(List.of(), resPersons("epa_assessobject", 801));

        // The same operation runs from the assess-object side; 808 had 501.
        run("epa_assessobject", "removeresperson", null, 808);
        assertEquals(List.of(), resPersons("epa_assessobject", 808));
    }

    @Test
    void joinFromNotJoinedRefusesEachFailedCheckAndJoinsTheRest() {
        OperateOption option = option("activity", "11");
        // Refused in this order: 807 because its group 43 is not in activity 11, 805 because its
        // file dates fall outside the period, 801 with the not-found-or-already-joined message,
        // and 806 because its person is already in A12 through object 106.
        assertEquals(List.of("N7-P7：考核活动中不存在考核组-G3", "N5-P5：档案有效期间不在考核周期起止日期内", "N1-P1：数据不存在或已加入考核活动",
                "N6-P6：已在A12中参与考核"), messages(run("epa_assessobject", "joinactivity", option, 807, 805, 801, 806, 808)));
        assertEquals(List.of(808L), run("epa_assessobject", "joinactivity", option, 808).getSuccessPkIds());
        DynamicObject joined = DataStore.query("epa_actevalobj", new QFilter("perffile", "=", 608L)).get(0);
        assertEquals("10", joined.getString("assessstaus"));
        // The new evaluation object takes 808's responsible person 501.
        assertEquals(List.of(501L), resPersons("epa_actevalobj", joined.getLong("id")));
    }

    @Test
    void monthlyPeriodAcceptsOnlyCyclesOfTheSchemeThatCoverTheMonth() {
        set("epa_activity", 11, "period", "2024M05");
        OperateOption option = option("activity", "11");
        // 方案周期为年、季（及月）：开始周期须不晚于 5 月、结束周期须不早于 5 月
        for (String[] cycles : new String[][] {{"2024Q03", ""}, {"2024Q01", "2024Q01"}, {"2024H01", ""}, {"2024Q02", "2024Y01"}}) {
            set("epa_assessobject", 808, "startcycle", cycles[0]);
            set("epa_assessobject", 808, "endcycle", cycles[1]);
            OperationResult result = run("epa_assessobject", "joinactivity", option, 808);
            // Each refused pair gets the general not-found-or-already-joined message rather than
            // one about cycles.
            assertEquals(cycles[0].equals("2024Q02") ? List.of() : List.of("N8-P8：数据不存在或已加入考核活动"), messages(result));
        }
        // Only the accepted pair created an evaluation object for file 608.
        assertEquals(1, DataStore.query("epa_actevalobj", new QFilter("perffile", "=", 608L)).size());
    }

    @Test
    void evaluatorsAreSetOnlyForRolesOfObjectsWaitingToStart() {
        // evaluaties takes a bracketed list of user ids.
        OperateOption option = option("evaluaties", "[81]");
        // Role 911 belongs to process 901, whose object 102 is already under way, so it is
        // refused. 912's process 902 has procstatus 0.
        assertEquals(List.of("N2(P2)的评估活动已不在待启动中，当前修改失败。"), messages(run("pbs_flowrurole", "setevaluator", option, 912, 911)));
        run("pbs_flowrurole", "setevaluator", option, 912);
        // The new task for role 912 goes to user 81 with taskstatus 0.
        DynamicObject task = DataStore.query("epa_evalflowrutask", new QFilter("flowrurole", "=", 912L)).get(0);
        assertEquals(81L, task.getLong("handler.id"));
        assertEquals("0", task.getString("taskstatus"));
    }
}
