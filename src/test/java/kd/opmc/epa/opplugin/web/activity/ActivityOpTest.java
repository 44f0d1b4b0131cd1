/*
 * Runs save, end and status-button operations through OperationServiceHelper against a DataStore
 * seeded from JSON, then checks the stored rows and the error messages. The seed has one scheme
 * carrying org 100 and admin org 200, and an execute scheme linked to workflow 31, assessment
 * scope 11 and form 51. It also has an executing activity 61 that already owns flow 71 and
 * permission 81, and a not-started activity 62. The tests cover defaults and copies made on save,
 * refused saves, ending activities, and the confirm and appeal buttons.
 */
package kd.opmc.epa.opplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ActivityOpTest {
    @BeforeEach
    void seed() {
        // Activity 62 points to execute scheme 99, which the seed does not contain, and has no
        // flow, permission or entry rows.
        DataStore.readJson("""
            {"epa_scheme": [{"id": 1, "org": 100, "adminorg": 200}],
             "epa_assessgroup": [{"id": 12, "number": "OS01G2", "objectscope": 11}, {"id": 13, "number": "OS01G1", "objectscope": 11}],
             "epa_perfworkflow": [{"id": 31, "number": "PWF01", "entryentity": [
                 {"id": 311, "node": 1, "isshow": true}, {"id": 312, "node": 2, "isshow": false}, {"id": 313, "node": 3, "isshow": true}]}],
             "epa_dynamicpermission": [{"id": 41, "perfworkflow": 31}],
             "epa_executescheme": [{"id": 21, "name": "年度方案", "scheme": 1, "perfworkflow": 31, "assessscope": 11, "assessform": 51, "dynamicpermission": 41}],
             "epa_activity_perfworkflow": [{"id": 71, "activityid": 61}],
             "epa_activity": [
               {"id": 61, "scheme": 1, "executescheme": 21, "year": "2024-01-01", "periodstartdate": "2024-01-01", "periodenddate": "2024-12-31",
                "activitystatus": "30", "perfworkflow": 71, "assessform": 51, "dynamicpermission": 81, "org": 9,
                "timeplanentry": [{"id": 611, "activity": 1, "seq": 0}], "assgroupentry": [{"id": 612, "assgroup": 12, "seq": 0}]},
               {"id": 62, "scheme": 1, "executescheme": 99, "year": "2024-01-01", "periodstartdate": "2024-01-01", "periodenddate": "2024-06-30",
                "activitystatus": "20"}]}""");
    }

    /**
     * Runs one operation on the given rows with no extra options. The result carries the success
     * ids and the errors.
     */
    private static OperationResult run(String entity, String op, DynamicObject... rows) {
        return OperationServiceHelper.executeOperate(op, entity, rows, null);
    }

    /**
     * Builds an unsaved activity row from one JSON object by wrapping it in an array for
     * rowsFromJson and taking the only row.
     */
    private static DynamicObject form(String json) {
        return DataStore.rowsFromJson("epa_activity", "[" + json + "]").get(0);
    }

    /**
     * A new activity for scheme 1, execute scheme 21 and year 2025 is saved together with activity
     * 61, so both the create path and the keep-what-exists path run in one batch.
     */
    @Test
    void saveFillsDefaultsGivesOwnFlowAndPermissionAndFollowsScheme() {
        DynamicObject row = form("{\"scheme\": 1, \"executescheme\": 21, \"year\": \"2025-01-01\"}");
        // The first success id is taken as the new activity's id.
        long id = (Long) run("epa_activity", "save", row, DataStore.load("epa_activity", 61)).getSuccessPkIds().get(0);

        DynamicObject saved = DataStore.load("epa_activity", id);
        assertEquals("20", saved.getString("activitystatus"));
        // Expects two plan rows with activities 1 and 3 at seq 0 and 2. These match the workflow
        // 31 entries marked isshow true and their positions in its entry list.
        assertEquals(List.of(1L, 3L), saved.getDynamicObjectCollection("timeplanentry").stream().map(r -> r.getLong("activity.id")).collect(Collectors.toList()));
        assertEquals(List.of(0L, 2L), saved.getDynamicObjectCollection("timeplanentry").stream().map(r -> r.getLong("seq")).collect(Collectors.toList()));
        // Expects groups 13 then 12. Both belong to object scope 11, the execute scheme's
        // assessscope, and the expected order follows their numbers, OS01G1 before OS01G2.
        assertEquals(List.of(13L, 12L), saved.getDynamicObjectCollection("assgroupentry").stream().map(r -> r.getLong("assgroup.id")).collect(Collectors.toList()));
        // The new activity gets its own workflow row pointing back to it, with all three entries
        // of workflow 31 copied, the hidden one included. Its permission points to both the
        // activity and that new workflow.
        assertEquals(id, saved.getLong("perfworkflow.activityid"));
        assertEquals(3, saved.getDynamicObjectCollection("perfworkflow.entryentity").size());
        assertEquals(id, saved.getLong("dynamicpermission.activityid"));
        assertEquals(saved.getLong("perfworkflow.id"), saved.getLong("dynamicpermission.perfworkflow"));
        // Form 51 comes from execute scheme 21; org 100 and admin org 200 come from scheme 1.
        assertEquals(51L, saved.getLong("assessform.id"));
        assertEquals(100L, saved.getLong("org.id"));
        assertEquals(200L, saved.getLong("adminorg.id"));

        // an activity with its own flow, permission, plan and groups keeps them; org follows the scheme
        DynamicObject kept = DataStore.load("epa_activity", 61);
        assertEquals(71L, kept.getLong("perfworkflow.id"));
        assertEquals(81L, kept.getLong("dynamicpermission.id"));
        assertEquals(1, kept.getDynamicObjectCollection("timeplanentry").size());
        assertEquals(1, kept.getDynamicObjectCollection("assgroupentry").size());
        // Org 9 is replaced by 100 from scheme 1 even though the other fields are kept.
        assertEquals(100L, kept.getLong("org.id"));
        // Only one activity workflow row was added, for the new activity; activity 61 did not get
        // a second copy.
        assertEquals(2, DataStore.query("epa_activity_perfworkflow").size());
    }

    @Test
    void saveRefusesPeriodChangeWhileExecutingAndSecondActivityOfSchemeAndYear() {
        // Activity 61 is executing ("30") and 62 is not started ("20"). The new row repeats scheme
        // 1 and year 2024, which 61 already has.
        DynamicObject moved = DataStore.load("epa_activity", 61);
        moved.set("periodstartdate", DynamicObject.toDate("2024-02-01"));
        DynamicObject notStarted = DataStore.load("epa_activity", 62);
        notStarted.set("periodenddate", DynamicObject.toDate("2024-07-31"));
        DynamicObject second = form("{\"scheme\": 1, \"executescheme\": 21, \"year\": \"2024-05-01\"}");

        OperationResult result = run("epa_activity", "save", moved, notStarted, second);
        // The duplicate's message begins with the name of execute scheme 21.
        assertEquals("考核活动已启动，不支持修改考核周期起止日期。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("年度方案-已生成考核活动。", result.getAllErrorInfo().get(1).getMessage());
        // Only 62 is saved, so changing the end date of a not-started activity is allowed.
        // Activity 61 keeps its old start date in the store.
        assertEquals(List.of(62L), result.getSuccessPkIds());
        assertEquals(DynamicObject.toDate("2024-01-01"), DataStore.load("epa_activity", 61).getDate("periodstartdate"));
        assertEquals(DynamicObject.toDate("2024-07-31"), DataStore.load("epa_activity", 62).getDate("periodenddate"));
    }

    @Test
    void endCompletesOnlyExecutingActivities() {
        // One row that is not executing fails the whole batch: 61 stays "30" even though it is
        // executing.
        OperationResult refused = run("epa_activity", "end", DataStore.load("epa_activity", 61), DataStore.load("epa_activity", 62));
        assertEquals("只可结束执行中的数据", refused.getAllErrorInfo().get(0).getMessage());
        assertEquals("30", DataStore.load("epa_activity", 61).getString("activitystatus"));

        // Run alone, 61 moves from "30" to "40".
        run("epa_activity", "end", DataStore.load("epa_activity", 61));
        assertEquals("40", DataStore.load("epa_activity", 61).getString("activitystatus"));
    }

    @Test
    void resultConfirmAndAppealButtonsStoreTheirStatus() {
        DataStore.readJson("{\"epa_perfresult\": [{\"id\": 1, \"confirmstatus\": \"A\", \"appealstatus\": \"A\"}, {\"id\": 2, \"confirmstatus\": \"A\", \"appealstatus\": \"A\"}]}");
        // Each triple is operation, field and expected code: reject stores G, pass stores C and
        // agree stores D, for both the appeal field and the confirm field.
        String[][] expected = {{"appealReject", "appealstatus", "G"}, {"appealPass", "appealstatus", "C"}, {"appealAgree", "appealstatus", "D"},
            {"confirmReject", "confirmstatus", "G"}, {"confirmPass", "confirmstatus", "C"}, {"confirmAgree", "confirmstatus", "D"}};
        // Each operation runs on the rows the previous one left, overwriting the same field. The
        // operation name is passed as the assertion message so a failure names it.
        for (String[] e : expected) {
            run("epa_perfresult", e[0], DataStore.load("epa_perfresult", 1), DataStore.load("epa_perfresult", 2));
            assertEquals(e[2], DataStore.load("epa_perfresult", 1).getString(e[1]), e[0]);
            assertEquals(e[2], DataStore.load("epa_perfresult", 2).getString(e[1]), e[0]);
        }
    }
}
