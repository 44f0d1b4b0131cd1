/*
 * Saves performance result changes and copies current-version results into the performance file
 * result table. synToHrpiAttachTable reads results by boid, indexes existing sync rows by their
 * perfresult reference, then reuses or creates one row per result and saves them all together.
 */
package kd.opmc.epa.business.domain.perfresult.service;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 绩效结果领域服务
 */
public class PerfResultDomainService {
    private static final PerfResultDomainService INSTANCE = new PerfResultDomainService();
    private static final HRBaseServiceHelper PERF_RESULT_HELPER = new HRBaseServiceHelper("epa_perfresult");
    private static final HRBaseServiceHelper PERF_FILE_RESULT_HELPER = new HRBaseServiceHelper("pbs_perffileresult");

    public static PerfResultDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 保存结果确认、申诉状态的变更
     */
    public void update(DynamicObject[] results) {
        PERF_RESULT_HELPER.save(results);
    }

    /**
     * 审核通过的绩效结果同步到人员绩效档案的结果附表（pbs_perffileresult）：按 boid 取结果的当前版本，
     * 每个结果一行，已同步过的更新
     */
    public void synToHrpiAttachTable(List<Long> perfResultBoids) {
        // Null or empty input returns before any query.
        if (perfResultBoids == null || perfResultBoids.isEmpty()) {
            return;
        }
        DynamicObject[] results = PERF_RESULT_HELPER.query("boid,perffilef7,person,cycletype,year,assessperiod,activityname,score,assesslevel",
                new QFilter[] {new QFilter("boid", "in", perfResultBoids).and("iscurrentversion", "=", true)});
        // Existing rows keyed by perfresult boid; a result whose boid is found updates that row
        // instead of adding a second.
        Map<Long, DynamicObject> synced = new HashMap<>();
        for (DynamicObject row : PERF_FILE_RESULT_HELPER.query("perfresult", new QFilter[] {new QFilter("perfresult", "in", perfResultBoids)})) {
            synced.put(row.getLong("perfresult"), row);
        }
        // One timestamp for the whole batch, so every row saved together shares the same syntime.
        Date now = new Date();
        DynamicObject[] rows = new DynamicObject[results.length];
        for (int i = 0; i < results.length; i++) {
            DynamicObject result = results[i];
            // computeIfAbsent creates a blank row for a result not yet synced and also records it
            // in the map.
            DynamicObject row = synced.computeIfAbsent(result.getLong("boid"), boid -> PERF_FILE_RESULT_HELPER.generateEmptyDynamicObject());
            row.set("perfresult", result.getLong("boid"));
            // Reference fields are copied as their ids.
            row.set("perffile", result.getLong("perffilef7.id"));
            row.set("person", result.getLong("person.id"));
            row.set("cycletype", result.getLong("cycletype.id"));
            row.set("year", result.get("year"));
            row.set("assessperiod", result.getString("assessperiod"));
            row.set("activityname", result.getString("activityname"));
            row.set("score", result.get("score"));
            row.set("assesslevel", result.get("assesslevel"));
            row.set("syntime", now);
            rows[i] = row;
        }
        PERF_FILE_RESULT_HELPER.save(rows);
    }
}
