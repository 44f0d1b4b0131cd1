/*
 * Reads and saves performance flow records. getCurrentPerfFlow returns the current-version flows
 * matching both number and administrative organisation, with their flow entry ids; save writes a
 * whole collection in one call.
 */
package kd.opmc.epa.business.domain.perfworkflow.entutyservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 绩效流程实体服务
 */
public class PerfWorkFlowEntityService {
    private static final PerfWorkFlowEntityService INSTANCE = new PerfWorkFlowEntityService();
    private static final HRBaseServiceHelper PERF_FLOW_HELPER = new HRBaseServiceHelper("epa_perfworkflow");

    public static PerfWorkFlowEntityService getInstance() {
        return INSTANCE;
    }

    /** 编码与行政组织相同的当前版本绩效流程 */
    public DynamicObject[] getCurrentPerfFlow(String number, long orgId) {
        return PERF_FLOW_HELPER.query("number,adminorg,flowentry.flowid,flowentry.flowvid", new QFilter[]{
                new QFilter("number", "=", number), new QFilter("adminorg", "=", orgId), new QFilter("iscurrentversion", "=", true)});
    }

    public void save(DynamicObjectCollection perfFlows) {
        PERF_FLOW_HELPER.save(perfFlows.toArray(new DynamicObject[0]));
    }
}
