/*
 * Writes imported indicator scores back into the area instances of their evaluation objects. The
 * method collects the distinct evaluation object ids from the rows and loads their area instances
 * in one query. For each row it sets the score on each matching indicator entry in that object's
 * instances. It then saves only the instances that changed, in one batch.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 指标分导入应用服务
 */
public class IndicatorScoreImportApplicationService {
    private static final IndicatorScoreImportApplicationService INSTANCE = new IndicatorScoreImportApplicationService();
    /** 评估对象生成的区域实例，分录 indicatorentry 为其指标（indicator、weight、score） */
    private static final HRBaseServiceHelper AREA_INS_HELPER = new HRBaseServiceHelper("epa_evalareains");

    public static IndicatorScoreImportApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 将导入行（评估对象 actevalobj、指标 indicator、分数 score）的分数写入该评估对象区域实例中的同一指标
     */
    public void processScoreOfIndicator(DynamicObject[] importedRows) {
        List<Long> evalObjIds = Arrays.stream(importedRows).map(row -> row.getLong("actevalobj.id")).distinct().collect(Collectors.toList());
        // Keyed by instance id, so an instance touched by several rows is saved once; the order
        // follows the first change to each instance.
        Map<Long, DynamicObject> changed = new LinkedHashMap<>();
        DynamicObject[] areaInstances = AREA_INS_HELPER.query("id,actevalobj,indicatorentry",
                new QFilter[] {new QFilter("actevalobj", "in", evalObjIds)});
        for (DynamicObject row : importedRows) {
            for (DynamicObject areaInstance : areaInstances) {
                if (areaInstance.getLong("actevalobj.id") != row.getLong("actevalobj.id")) {
                    continue;
                }
                for (DynamicObject indicatorRow : areaInstance.getDynamicObjectCollection("indicatorentry")) {
                    // Every matching entry is updated, so an indicator listed twice in one
                    // instance gets the score in both entries. When two rows target the same
                    // object and indicator, the later row's score is the one saved.
                    if (indicatorRow.getLong("indicator") == row.getLong("indicator")) {
                        indicatorRow.set("score", row.getBigDecimal("score"));
                        changed.put(areaInstance.getLong("id"), areaInstance);
                    }
                }
            }
        }
        AREA_INS_HELPER.save(changed.values().toArray(new DynamicObject[0]));
    }
}
