/*
 * Reads flow run instances from pbs_flowruproc by id.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 流程运行实例实体服务
 */
public class FlowRuProcEntityService {
    private static final FlowRuProcEntityService INSTANCE = new FlowRuProcEntityService();
    private static final HRBaseServiceHelper PROC_HELPER = new HRBaseServiceHelper("pbs_flowruproc");

    public static FlowRuProcEntityService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] loadRuProcByIds(List<Long> procIds) {
        // Only id, actevalobj, procstatus and currentnode are selected, so callers should not rely
        // on other fields of the returned objects.
        return PROC_HELPER.query("id,actevalobj,procstatus,currentnode", new QFilter[] {new QFilter("id", "in", procIds)});
    }
}
