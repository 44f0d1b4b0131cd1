/*
 * Tests the save and audit operations of performance results and historical performance results
 * against an in-memory data store that is reseeded before each test. Each test saves or audits
 * rows through the operation service, then reads back stored entities or the returned error
 * messages. The assertions therefore depend on the seed ids: person 501, file 601, position
 * relation 701, cycle types 31 and 32, scheme 41, activity 51, and results 301 and 302. The
 * helpers turn a JSON row list into a save call, join field values into one string, and collect
 * error messages in result order.
 */
package kd.opmc.epa.opplugin.web.perfresult;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class PerfResultOpTest {
    @BeforeEach
    void seed() {
        // File 601 links person 501 to relation 701, which references org 711, company 712,
        // position 713 and job 714. Scheme 41 uses cycle type 31. Result 301 carries cycle type,
        // year, score and level, while 302 has only a score. Both are current versions in status
        // B, so both can be audited.
        DataStore.readJson("{\"pbs_person\": [{\"id\": 501, \"number\": \"P001\"}],"
                + "\"bos_adminorg\": [{\"id\": 711, \"name\": \"研发部\"}, {\"id\": 712, \"name\": \"总公司\"}],"
                + "\"pbs_position\": [{\"id\": 713, \"name\": \"工程师\"}], \"pbs_job\": [{\"id\": 714, \"name\": \"开发\"}],"
                + "\"pbs_empposorgrel\": [{\"id\": 701, \"adminorg\": 711, \"company\": 712, \"position\": 713, \"job\": 714}],"
                + "\"pbs_perffile\": [{\"id\": 601, \"person\": 501, \"empposrel\": 701, \"employee\": 801, \"depemp\": 901}],"
                + "\"pbs_cycletype\": [{\"id\": 31, \"number\": \"M\"}, {\"id\": 32, \"number\": \"Q\"}],"
                + "\"epa_scheme\": [{\"id\": 41, \"cycletype\": 31}],"
                + "\"epa_activity\": [{\"id\": 51, \"name\": \"一月考核\", \"year\": 2024, \"period\": \"2024M01\"}],"
                + "\"epa_perfresult\": ["
                + "{\"id\": 301, \"boid\": 301, \"iscurrentversion\": true, \"status\": \"B\", \"person\": 501, \"perffilef7\": 601, \"cycletype\": 31, \"year\": 2024, \"score\": 88, \"assesslevel\": \"A\"},"
                + "{\"id\": 302, \"boid\": 302, \"iscurrentversion\": true, \"status\": \"B\", \"person\": 501, \"perffilef7\": 601, \"score\": 70}]}");
    }

    private static OperationResult save(String entity, String rowsJson) {
        List<DynamicObject> rows = DataStore.rowsFromJson(entity, rowsJson);
        // The option is null, so the operation gets no variables. Success ids and errors are read
        // from the returned result, and refused rows are expected not to be stored.
        return OperationServiceHelper.executeOperate("save", entity, rows.toArray(new DynamicObject[0]), null);
    }

    private static String vals(DynamicObject row, String names) {
        // Reads each space-separated field path with getString and joins the values with single
        // spaces. The tests expect an unset field to appear as null.
        return java.util.Arrays.stream(names.split(" ")).map(row::getString).collect(Collectors.joining(" "));
    }

    private static List<String> messages(OperationResult result) {
        // Keeps the messages in the order the result lists them, because the assertions compare
        // whole lists.
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void saveFillsResultFromSchemeActivityPersonAndFile() {
        // The row gives only scheme, activity, person, file and score. Save is expected to derive
        // cycle type 31 from scheme 41, year and periods from activity 51, the person number from
        // 501, and the org, company, position and job names through file 601 and relation 701.
        OperationResult result = save("epa_perfresult", "[{\"schemef7\": 41, \"activity\": 51, \"person\": 501, \"perffilef7\": 601, \"score\": 88}]");
        DynamicObject saved = DataStore.load("epa_perfresult", (Long) result.getSuccessPkIds().get(0));
        // Worked example: activity period 2024M01 is stored whole as assessperiod, and only the
        // part after the year, M01, is stored as period.
        assertEquals("31 2024 2024M01 M01 一月考核 P001", vals(saved, "cycletype.id year assessperiod period activityname personNumber"));
        assertEquals("研发部 总公司 工程师 开发", vals(saved, "adminorgname companyname positionName jobname"));
        // a new result is its own first version, so its audit reaches the perf-file records
        OperationServiceHelper.executeOperate("audit", "epa_perfresult", new DynamicObject[] {saved}, null);
        assertEquals(1, DataStore.query("pbs_perffileresult", new QFilter("perfresult", "=", saved.getLong("id"))).size());
    }

    @Test
    void saveRefusesMissingRequiredData() {
        // The first three saves each lack one item: the activity, then the score, then a level
        // once perflevelf7 is set.
        assertEquals(List.of("请按要求填写“考核活动”。"), messages(save("epa_perfresult", "[{\"score\": 1}]")));
        assertEquals(List.of("请按要求填写“综合绩效得分”。"), messages(save("epa_perfresult", "[{\"activity\": 51}]")));
        assertEquals(List.of("请按要求填写“综合绩效等级”。"), messages(save("epa_perfresult", "[{\"activity\": 51, \"score\": 1, \"perflevelf7\": 9}]")));
        // The first rank row lacks its dimension name and total count, and the second is complete.
        // The single overall row has a user but no role or rating, so every expected message names
        // row 1 only.
        OperationResult entries = save("epa_perfresult", "[{\"activity\": 51, \"score\": 1, \"rankresultentity\": [{\"rankdimension\": \"部门\", \"ranking\": 1},"
                + "{\"rankdimension\": \"部门\", \"dimensionname\": \"研发部\", \"ranking\": 2, \"totalrankpeople\": 9}],"
                + "\"overallresultentity\": [{\"assessuser\": 2001}]}]");
        assertEquals(List.of("请填写“排名结果分录”第1行：“维度名称”。", "请填写“排名结果分录”第1行：“排名总人数”。",
                "请填写“总评结果分录”第1行：“评估角色”。", "请填写“总评结果分录”第1行：“总评”。"), messages(entries));
        // Only the two seeded results exist, so none of the refused saves was stored.
        assertEquals(2, DataStore.query("epa_perfresult").size());
        // every result of a batch is checked, not only the first
        OperationResult batch = save("epa_perfresult", "[{\"schemef7\": 41, \"activity\": 51, \"person\": 501, \"perffilef7\": 601, \"score\": 88}, {\"score\": 1}]");
        assertEquals(List.of("请按要求填写“考核活动”。"), messages(batch));
        // The valid first row is saved even though the second row of the same batch is refused.
        assertEquals(1, batch.getSuccessPkIds().size());
    }

    @Test
    void historicalSaveDerivesCycleTypeAndFileDataAndNeedsScoreOrLevel() {
        // The second row has a zero score but a level text, so it passes the score-or-level rule.
        OperationResult result = save("epa_hisperfresult", "[{\"period\": \"2023Q4\", \"perffilef7\": 601, \"score\": 75},"
                + "{\"period\": \"2023M12\", \"score\": 0, \"assessleveltext\": \"B\"}]");
        assertEquals(2, result.getSuccessPkIds().size());
        DynamicObject first = DataStore.load("epa_hisperfresult", (Long) result.getSuccessPkIds().get(0));
        // Worked example: period 2023Q4 gives cycle type 32, the one numbered Q. Employee 801 and
        // department employee 901 are copied from file 601.
        assertEquals("32 801 901", vals(first, "cycletype.id employee.id depemp.id"));
        // Period 2023M12 gives cycle type 31, the one numbered M, even though this row has no
        // file.
        assertEquals(31L, DataStore.load("epa_hisperfresult", (Long) result.getSuccessPkIds().get(1)).getLong("cycletype.id"));

        OperationResult refused = save("epa_hisperfresult", "[{\"period\": \"2023Q4\", \"score\": 0.00}]");
        // A score of 0.00 with no level counts as neither being filled in.
        assertEquals(List.of("“综合绩效得分”“综合绩效等级”二选一必录"), messages(refused));
        assertEquals(2, DataStore.query("epa_hisperfresult").size());
    }

    @Test
    void auditPassesAuditedResultsToThePerfFileRecords() {
        DynamicObject[] rows = {DataStore.load("epa_perfresult", 301), DataStore.load("epa_perfresult", 302)};
        OperationServiceHelper.executeOperate("audit", "epa_perfresult", rows, null);
        // Audit moves the status from B to C.
        assertEquals("C", DataStore.load("epa_perfresult", 302).getString("status"));
        List<DynamicObject> records = DataStore.query("pbs_perffileresult");
        assertEquals(2, records.size());
        // The record for 301 copies its file, person, cycle type, year, score and level.
        assertEquals("301 601 501 31 2024 88 A", vals(records.get(0), "perfresult perffile.id person.id cycletype.id year score assesslevel"));

        DynamicObject again = DataStore.load("epa_perfresult", 301);
        again.set("score", 95);
        OperationServiceHelper.executeOperate("audit", "epa_perfresult", new DynamicObject[] {again}, null);
        // A second audit of 301 updates its existing record with score 95 instead of adding a
        // third record.
        assertEquals(2, DataStore.query("pbs_perffileresult").size());
        assertEquals("95", DataStore.query("pbs_perffileresult").get(0).getString("score"));
    }
}
