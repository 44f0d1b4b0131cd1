/*
 * Tests the summary-stage operations on activity evaluation objects: group setting, group removal,
 * summary-rule reset, and adding objects from another period. The run helper loads the objects by
 * id, fills the operate option from space-separated key=value pairs such as mpgroup, nodeindex and
 * prenode, and executes the named operation. The seed holds five objects in activity 52. Rule 61
 * is built in with a 20/60/20 level split, and rule 62 splits 50/50. Group 71 uses rule 62, while
 * group 72 has no rule. Tests then read ranking, rank count, level and rule-source fields back
 * from the store.
 */
package kd.opmc.epa.opplugin.web.perfsum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class PerfSumOpTest {
    @BeforeEach
    void seed() {
        // Object 101 is on node 5 with node status 20, and 102 is on node 4 with status 30.
        // Objects 103 and 104 belong to person 503 and file 603: 103 is on node 2 and scored, 104
        // is on node 5 and has no score. Object 105 has assessstaus 40.
        DataStore.readJson("{\"pbs_person\": [{\"id\": 501, \"name\": \"张三\", \"number\": \"P1\"}, {\"id\": 502, \"name\": \"李四\", \"number\": \"P2\"},"
                + "{\"id\": 503, \"name\": \"王五\", \"number\": \"P3\"}],"
                + "\"pbs_perffile\": [{\"id\": 603, \"name\": \"王五\", \"billno\": \"PF3\"}],"
                + "\"epa_mprule\": [{\"id\": 61, \"isbuiltin\": true, \"ruleentry\": [{\"level\": \"A\", \"ratio\": 20}, {\"level\": \"B\", \"ratio\": 60}, {\"level\": \"C\", \"ratio\": 20}]},"
                + "{\"id\": 62, \"ruleentry\": [{\"level\": \"S\", \"ratio\": 50}, {\"level\": \"A\", \"ratio\": 50}]}],"
                + "\"epa_mpgroup\": [{\"id\": 71, \"mprule\": 62}, {\"id\": 72}],"
                + "\"epa_actevalobj\": ["
                + "{\"id\": 101, \"person\": 501, \"activity\": 52, \"assessnode\": 5, \"nodestatus\": \"20\", \"fsop\": 90},"
                + "{\"id\": 102, \"person\": 502, \"activity\": 52, \"assessnode\": 4, \"nodestatus\": \"30\", \"nodeindex\": 4, \"fsop\": 80},"
                + "{\"id\": 103, \"person\": 503, \"perffile\": 603, \"activity\": 52, \"assessnode\": 2, \"nodestatus\": \"10\", \"nodeindex\": 2, \"fsop\": 80},"
                + "{\"id\": 104, \"person\": 503, \"perffile\": 603, \"activity\": 52, \"assessnode\": 5, \"nodestatus\": \"10\"},"
                + "{\"id\": 105, \"activity\": 52, \"assessstaus\": \"40\", \"fsop\": 99}]}");
    }

    private static OperationResult run(String op, String options, long... ids) {
        OperateOption option = OperateOption.create();
        // An empty string yields no variables. Otherwise each pair must hold a key and a value
        // separated by "=".
        for (String pair : options.isEmpty() ? new String[0] : options.split(" ")) {
            option.setVariableValue(pair.split("=")[0], pair.split("=")[1]);
        }
        DynamicObject[] rows = java.util.Arrays.stream(ids).mapToObj(id -> DataStore.load("epa_actevalobj", id)).toArray(DynamicObject[]::new);
        return OperationServiceHelper.executeOperate(op, "epa_actevalobj", rows, option);
    }

    private static String vals(DynamicObject row, String names) {
        return java.util.Arrays.stream(names.split(" ")).map(row::getString).collect(Collectors.joining(" "));
    }

    private static DynamicObject obj(long id) {
        return DataStore.load("epa_actevalobj", id);
    }

    @Test
    void groupSettingJoinsGroupTakesItsRuleAndRanksTheGroup() {
        // Worked example: joining group 71 gives both objects rule 62 with source 3 and the
        // modified flag set. Ranked within the group, 101 (score 90) is 1 of 2 and gets S, and 102
        // (score 80) gets A under the 50/50 split.
        OperationResult result = run("groupsetting", "mpgroup=71 nodeindex=2 prenode=4", 101, 102);
        assertEquals(List.of(101L, 102L), result.getSuccessPkIds());
        assertEquals(71L, obj(101).getLong("mpgroup.id"));
        assertEquals("62 3 true", vals(obj(102), "mprealrule.id mprsource ismprmodify"));
        assertEquals("1 2 S", vals(obj(101), "mpranking mprankcount mplevel"));
        assertEquals("A", obj(102).getString("mplevel"));
        // 未分组的一组（已退出的不算）：103 唯一有得分，104 无得分
        assertEquals("1 1 A", vals(obj(103), "mpranking mprankcount mplevel"));
        assertNull(obj(104).get("mpranking"), "无得分");
        assertNull(obj(105).get("mpranking"), "已退出");

        // Moving 102 into group 72, which has no rule, clears its rule and modified flag. Object
        // 101 is then re-ranked alone in group 71 as 1 of 1 and keeps S.
        run("groupsetting", "mpgroup=72 nodeindex=2 prenode=4", 102);
        assertEquals("false null A", vals(obj(102), "ismprmodify mprealrule.id mplevel"));
        assertEquals("1 1 S", vals(obj(101), "mpranking mprankcount mplevel"));
    }

    @Test
    void groupRemoveLeavesGroupAndRecalculatesWithBuiltInRuleTiesShareRank() {
        run("groupsetting", "mpgroup=71 nodeindex=2 prenode=4", 101, 102);
        OperationResult result = run("groupremove", "nodeindex=2 prenode=4", 101, 102);
        assertEquals(List.of(101L, 102L), result.getSuccessPkIds());
        // After removal, the group and rule are empty, the source drops to 2 and the modified flag
        // is false.
        assertEquals("null null 2 false", vals(obj(101), "mpgroup.id mprealrule.id mprsource ismprmodify"));
        // 90、80、80 三人按内置规则 20/60/20：第 1 名 A，并列第 2 名（前面 1 人，超出 20%）B
        assertEquals("1 A", vals(obj(101), "mpranking mplevel"));
        assertEquals("2 B", vals(obj(102), "mpranking mplevel"));
        // Object 103 ties 102 at 80, so both share rank 2 out of 3.
        assertEquals("2 3", vals(obj(103), "mpranking mprankcount"));
    }

    @Test
    void statusValidatorRefusesObjectsNotWaitingForSummary() {
        // 第一个节点：汇总节点上须待汇总（20），其他节点须未开始（10）
        OperationResult first = run("groupsetting", "mpgroup=71 nodeindex=1", 101, 103);
        // The message is built from the file's name and bill number of object 103.
        assertEquals("王五 PF3：评估对象一不在结果汇总-待汇总列表，操作失败。", first.getAllErrorInfo().get(0).getMessage());
        // Object 101 also gets no group, which reads as 0, so the refusal of one object stops the
        // whole call.
        assertEquals(0L, obj(101).getLong("mpgroup.id"));
        // 后续节点：前置节点上须已完成（30），否则须在汇总节点待汇总
        OperationResult later = run("groupremove", "nodeindex=2 prenode=4", 101, 102, 104);
        // With prenode 4, object 102 is complete on node 4 and 101 waits on node 5. Object 104 is
        // on node 5 but not waiting, so only 104 is refused.
        assertEquals(List.of(104L), later.getAllErrorInfo().stream().map(OperateErrorInfo::getPkValue).collect(Collectors.toList()));
        // No object succeeds, so the valid ones are not applied either.
        assertTrue(later.getSuccessPkIds().isEmpty());
    }

    @Test
    void resetSumRuleResetsEligibleObjectsAndRefusesTheOthers() {
        run("groupsetting", "mpgroup=71 nodeindex=2 prenode=4", 101, 102);
        OperationResult result = run("resetsumrule", "prenode=4", 101, 102, 103, 104);
        assertEquals(List.of(101L, 102L), result.getSuccessPkIds());
        List<String> messages = result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
        // Object 103 is refused for not waiting for summary, and 104 for having no final score.
        // Each message names the person by name and number.
        assertEquals(List.of("评估对象-王五（P3）：已不在结果汇总-待汇总状态，操作失败。", "评估对象-王五（P3）：无最终得分，不参与汇总排名。"), messages);
        // The reset returns 102 to source 2 and clears its real rule, but keeps group 71. Its
        // level becomes B.
        assertEquals("2 null 71 B", vals(obj(102), "mprsource mprealrule.id mpgroup.id mplevel"));
        assertNull(obj(103).get("mprsource"));
    }

    @Test
    void resetSumRuleOverHundredObjectsIsLeftToTheBackground() {
        StringBuilder json = new StringBuilder("{\"epa_actevalobj\": [");
        // Builds 101 objects, one more than the 100 in the expected message, all waiting on node 5
        // with source 3.
        long[] ids = new long[101];
        for (int i = 0; i < 101; i++) {
            ids[i] = i + 1;
            json.append(i == 0 ? "" : ",").append("{\"id\": ").append(i + 1).append(", \"activity\": 9, \"assessnode\": 5, \"nodestatus\": \"20\", \"mprsource\": \"3\"}");
        }
        DataStore.readJson(json.append("]}").toString());
        OperationResult result = run("resetsumrule", "prenode=4", ids);
        assertEquals("超过100条数据，后台异步处理任务中，请稍后查看结果。", result.getAllErrorInfo().get(0).getMessage());
        // The whole call returns a single informational error rather than one per object.
        assertEquals(1, result.getAllErrorInfo().size());
        // Object 101 still ends with source 2, so the reset is applied even though it is not
        // reported as a success.
        assertEquals("2", obj(101).getString("mprsource"));
    }

    @Test
    void objectsAddedFromAnotherPeriodStartWithoutGroup() {
        // The new object carries group 72, and existing object 101 is given group 71 before the
        // call.
        List<DynamicObject> rows = DataStore.rowsFromJson("epa_actevalobj", "[{\"person\": 502, \"mpgroup\": 72}]");
        rows.add(obj(101));
        rows.get(1).set("mpgroup", 71L);
        OperationResult result = OperationServiceHelper.executeOperate("addotherperiod", "epa_actevalobj", rows.toArray(new DynamicObject[0]), null);
        assertEquals("null 502", vals(obj((Long) result.getSuccessPkIds().get(0)), "mpgroup.id person.id"));
        // Both objects end without a group, and 101 keeps its score of 90.
        assertEquals("null 90", vals(obj(101), "mpgroup.id fsop"));
    }
}
