/*
 * Application service for performance results. It maps a period string to its cycle type record,
 * and loads performance files by id with their person, employee and position fields.
 */
package kd.opmc.epa.business.application.service.perfresult;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 绩效结果应用服务
 */
public class PerfResultApplicationService {
    private static final PerfResultApplicationService INSTANCE = new PerfResultApplicationService();
    private static final HRBaseServiceHelper CYCLE_TYPE_HELPER = new HRBaseServiceHelper("pbs_cycletype");
    private static final HRBaseServiceHelper PERF_FILE_HELPER = new HRBaseServiceHelper("pbs_perffile");

    public static PerfResultApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 期间（如 2024M01、2024Q1）对应的周期类型：期间第 5 位为周期类型编码；无法识别时为 null
     */
    public DynamicObject getCycleTypeId(String period) {
        if (period == null || period.length() < 5) {
            return null;
        }
        // For "2024Q1" the fifth character, "Q", is matched against the cycle type number. A null
        // period or one shorter than five characters returns null before any query.
        return CYCLE_TYPE_HELPER.queryOne("id,number,name", new QFilter[] {new QFilter("number", "=", period.substring(4, 5))});
    }

    public DynamicObject[] getPerffileListByIds(List<Long> perfFileIds) {
        return PERF_FILE_HELPER.query("id,person,employee,depemp,empposrel", new QFilter[] {new QFilter("id", "in", perfFileIds)});
    }
}
