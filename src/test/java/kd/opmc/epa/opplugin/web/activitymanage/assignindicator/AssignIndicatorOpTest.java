/*
 * Runs the submit operation on evaluation objects 101 and 102 against a store that is reseeded
 * from SEED before each test. submit loads both objects fresh, passes an optional taskId variable
 * and runs the operation. The tests then read the store or the result's error messages. They cover
 * a successful submit, a submit refused for task 302, and checks on indicator scores, area weights
 * and empty areas.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

class AssignIndicatorOpTest {
    /**
     * Object 101 has area 201 with two indicators. Their weights, 60 and 40, sum to 100, and the
     * score of 90 is inside score system 31's range of 0 to 100. Object 102 has area 202 with one
     * indicator. Tasks 301 and 302 differ only in taskstatus, which is what sends the first two
     * tests down the accepted and refused paths.
     */
    private static final String SEED = "{'pbs_person': [{'id': 501, 'name': '张三', 'number': 'P1'}, {'id': 502, 'name': '李四', 'number': 'P2'}],"
            + "'epa_scoresystem': [{'id': 31, 'minscore': 0, 'maxscore': 100}], 'epa_assessform': [{'id': 21, 'scoresystem': 31}],"
            + "'epa_activity': [{'id': 11, 'assessform': 21}],"
            + "'epa_actevalobj': [{'id': 101, 'activity': 11, 'person': 501, 'assessnode': 1, 'nodeindex': 1, 'nodestatus': '10', 'areaentry': [{'id': 1, 'areains': 201, 'areaconf': 61}]},"
            + "{'id': 102, 'activity': 11, 'person': 502, 'assessnode': 1, 'nodeindex': 1, 'nodestatus': '10', 'areaentry': [{'id': 2, 'areains': 202, 'areaconf': 61}]}],"
            + "'epa_evalareains': [{'id': 201, 'actevalobj': 101, 'name': '业绩', 'areaconf': 61, 'indicatorentry': [{'id': 3, 'name': '销售额', 'weight': 60, 'score': 90}, {'id': 4, 'name': '回款', 'weight': 40}]},"
            + "{'id': 202, 'actevalobj': 102, 'name': '业绩', 'areaconf': 61, 'indicatorentry': [{'id': 5, 'name': '销售额'}]}],"
            + "'epa_formulateflowrutask': [{'id': 301, 'taskstatus': '3'}, {'id': 302, 'taskstatus': '8'}]}";

    @BeforeEach
    void seed() {
        // Runs before every test, so each test starts from SEED rather than from the statuses and
        // records an earlier submit wrote.
        DataStore.readJson(SEED);
    }

    private static OperationResult submit(String taskId) {
        OperateOption option = OperateOption.create();
        // The third test passes null and so submits with no taskId variable at all.
        if (taskId != null) {
            option.setVariableValue("taskId", taskId);
        }
        // Both objects go in one call, so the result holds success ids and errors for the whole
        // batch.
        return OperationServiceHelper.executeOperate("submit", "epa_actevalobj",
                new DynamicObject[] {DataStore.load("epa_actevalobj", 101), DataStore.load("epa_actevalobj", 102)}, option);
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void submitMovesObjectsToTargetFormulatedAndWritesRecords() {
        // The assertion expects the ids in the order the rows were passed.
        assertEquals(List.of(101L, 102L), submit("301").getSuccessPkIds());
        for (long id : new long[] {101, 102}) {
            assertEquals("30", DataStore.load("epa_actevalobj", id).getString("nodestatus"));
            // Only nodestatus moves: the assess node stays 1.
            assertEquals(1L, DataStore.load("epa_actevalobj", id).getLong("assessnode.id"));
        }
        // One record per submitted object, so two.
        List<DynamicObject> records = DataStore.query("epa_activityobjrecord");
        assertEquals(2, records.size());
        assertEquals("30", records.get(0).getString("nodestatus"));
    }

    @Test
    void expiredTaskRefusesTheSubmit() {
        OperationResult result = submit("302");
        // Task 302 gives a single error for the batch, not one per object, and object 101 keeps
        // nodestatus 10.
        assertEquals(List.of("该任务已被他人处理，提交失败。"), messages(result));
        assertEquals("10", DataStore.load("epa_actevalobj", 101).getString("nodestatus"));
    }

    @Test
    void indicatorsAreCheckedAgainstAreasWeightsAndScoreSystem() {
        // Three edits. Score 90 becomes 120, outside 0 to 100. Weight 40 becomes 30, so area 201
        // sums to 60 + 30 = 90. Area 202's indicator list is emptied.
        DataStore.readJson(SEED.replace("'score': 90", "'score': 120").replace("'weight': 40", "'weight': 30").replace("[{'id': 5, 'name': '销售额'}]", "[]"));

        OperationResult result = submit(null);
        // Object 101 gives the score error and then the weight error, ahead of 102's empty-area
        // error. Each message is prefixed with the person's name and number.
        assertEquals(List.of("张三-P1：指标“销售额”的分值需在0至100之间。", "张三-P1：区域“业绩”的指标权重合计需为100%。",
                "李四-P2：区域“业绩”尚未指定指标，不可提交。"), messages(result));
        assertEquals(List.of(), result.getSuccessPkIds());
    }
}
