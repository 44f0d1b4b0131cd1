/*
 * Entity service for coorganizer evaluation records: it reads a fixed field set under the caller's
 * filters and saves batches.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 协组评价实体服务
 */
public class CoorganizerEntityService {
    private static final CoorganizerEntityService INSTANCE = new CoorganizerEntityService();
    private static final HRBaseServiceHelper COORGANIZER_HELPER = new HRBaseServiceHelper("epa_coorganizer");

    public static CoorganizerEntityService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] query(QFilter[] filters) {
        // Only these five fields are loaded; other fields are not read into the returned objects.
        return COORGANIZER_HELPER.query("id,actevalobj,coorganizer,business,thisbusiness", filters);
    }

    public void save(DynamicObject[] coorganizers) {
        COORGANIZER_HELPER.save(coorganizers);
    }
}
