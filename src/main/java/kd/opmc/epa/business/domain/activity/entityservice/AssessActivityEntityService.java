/*
 * Entity service for assessment activities. It wraps the epa_activity helper for saving,
 * field-selected queries and loading a single activity with its time plan rows.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核活动实体服务
 */
public class AssessActivityEntityService {
    private static final AssessActivityEntityService INSTANCE = new AssessActivityEntityService();
    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("epa_activity");

    public static AssessActivityEntityService getInstance() {
        return INSTANCE;
    }

    public Object[] save(DynamicObject[] activities) {
        return ACTIVITY_HELPER.save(activities);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return ACTIVITY_HELPER.query(selectFields, filters);
    }

    /**
     * 加载活动及其考核节点时间计划（timeplanentry，每个节点一行）
     */
    public DynamicObject queryActivityPAssessNode(long activityId) {
        // Loads the whole activity record by primary key, so the timeplanentry rows come with it.
        return ACTIVITY_HELPER.queryOne(activityId);
    }
}
