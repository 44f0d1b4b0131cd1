/*
 * Singleton that reads performance files from pbs_perffile by id, with the caller choosing which
 * fields come back.
 */
package kd.opmc.pmd.business.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 绩效档案应用服务
 */
public class PerffileApplicationService {
    private static final PerffileApplicationService INSTANCE = new PerffileApplicationService();
    private static final HRBaseServiceHelper PERF_FILE_HELPER = new HRBaseServiceHelper("pbs_perffile");

    public static PerffileApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 按 id 查询绩效档案
     */
    public DynamicObject[] getPerffileListByIds(String selectFields, List<Long> perfFileIds) {
        // A single query with an id in-list filter. selectFields is handed to the query as its
        // field list.
        return PERF_FILE_HELPER.query(selectFields, new QFilter[] {new QFilter("id", "in", perfFileIds)});
    }
}
