/*
 * Tests the operations on performance workflows and activity workflows that version their
 * pbs_workflow sub-flows. A sub-flow has a base row whose sourcevid points at its current version,
 * and each version shares the base boid and carries iscurrentversion and hisversion. The seed is
 * assembled from three JSON fragments: FLOWS, with a placeholder for the effective date of version
 * 1021; ACTIVITY, with a placeholder for whether node 5 is shown; and PERF_FLOWS, which closes the
 * document. Activity tests also place a content-area configuration in the distributed cache and
 * pass its key through the operate option. Refusal tests compare the whole store as JSON before
 * and after the call.
 */
package kd.opmc.epa.opplugin.web.perfworkflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class PerfWorkFlowOpTest {
    /**
     * Flows 101 and 102 are published with current versions 1011 and 1021. Flow 103 has
     * publishstatus 0 and no version row. Flow 104 has no status and has version 1041.
     */
    private static final String FLOWS = """
            "pbs_workflow": [
             {"id": 101, "boid": 101, "name": "制定", "publishstatus": "10", "status": "C", "datastatus": "1", "sourcevid": 1011, "bsed": "2025-01-01"},
             {"id": 1011, "boid": 101, "name": "制定", "publishstatus": "10", "status": "C", "iscurrentversion": true, "hisversion": "V001", "bsed": "2025-01-01"},
             {"id": 102, "boid": 102, "publishstatus": "10", "status": "C", "datastatus": "1", "sourcevid": 1021, "bsed": "2025-01-01"},
             {"id": 1021, "boid": 102, "publishstatus": "10", "iscurrentversion": true, "hisversion": "V001", "bsed": "%s"},
             {"id": 103, "boid": 103, "publishstatus": "0", "datastatus": "1", "sourcevid": 1031},
             {"id": 104, "boid": 104, "publishstatus": "10", "sourcevid": 1041},
             {"id": 1041, "boid": 104, "publishstatus": "10", "iscurrentversion": true, "hisversion": "V001"}],
            """;
    /**
     * Workflows 1 (PW01) and 2 (PW02) are current, and row 3 is a historical PW01 that references
     * only 1011. The fragment ends with the document's closing brace, so it must be concatenated
     * last.
     */
    private static final String PERF_FLOWS = """
            "epa_perfworkflow": [
             {"id": 1, "number": "PW01", "adminorg": 100, "iscurrentversion": true, "flowentry": [
               {"id": 11, "flowid": 101, "flowvid": 1011}, {"id": 12, "flowid": 102, "flowvid": 1021}, {"id": 13, "flowid": 103, "flowvid": 1031}]},
             {"id": 2, "number": "PW02", "adminorg": 100, "iscurrentversion": true, "flowentry": [{"id": 21, "flowid": 102, "flowvid": 1021}]},
             {"id": 3, "number": "PW01", "adminorg": 100, "hisversion": "V001", "flowentry": [{"id": 31, "flowid": 101, "flowvid": 1011}]}]}
            """;
    /**
     * Activity 500 uses activity workflow 600, form 800 and permission 700. Its time plan lists
     * nodes 2, 3 and 4, and only the first entry has a start date. Entry 6201 is marked changed
     * and 6203 deleted. Object 901 is formulating on 1011, 902 sits on deleted flow 1041 in group
     * 77, 903 is complete with a node-3 record, 904 belongs to activity 501, and 905 is complete
     * without a record.
     */
    private static final String ACTIVITY = """
            "epa_activity": [{"id": 500, "perfworkflow": 600, "assessform": 800, "dynamicpermission": 700, "timeplanentry": [
              {"id": 5001, "activity": 2, "seq": 1, "startdate": "2025-03-01"}, {"id": 5002, "activity": 3, "seq": 2}, {"id": 5003, "activity": 4, "seq": 3}]}],
            "epa_activity_perfworkflow": [{"id": 600, "activityid": 500, "number": "PW01", "adminorg": 100, "entryentity": [
              {"node": 1, "isshow": true}, {"node": 2, "isshow": true}, {"node": 3, "isshow": true}, {"node": 4, "isshow": false},
              {"node": 5, "isshow": %s}, {"node": 8, "isshow": true}], "flowentry": [
              {"id": 6201, "flowid": 101, "flowvid": 1011, "passnode": 1, "isdefaultflow": true, "ischange": true},
              {"id": 6202, "flowid": 102, "flowvid": 1021, "passnode": 4, "isdefaultflow": true},
              {"id": 6203, "flowid": 104, "flowvid": 1041, "passnode": 4, "isdelete": true}]}],
            "epa_actevalobj": [
             {"id": 901, "activity": 500, "assessstaus": "10", "assessnode": 0, "nodestatus": "5", "formulateflow": 1011},
             {"id": 902, "activity": 500, "assessstaus": "20", "assessnode": 1, "nodestatus": "30", "evalflow": 1041, "mpgroup": 77},
             {"id": 903, "activity": 500, "assessstaus": "30", "completetime": "2025-04-01"},
             {"id": 904, "activity": 501, "assessstaus": "10", "assessnode": 0, "nodestatus": "5", "formulateflow": 1011},
             {"id": 905, "activity": 500, "assessstaus": "30"}],
            "epa_activityobjrecord": [{"id": 9031, "actevalobj": 903, "assessnode": 3, "nodestatus": "30", "createtime": "2025-04-01"}],
            "epa_dynamicpermission": [{"id": 700, "activityid": 500, "perfworkflow": 600, "assessform": 800}],
            "epa_assessform": [{"id": 800, "areaconfentry": [{"id": 8101, "areareg": 1960097310314606592}, {"id": 8102, "areareg": 301}]}],
            "epa_areareg": [{"id": 301, "name": "指标评分区"}],
            """;
    /**
     * Node 8 has two areas at seq 1 and 2. The list under the long key is filled in by each test
     * through the format argument.
     */
    private static final String CACHED = "{\"permissionId\": 700, \"contentAreaEntriesMap\": {"
            + "\"8\": [{\"areapageId\": 11, \"seq\": 1}, {\"areapageId\": 12, \"seq\": 2}],"
            + "\"1500000000000000000\": [%s]}}";

    @BeforeEach
    void seed() {
        // The default seed gives 1021 the same effective date as 1011 and contains no activity
        // data.
        DataStore.readJson("{" + FLOWS.formatted("2025-01-01") + PERF_FLOWS);
    }

    private static OperationResult run(String entity, String op, OperateOption option, long... ids) {
        DynamicObject[] rows = java.util.Arrays.stream(ids).mapToObj(id -> DataStore.load(entity, id)).toArray(DynamicObject[]::new);
        return OperationServiceHelper.executeOperate(op, entity, rows, option);
    }

    private static DynamicObject flow(long id) {
        return DataStore.load("pbs_workflow", id);
    }

    private static List<Long> flowVids(String entity, long id) {
        // Returns each flow entry's flowvid in entry order, which the tests compare with expected
        // lists.
        return DataStore.load(entity, id).getDynamicObjectCollection("flowentry").stream().map(e -> e.getLong("flowvid")).collect(Collectors.toList());
    }

    private static DynamicObject newVersion(long boid) {
        // Returns the current version of a boid. get(0) requires at least one match.
        return DataStore.query("pbs_workflow", new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", true)).get(0);
    }

    @Test
    void confirmChangeVersionsPublishedSubFlowsAndRefreshesCurrentFlows() {
        run("epa_perfworkflow", "confirmchange", null, 1);
        DynamicObject v101 = newVersion(101);
        // Confirming the change makes version V002 of flow 101, copied from 1011.
        assertEquals("V002", v101.getString("hisversion"));
        assertEquals(1011L, v101.getLong("sourcevid"));
        assertFalse(flow(1011).getBoolean("iscurrentversion"));
        // The base row now points at the new version, and 1011 stops being current.
        assertEquals(v101.getLong("id"), flow(101).getLong("sourcevid"));
        // draft: the flow itself "-3"/"A", its versions "-2"
        assertEquals("-3", flow(101).getString("datastatus"));
        assertEquals("A", flow(101).getString("status"));
        assertEquals("-2", v101.getString("datastatus"));
        // Unpublished flow 103 gets no new version row.
        assertEquals(1, DataStore.query("pbs_workflow", new QFilter("boid", "=", 103L)).size());
        // Entries of PW01 move to the current versions of 101 and 102, and 1031 stays. PW02 and
        // the historical row 3 keep their old references.
        assertEquals(List.of(v101.getLong("id"), newVersion(102).getLong("id"), 1031L), flowVids("epa_perfworkflow", 1));
        assertEquals(List.of(1021L), flowVids("epa_perfworkflow", 2));
        assertEquals(List.of(1011L), flowVids("epa_perfworkflow", 3));
    }

    @Test
    void auditStopsAndKeepsNothingWhenAVersionCannotBeMade() {
        // Reseeds with a later effective date on version 1021, which is expected to make
        // versioning of 102 fail.
        DataStore.readJson("{" + FLOWS.formatted("2099-01-01") + PERF_FLOWS);
        String before = DataStore.toJson();
        OperationResult result = run("epa_perfworkflow", "audit", null, 1, 2);
        // The failure message is on the result itself, and neither workflow succeeds, not even
        // PW01's other flows.
        assertEquals("子流程生成新历史版本失败。", result.getMessage());
        assertTrue(result.getSuccessPkIds().isEmpty());
        // The store matches its earlier snapshot exactly, so no partial versioning was kept.
        assertEquals(before, DataStore.toJson());
    }

    @Test
    void saveVersionsAtOnceOnlyWithoutAuditStep() {
        // The entity config map is shared, so the test changes auditcheck and restores it in
        // finally to keep it from leaking into other tests.
        Map<String, Object> config = EntityMetadataCache.getDataEntityType("epa_perfworkflow").getConfig();
        run("epa_perfworkflow", "save", null, 2);
        // With the audit check on, save leaves 1021 as the current version of 102.
        assertEquals(1021L, newVersion(102).getLong("id"));
        config.put("auditcheck", false);
        try {
            run("epa_perfworkflow", "save", null, 2);
        } finally {
            config.put("auditcheck", true);
        }
        // With the audit check off, save creates V002 at once, and PW02's entry points at it.
        assertEquals("V002", newVersion(102).getString("hisversion"));
        assertEquals(List.of(newVersion(102).getLong("id")), flowVids("epa_perfworkflow", 2));
    }

    @Test
    void hisDeleteRestoresChangingSubFlowsFromTheirSourceVersion() {
        run("epa_perfworkflow", "confirmchange", null, 1);
        DynamicObject edited = flow(101);
        edited.set("name", "制定（修改中）");
        // Flow 101 is put into change by confirmchange and then edited directly in the store.
        DataStore.save("pbs_workflow", new DynamicObject[]{edited});
        run("epa_perfworkflow", "hisdelete", null, 3);
        assertNull(DataStore.load("epa_perfworkflow", 3));
        // Deleting historical row 3 restores 101's name from its source version. The row stays a
        // draft and still points at the newest version.
        assertEquals("制定", flow(101).getString("name"));
        assertEquals("-3", flow(101).getString("datastatus"));
        assertEquals(newVersion(101).getLong("id"), flow(101).getLong("sourcevid"));
        // not in change: left as it is
        run("epa_perfworkflow", "hisdelete", null, 2);
        assertEquals("1", flow(103).getString("datastatus"));
    }

    private static OperateOption activitySeed(boolean summaryShown, String cached) {
        // ACTIVITY goes before PERF_FLOWS because the latter closes the document.
        DataStore.readJson("{" + FLOWS.formatted("2025-01-01") + ACTIVITY.formatted(summaryShown) + PERF_FLOWS);
        OperateOption option = OperateOption.create();
        option.setVariableValue("dynamic_permission_cache_key", "perm-500");
        option.setVariableValue("haveChange", "true");
        if (cached != null) {
            // A null cached value stores nothing, so the audit finds no configuration under the
            // key.
            cache().put("perm-500", cached, 1, java.util.concurrent.TimeUnit.DAYS);
        }
        return option;
    }

    private static DistributeSessionlessCache cache() {
        // The operation's result is read back from this same region at the end of the first
        // activity test.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion");
    }

    @Test
    void activityAuditRebindsObjectsRebuildsPlanAndAddsSummaryArea() {
        OperateOption option = activitySeed(true, CACHED.formatted(""));
        // Audits workflow 600 with node 5 shown and an empty area list under the long key.
        OperationResult result = run("epa_activity_perfworkflow", "audit", option, 600);
        assertEquals(List.of(600L), result.getSuccessPkIds());
        long v101 = newVersion(101).getLong("id");
        // Only changed entry 6201 gets a new version, and 102 stays at 1021.
        assertEquals(1021L, newVersion(102).getLong("id"));
        // changed flow only, on the current flows of the same number; deleted entry removed by the SQL
        assertEquals(List.of(v101, 1021L, 1031L), flowVids("epa_perfworkflow", 1));
        // The activity workflow keeps its original versions, and deleted entry 6203 is gone.
        assertEquals(List.of(1011L, 1021L), flowVids("epa_activity_perfworkflow", 600));
        DynamicObject formulating = DataStore.load("epa_actevalobj", 901);
        assertEquals(v101, formulating.getLong("formulateflow"));
        DynamicObject proc = DataStore.load("pbs_flowruproc", formulating.getLong("formulateflowins"));
        assertEquals("1", proc.getString("flowtype"));
        assertEquals("0", proc.getString("procstatus"));
        // Formulating object 901 moves to the new version and gets a new flow instance of type 1
        // with process status 0 on that version.
        assertEquals(v101, proc.getLong("flow"));
        DynamicObject onDeletedFlow = DataStore.load("epa_actevalobj", 902);
        assertEquals(102L, onDeletedFlow.getLong("evalflow"));
        assertEquals("2", DataStore.load("pbs_flowruproc", onDeletedFlow.getLong("evalflowins")).getString("flowtype"));
        // Object 902, which was on deleted flow 1041, moves to base flow 102 with a type-2
        // instance and loses group 77.
        assertEquals(0L, onDeletedFlow.getLong("mpgroup"));
        // completed at node 3 (its record), no longer the last shown node: back to node 3's completed state
        DynamicObject reopened = DataStore.load("epa_actevalobj", 903);
        // Worked example: 903's record has node 3 with status 30, so the object returns to
        // assessstaus 20 on node 3, with node status 30 and index 3.
        assertEquals(List.of("20", 3L, "30", 3), List.of(reopened.getString("assessstaus"), reopened.getLong("assessnode"),
                reopened.getString("nodestatus"), reopened.getInt("nodeindex")));
        assertNull(reopened.get("completetime"));
        // Object 905 has no record and stays complete.
        assertEquals("30", DataStore.load("epa_actevalobj", 905).getString("assessstaus"));
        // Object 904 belongs to another activity and keeps flow 1011.
        assertEquals(1011L, DataStore.load("epa_actevalobj", 904).getLong("formulateflow"));
        // time plan: shown nodes, planned dates kept
        DynamicObject activity = DataStore.load("epa_activity", 500);
        // The time plan is rebuilt from the shown nodes 1, 2, 3, 5 and 8, leaving out hidden node
        // 4.
        assertEquals(List.of(1L, 2L, 3L, 5L, 8L), activity.getDynamicObjectCollection("timeplanentry").stream()
                .map(p -> p.getLong("activity.id")).collect(Collectors.toList()));
        // The entry for node 2 keeps the start date it already had.
        assertEquals("2025-03-01 00:00:00", activity.getDynamicObjectCollection("timeplanentry").get(1).getString("startdate"));
        assertEquals("true", option.getVariableValue("activityNodeHaveChange"));
        // node 8: summary area inserted at seq 2; node 1500...: preset form areas completed after it
        JSONObject areas = JSON.parseObject(DataStore.load("epa_dynamicpermission", 700).getString("contentareas"));
        // Worked example: the new area is appended third with seq 2, and the area previously at
        // seq 2 moves to 3, so the list reads seqs 1, 3, 2.
        assertEquals("[1,3,2]", areas.getJSONArray("8").stream().map(a -> ((JSONObject) a).getString("seq")).collect(Collectors.joining(",", "[", "]")));
        assertEquals("汇总信息区", areas.getJSONArray("8").getJSONObject(2).getString("areapageInsname"));
        assertFalse(areas.getJSONArray("8").getJSONObject(2).getBoolean("areaModify"));
        assertEquals("指标评分区", areas.getJSONArray("1500000000000000000").getJSONObject(1).getString("areapageInsname"));
        // The second area under the long key takes form 800's area 301 name with seq 3.
        assertEquals(3, areas.getJSONArray("1500000000000000000").getJSONObject(1).getIntValue("seq"));
        // The updated configuration is also written back under the same cache key.
        assertTrue(((String) cache().get("perm-500")).contains("\"areapageInsname\":\"汇总信息区\""));
    }

    @Test
    void activityAuditRemovesSummaryAreaWhenSummaryNodeHidden() {
        OperateOption option = activitySeed(false, CACHED.formatted(
                "{\"areapageId\": 1960097310314606592, \"seq\": 2}, {\"areapageId\": 13, \"seq\": 3}"));
        run("epa_activity_perfworkflow", "audit", option, 600);
        JSONObject areas = JSON.parseObject(DataStore.load("epa_dynamicpermission", 700).getString("contentareas"));
        // Node 8 keeps only its two original areas and no summary area.
        assertEquals(2, areas.getJSONArray("8").size());
        // With node 5 hidden, the first cached area is dropped and area 13 is renumbered from 3 to
        // 2.
        assertEquals("[13:2]", areas.getJSONArray("1500000000000000000").stream()
                .map(a -> ((JSONObject) a).getString("areapageId") + ":" + ((JSONObject) a).getString("seq")).collect(Collectors.joining(",", "[", "]")));
    }

    @Test
    void activityAuditRefusedWithoutCachedConfigKeepsNothing() {
        OperateOption option = activitySeed(true, null);
        option.setVariableValue("dynamic_permission_cache_key", "perm-none");
        String before = DataStore.toJson();
        OperationResult result = run("epa_activity_perfworkflow", "audit", option, 600);
        assertEquals("系统繁忙，请稍后或刷新后再试。", result.getMessage());
        // With no cached configuration, the audit is refused with a message on the result and
        // nothing is stored.
        assertEquals(before, DataStore.toJson());
    }

    @Test
    void preCreateOnlyForObjectsWithoutInstanceAndSetsForm() {
        OperateOption option = activitySeed(true, CACHED.formatted(""));
        // Passes form 800 through the option, which is expected to be set on objects of this
        // activity.
        option.setVariableValue("assessFormId", "800");
        run("epa_activity_perfworkflow", "audit", option, 600);
        List<DynamicObject> procs = DataStore.query("pbs_flowruproc", new QFilter("actevalobj", "=", 901L));
        // Object 901 has exactly one instance after the audit, so no second one is created for it.
        assertEquals(1, procs.size());
        assertEquals(800L, DataStore.load("epa_actevalobj", 901).getLong("assessform"));
        // Object 904 is in activity 501 and gets no form, reading as 0.
        assertEquals(0L, DataStore.load("epa_actevalobj", 904).getLong("assessform"));
    }
}
